/*
 * ControlCenter: a plain stand-in for the AlvoRa control center (the server the app's gateway
 * talks to), not the real service. One JDK-only file:
 *
 *     java stubs/control-center/ControlCenter.java PORT [SECRET]
 *
 * It listens on 127.0.0.1:PORT and speaks what CommandServerClient sends: it checks every
 * request's X-Alvora-Signature (HMAC-SHA256 with the shared secret), keeps in memory what nodes
 * send (registrations, heartbeats, bundles, telemetry, topology), serves bundles to the frame
 * polls of other nodes, grants 90 s gateway leases, and signs receipts with an RSA key made at
 * start. Without SECRET it makes one. At start it prints the app's settings as
 * alvora.controlCenter.* lines. Lines on stdin (or a file piped in):
 *
 *     command <publicNodeId|*> <text>      queue a command for a node (or all nodes)
 *     stage <messageId> <stage>            record an operator stage, e.g. operator_acknowledged
 *
 * Acknowledgements of commands and everything received are printed.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ControlCenter {
    static final String ISSUER = "alvora-control";
    static final List<String> STAGES = List.of(
        "server_accepted", "operator_opened", "operator_acknowledged", "action_assigned", "resolved");
    static final int PAGE = 24;

    final byte[] secret;
    final KeyPair keys;
    final String keyId;
    final SecureRandom random = new SecureRandom();
    final Map<String, Map<String, Object>> nodes = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> leases = new HashMap<>();
    final List<Map<String, Object>> messages = new ArrayList<>();
    final List<Map<String, Object>> receipts = new ArrayList<>();
    final List<Map<String, Object>> tombstones = new ArrayList<>();
    final List<Map<String, Object>> commands = new ArrayList<>();
    final List<Map<String, Object>> telemetry = new ArrayList<>();
    final List<Object> topology = new ArrayList<>();
    long leaseSequence;

    ControlCenter(String secret) throws Exception {
        this.secret = secret.getBytes(StandardCharsets.UTF_8);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        keyId = "stand-in-" + hex(sha256(keys.getPublic().getEncoded())).substring(0, 16);
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String secret = args.length > 1 ? args[1] : hex(new SecureRandom().generateSeed(32));
        ControlCenter center = new ControlCenter(secret);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", center::handle);
        server.start();
        System.out.println("alvora.controlCenter.url=http://127.0.0.1:" + server.getAddress().getPort() + "/");
        System.out.println("alvora.controlCenter.secret=" + secret);
        System.out.println("alvora.controlCenter.receiptKeyId=" + center.keyId);
        System.out.println("alvora.controlCenter.receiptPublicKey="
            + Base64.getEncoder().encodeToString(center.keys.getPublic().getEncoded()));
        System.out.flush();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                center.operatorLine(line.trim());
            } catch (Exception failure) {
                System.out.println("refused: " + failure.getMessage());
            }
        }
    }

    void handle(HttpExchange exchange) {
        int status = 500;
        Object answer;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            String target = exchange.getRequestURI().getRawPath() + (rawQuery == null ? "" : "?" + rawQuery);
            String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            String signature = exchange.getRequestHeaders().getFirst("X-Alvora-Signature");
            String expected = Base64.getEncoder().encodeToString(hmac(secret,
                (exchange.getRequestMethod() + "\n" + target + "\n" + hex(sha256(body))).getBytes(StandardCharsets.UTF_8)));
            if (signature == null || !MessageDigest.isEqual(signature.getBytes(StandardCharsets.UTF_8),
                    expected.getBytes(StandardCharsets.UTF_8))) {
                status = 401;
                answer = Map.of("error", "bad request signature");
            } else {
                Map<String, String> query = query(rawQuery);
                Map<String, Object> json = body.length == 0 ? Map.of() : obj(new Json(new String(body, StandardCharsets.UTF_8)).value());
                synchronized (this) {
                    answer = route(route, query, json);
                }
                status = answer == null ? 404 : 200;
                if (answer == null) answer = Map.of("error", "no such endpoint: " + route);
            }
        } catch (IllegalArgumentException failure) {
            status = 400;
            answer = Map.of("error", String.valueOf(failure.getMessage()));
        } catch (Exception failure) {
            answer = Map.of("error", String.valueOf(failure));
        }
        try {
            byte[] out = json(answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, out.length);
            exchange.getResponseBody().write(out);
        } catch (Exception ignored) {
            // The client went away.
        } finally {
            exchange.close();
        }
    }

    Object route(String route, Map<String, String> query, Map<String, Object> body) throws Exception {
        long now = System.currentTimeMillis() / 1000L;
        switch (route) {
            case "GET /v1/time":
                return Map.of("serverTime", now);
            case "POST /v1/nodes/register":
            case "POST /v1/nodes/heartbeat": {
                Map<String, Object> node = nodes.computeIfAbsent(str(body, "clientId"), id -> new LinkedHashMap<>());
                node.putAll(body);
                node.put(route.endsWith("register") ? "registeredAt" : "heartbeatAt", now);
                System.out.println(route + " " + body.get("clientId") + " " + body.get("name"));
                return Map.of();
            }
            case "POST /v2/gateways/lease": {
                Map<String, Object> lease = new LinkedHashMap<>();
                lease.put("leaseId", hex(randomBytes(16)));
                lease.put("gatewayNodeId", str(body, "nodeId"));
                lease.put("gatewayWireNodeId", str(body, "wireNodeId"));
                lease.put("serverId", ISSUER);
                lease.put("issuedAt", now);
                lease.put("expiresAt", now + 90);
                lease.put("sequence", ++leaseSequence);
                lease.put("signature", signature(String.join("\n", "FM2-LEASE", (String) lease.get("leaseId"),
                    (String) lease.get("gatewayNodeId"), (String) lease.get("gatewayWireNodeId"), ISSUER,
                    "" + now, "" + (now + 90), "" + leaseSequence)));
                leases.put(str(body, "nodeId"), lease);
                System.out.println("lease " + lease.get("leaseId") + " for " + body.get("nodeId"));
                return lease;
            }
            case "POST /v1/messages":
                return storeMessage(str(body, "messageId"), str(body, "deviceUid"), body, now) == null ? Map.of("duplicate", true) : Map.of();
            case "POST /v2/bundles": {
                Map<String, Object> stored = storeMessage(str(body, "messageId"), str(body, "wireNodeId"), body, now);
                boolean duplicate = stored == null;
                Map<String, Object> message = findMessage(str(body, "messageId"));
                Map<String, Object> receipt = duplicate ? lastReceipt(str(body, "messageId")) : null;
                if (receipt == null) receipt = issueReceipt(message, "server_accepted", now);
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("duplicate", duplicate);
                answer.put("receipt", receipt);
                for (Map<String, Object> tombstone : tombstones) {
                    if (tombstone.get("receipt") == receipt) answer.put("tombstone", tombstone);
                }
                return answer;
            }
            case "GET /v1/messages": {
                long cursor = cursor(query);
                List<Object> page = new ArrayList<>();
                long last = cursor;
                for (Map<String, Object> message : messages) {
                    long sequence = (Long) message.get("sequence");
                    if (sequence <= cursor || page.size() >= limit(query)) continue;
                    last = sequence;
                    if (!message.get("uploaderWireNodeId").equals(query.get("wireNodeId"))) {
                        page.add(Map.of("sequence", sequence, "encryptedFrame", message.get("encryptedFrame")));
                    }
                }
                return Map.of("cursor", "" + last, "messages", page);
            }
            case "GET /v1/commands/poll": {
                long cursor = cursor(query);
                List<Object> page = new ArrayList<>();
                long last = cursor;
                for (Map<String, Object> command : commands) {
                    long sequence = (Long) command.get("sequence");
                    if (sequence <= cursor || page.size() >= limit(query)) continue;
                    last = sequence;
                    String target = (String) command.get("targetPublicNodeId");
                    if (command.containsKey("status") || !(target.equals("*") || target.equals(query.get("nodeId")))) continue;
                    Map<String, Object> claimed = new LinkedHashMap<>(command);
                    claimed.remove("claims");
                    claimed.put("leaseId", hex(randomBytes(16)));
                    claimed.put("leaseUntil", now + 90);
                    claims(command).put(query.get("nodeId"), claimed.get("leaseId"));
                    page.add(claimed);
                }
                return Map.of("cursor", "" + last, "commands", page);
            }
            case "POST /v1/commands/ack": {
                for (Map<String, Object> command : commands) {
                    if (!command.get("commandId").equals(body.get("commandId"))) continue;
                    if (!body.get("leaseId").equals(claims(command).get(body.get("nodeId")))) {
                        throw new IllegalArgumentException("stale command lease");
                    }
                    String status = str(body, "status");
                    if (status.equals("completed") || status.equals("failed")) command.put("status", status);
                    System.out.println("ack " + body.get("commandId") + " " + status + " from " + body.get("nodeId")
                        + (body.get("detail") == null ? "" : ": " + body.get("detail")));
                    return Map.of();
                }
                throw new IllegalArgumentException("unknown command");
            }
            case "GET /v2/receipts":
            case "GET /v2/tombstones": {
                boolean wantReceipts = route.endsWith("receipts");
                long cursor = cursor(query);
                List<Object> page = new ArrayList<>();
                long last = cursor;
                for (Map<String, Object> item : wantReceipts ? receipts : tombstones) {
                    long sequence = (Long) item.get("sequence");
                    if (sequence <= cursor || page.size() >= limit(query)) continue;
                    last = sequence;
                    String subject = (String) item.get(wantReceipts ? "subjectId" : "messageId");
                    if (query.get("messageId") == null || query.get("messageId").equals(subject)) page.add(item);
                }
                return Map.of("nextCursor", "" + last, wantReceipts ? "receipts" : "tombstones", page);
            }
            case "POST /v1/telemetry": {
                String aad = "FM1-TELEMETRY|" + str(body, "eventId") + "|" + str(body, "sourceNodeId") + "|" + str(body, "type");
                Map<String, Object> event = new LinkedHashMap<>(body);
                event.put("content", new Json(decrypt(str(body, "content"), aad)).value());
                telemetry.add(event);
                System.out.println("telemetry " + body.get("type") + " from " + body.get("sourceNodeId") + ": " + json(event.get("content")));
                return Map.of();
            }
            case "POST /v2/topology/observations":
                topology.add(body);
                System.out.println("topology from " + body.get("sourceNodeId"));
                return Map.of();
            default:
                return null;
        }
    }

    /** Which lease each polling node holds on a command. */
    @SuppressWarnings("unchecked")
    static Map<Object, Object> claims(Map<String, Object> command) {
        return (Map<Object, Object>) command.computeIfAbsent("claims", key -> new HashMap<>());
    }

    /** Null when the message id is already stored. */
    Map<String, Object> storeMessage(String messageId, String uploaderWireNodeId, Map<String, Object> body, long now) {
        if (findMessage(messageId) != null) return null;
        Map<String, Object> message = new LinkedHashMap<>(body);
        message.put("sequence", (long) messages.size() + 1);
        message.put("uploaderWireNodeId", uploaderWireNodeId);
        message.put("receivedAt", now);
        Base64.getDecoder().decode(str(body, "encryptedFrame"));
        messages.add(message);
        System.out.println("message " + messageId + " from " + body.get("senderName") + " via " + uploaderWireNodeId);
        return message;
    }

    Map<String, Object> findMessage(String messageId) {
        for (Map<String, Object> message : messages) if (message.get("messageId").equals(messageId)) return message;
        return null;
    }

    Map<String, Object> lastReceipt(String messageId) {
        Map<String, Object> found = null;
        for (Map<String, Object> receipt : receipts) if (receipt.get("subjectId").equals(messageId)) found = receipt;
        return found;
    }

    /** A signed receipt; a terminal one also gets a tombstone kept for 30 days. */
    Map<String, Object> issueReceipt(Map<String, Object> message, String stage, long now) throws Exception {
        if (!STAGES.contains(stage)) throw new IllegalArgumentException("unknown stage " + stage);
        String objective = ((Number) message.get("priority")).intValue() == 3 ? "resolved" : "operator_acknowledged";
        boolean terminal = STAGES.indexOf(stage) >= STAGES.indexOf(objective);
        long sequence = receipts.size() + 1;
        Map<String, Object> receipt = new LinkedHashMap<>();
        receipt.put("receiptId", UUID.randomUUID().toString());
        receipt.put("subjectId", message.get("messageId"));
        receipt.put("incidentId", message.get("incidentId"));
        receipt.put("payloadHash", hex(sha256(Base64.getDecoder().decode((String) message.get("encryptedFrame")))));
        receipt.put("stage", stage);
        receipt.put("deliveryObjective", objective);
        receipt.put("terminal", terminal);
        receipt.put("issuerId", ISSUER);
        receipt.put("issuedAt", now);
        receipt.put("sequence", sequence);
        receipt.put("eventId", UUID.randomUUID().toString());
        receipt.put("signature", signature(String.join("\n", "FM2-RECEIPT", "2", (String) receipt.get("receiptId"),
            "bundle", (String) receipt.get("subjectId"), (String) receipt.get("incidentId"),
            (String) receipt.get("payloadHash"), stage, objective, terminal ? "1" : "0", ISSUER, "" + now,
            "" + sequence, (String) receipt.get("eventId"))));
        receipts.add(receipt);
        if (terminal) {
            Map<String, Object> tombstone = new LinkedHashMap<>();
            tombstone.put("tombstoneId", receipt.get("receiptId"));
            tombstone.put("messageId", receipt.get("subjectId"));
            tombstone.put("incidentId", receipt.get("incidentId"));
            tombstone.put("payloadHash", receipt.get("payloadHash"));
            tombstone.put("achievedStage", stage);
            tombstone.put("deliveryObjective", objective);
            tombstone.put("sequence", sequence);
            tombstone.put("retainUntil", now + 30L * 24 * 3600);
            tombstone.put("receipt", receipt);
            tombstones.add(tombstone);
        }
        return receipt;
    }

    synchronized void operatorLine(String line) throws Exception {
        String[] parts = line.split("\\s+", 3);
        long now = System.currentTimeMillis() / 1000L;
        if (parts[0].equals("command") && parts.length == 3) {
            Map<String, Object> command = new LinkedHashMap<>();
            command.put("sequence", (long) commands.size() + 1);
            command.put("commandId", UUID.randomUUID().toString());
            command.put("targetPublicNodeId", parts[1]);
            command.put("targetWireNodeId", parts[1].equals("*") ? null : wireNodeId(parts[1]));
            command.put("text", parts[2]);
            command.put("priority", 2);
            command.put("createdAt", now);
            command.put("expiresAt", now + 3600);
            commands.add(command);
            System.out.println("queued command " + command.get("commandId"));
        } else if (parts[0].equals("stage") && parts.length == 3) {
            Map<String, Object> message = findMessage(parts[1]);
            if (message == null || !message.containsKey("incidentId")) throw new IllegalArgumentException("no v2 bundle " + parts[1]);
            System.out.println("receipt " + issueReceipt(message, parts[2], now).get("receiptId"));
        } else if (!line.isEmpty()) {
            throw new IllegalArgumentException("use: command <publicNodeId|*> <text> | stage <messageId> <stage>");
        }
    }

    /** The public node id is the wire UUID's 128 bits as one unsigned decimal number. */
    static String wireNodeId(String publicNodeId) {
        String digits = String.format("%032x", new BigInteger(publicNodeId));
        if (digits.length() != 32) throw new IllegalArgumentException("public node id out of range");
        return digits.replaceFirst("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5");
    }

    Map<String, Object> signature(String canonical) throws Exception {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(canonical.getBytes(StandardCharsets.UTF_8));
        Map<String, Object> signature = new LinkedHashMap<>();
        signature.put("algorithm", "RS256");
        signature.put("keyId", keyId);
        signature.put("value", Base64.getEncoder().encodeToString(signer.sign()));
        return signature;
    }

    /** AES-256-GCM, key HMAC-SHA256(secret, "FM1-TELEMETRY-KEY"), Base64 of nonce(12) + ciphertext. */
    String decrypt(String content, String aad) throws Exception {
        byte[] sealed = Base64.getDecoder().decode(content);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE,
            new SecretKeySpec(hmac(secret, "FM1-TELEMETRY-KEY".getBytes(StandardCharsets.UTF_8)), "AES"),
            new GCMParameterSpec(128, sealed, 0, 12));
        cipher.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
        try {
            return new String(cipher.doFinal(sealed, 12, sealed.length - 12), StandardCharsets.UTF_8);
        } catch (javax.crypto.AEADBadTagException failure) {
            throw new IllegalArgumentException("telemetry content does not decrypt");
        }
    }

    byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        random.nextBytes(bytes);
        return bytes;
    }

    /** Cursors are the last sequence seen; an empty cursor starts from the beginning. */
    static long cursor(Map<String, String> query) {
        String cursor = query.getOrDefault("cursor", "");
        return cursor.isEmpty() ? 0 : Long.parseLong(cursor);
    }

    static int limit(Map<String, String> query) {
        return Math.min(PAGE, Integer.parseInt(query.getOrDefault("limit", "" + PAGE)));
    }

    static String str(Map<String, Object> body, String key) {
        Object value = body.get(key);
        if (!(value instanceof String)) throw new IllegalArgumentException("missing " + key);
        return (String) value;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object value) {
        if (!(value instanceof Map)) throw new IllegalArgumentException("body is not a JSON object");
        return (Map<String, Object>) value;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) query.put(URLDecoder.decode(pair.substring(0, at), StandardCharsets.UTF_8),
                URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    static byte[] hmac(byte[] key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    static String json(Object value) {
        if (value == null) return "null";
        if (value instanceof String) {
            StringBuilder out = new StringBuilder("\"");
            for (char c : ((String) value).toCharArray()) {
                if (c == '"' || c == '\\') out.append('\\').append(c);
                else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                else out.append(c);
            }
            return out.append('"').toString();
        }
        if (value instanceof Map) {
            List<String> fields = new ArrayList<>();
            ((Map<?, ?>) value).forEach((k, v) -> fields.add(json(k) + ":" + json(v)));
            return "{" + String.join(",", fields) + "}";
        }
        if (value instanceof List) {
            List<String> items = new ArrayList<>();
            for (Object item : (List<?>) value) items.add(json(item));
            return "[" + String.join(",", items) + "]";
        }
        return String.valueOf(value);
    }

    /** A small JSON reader: objects, arrays, strings, numbers (Long or Double), booleans, null. */
    static final class Json {
        final String text;
        int at;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            skip();
            if (at >= text.length()) throw new IllegalArgumentException("truncated JSON");
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                skip();
                if (accept('}')) return map;
                do {
                    skip();
                    String key = (String) value();
                    skip();
                    expect(':');
                    map.put(key, value());
                    skip();
                } while (accept(','));
                expect('}');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                skip();
                if (accept(']')) return list;
                do {
                    list.add(value());
                    skip();
                } while (accept(','));
                expect(']');
                return list;
            }
            if (c == '"') {
                StringBuilder out = new StringBuilder();
                at++;
                while (text.charAt(at) != '"') {
                    char d = text.charAt(at++);
                    if (d != '\\') {
                        out.append(d);
                        continue;
                    }
                    char e = text.charAt(at++);
                    switch (e) {
                        case 'n': out.append('\n'); break;
                        case 't': out.append('\t'); break;
                        case 'r': out.append('\r'); break;
                        case 'b': out.append('\b'); break;
                        case 'f': out.append('\f'); break;
                        case 'u': out.append((char) Integer.parseInt(text.substring(at, at + 4), 16)); at += 4; break;
                        default: out.append(e);
                    }
                }
                at++;
                return out.toString();
            }
            for (String word : Arrays.asList("true", "false", "null")) {
                if (text.startsWith(word, at)) {
                    at += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = at;
            while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) at++;
            String number = text.substring(start, at);
            if (number.isEmpty()) throw new IllegalArgumentException("bad JSON at " + start);
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
        }

        void skip() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
        }

        boolean accept(char c) {
            if (at < text.length() && text.charAt(at) == c) {
                at++;
                return true;
            }
            return false;
        }

        void expect(char c) {
            if (!accept(c)) throw new IllegalArgumentException("expected " + c + " at " + at);
        }
    }
}
