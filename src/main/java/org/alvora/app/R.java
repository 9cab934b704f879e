package org.alvora.app;

public final class R {
  private R() {}

  public static final class color {
    public static int brand_blue = 0x7f050021;

    public static int mesh_background = 0x7f0502e1;

    public static int mesh_danger = 0x7f0502e2;

    public static int mesh_divider = 0x7f0502e3;

    public static int mesh_icon_default = 0x7f0502e4;

    public static int mesh_input_background = 0x7f0502e5;

    public static int mesh_message_incoming = 0x7f0502e6;

    public static int mesh_on_primary = 0x7f0502e7;

    public static int mesh_on_primary_muted = 0x7f0502e8;

    public static int mesh_primary = 0x7f0502e9;

    public static int mesh_primary_deep = 0x7f0502ea;

    public static int mesh_primary_soft = 0x7f0502eb;

    public static int mesh_secondary = 0x7f0502ec;

    public static int mesh_secondary_deep = 0x7f0502ed;

    public static int mesh_secondary_soft = 0x7f0502ee;

    public static int mesh_success = 0x7f0502ef;

    public static int mesh_success_deep = 0x7f0502f0;

    public static int mesh_success_soft = 0x7f0502f1;

    public static int mesh_surface = 0x7f0502f2;

    public static int mesh_surface_variant = 0x7f0502f3;

    public static int mesh_text_muted = 0x7f0502f4;

    public static int mesh_text_primary = 0x7f0502f5;

    public static int mesh_text_secondary = 0x7f0502f6;

    public static int mesh_warning = 0x7f0502f7;

    public static int mesh_warning_deep = 0x7f0502f8;

    public static int mesh_warning_soft = 0x7f0502f9;

    public static int white = 0x7f050349;

    private color() {}
  }

  public static final class drawable {
    public static int bg_avatar_circle = 0x7f070079;

    public static int bg_avatar_gradient = 0x7f07007a;

    public static int bg_send_button = 0x7f07007b;

    public static int bg_send_button_disabled = 0x7f07007c;

    public static int bg_send_button_enabled = 0x7f07007d;

    public static int bg_status_dot = 0x7f07007e;

    public static int bg_status_dot_border = 0x7f07007f;

    public static int bg_status_pill = 0x7f070080;

    public static int ic_battery_energy = 0x7f07008f;

    public static int ic_capability_ble = 0x7f070096;

    public static int ic_capability_gps = 0x7f070097;

    public static int ic_capability_internet = 0x7f070098;

    public static int ic_capability_mesh = 0x7f070099;

    public static int ic_capability_mobile = 0x7f07009a;

    public static int ic_capability_permission = 0x7f07009b;

    public static int ic_capability_storage = 0x7f07009c;

    public static int ic_capability_wifi = 0x7f07009d;

    public static int ic_capability_wifi_direct = 0x7f07009e;

    public static int ic_check_circle = 0x7f07009f;

    public static int ic_chevron_down = 0x7f0700a0;

    public static int ic_delivery_queued = 0x7f0700a3;

    public static int ic_delivery_received = 0x7f0700a4;

    public static int ic_empty_chat = 0x7f0700a5;

    public static int ic_alvora = 0x7f0700a6;

    public static int ic_alvora_mark = 0x7f0700a7;

    public static int ic_nav_chats = 0x7f0700b0;

    public static int ic_nav_node = 0x7f0700b1;

    public static int ic_nav_nodes = 0x7f0700b2;

    public static int ic_refresh = 0x7f0700b3;

    public static int ic_route = 0x7f0700b4;

    public static int ic_search = 0x7f0700b5;

    public static int ic_send = 0x7f0700b7;

    public static int ic_stop = 0x7f0700b8;

    public static int ic_transport = 0x7f0700b9;

    public static int ic_warning = 0x7f0700ba;

    private drawable() {}
  }

  public static final class id {
    public static int appRoot = 0x7f08004b;

    public static int batteryEnergyCard = 0x7f080055;

    public static int batteryEnergyPercentValue = 0x7f080056;

    public static int batteryEnergyStatus = 0x7f080057;

    public static int batteryEnergyValue = 0x7f080058;

    public static int batteryValue = 0x7f080059;

    public static int bottomNavigation = 0x7f08005e;

    public static int capabilityDetail = 0x7f080062;

    public static int capabilityIcon = 0x7f080063;

    public static int capabilityIconContainer = 0x7f080064;

    public static int capabilityList = 0x7f080065;

    public static int capabilityStatus = 0x7f080066;

    public static int capabilityTitle = 0x7f080067;

    public static int chatAvatar = 0x7f08006f;

    public static int chatContextCard = 0x7f080070;

    public static int chatContextSubtitle = 0x7f080071;

    public static int chatContextTitle = 0x7f080072;

    public static int chatRoot = 0x7f080073;

    public static int chatTabs = 0x7f080074;

    public static int chatTargetChevron = 0x7f080075;

    public static int chatsFragment = 0x7f080076;

    public static int composerHint = 0x7f080080;

    public static int connectionDiagnostic = 0x7f080083;

    public static int connectionDiagnosticCard = 0x7f080084;

    public static int copyConnectionDiagnosticButton = 0x7f08008a;

    public static int discoveredCount = 0x7f0800a2;

    public static int emptyMessages = 0x7f0800b3;

    public static int emptyMessagesBody = 0x7f0800b4;

    public static int emptyMessagesTitle = 0x7f0800b5;

    public static int filterAll = 0x7f0800c3;

    public static int filterOffline = 0x7f0800c4;

    public static int filterOnline = 0x7f0800c5;

    public static int gatewayCard = 0x7f0800d1;

    public static int gatewayInternetState = 0x7f0800d2;

    public static int gatewayMeshState = 0x7f0800d3;

    public static int gatewayServerState = 0x7f0800d4;

    public static int gatewayState = 0x7f0800d5;

    public static int locationTelemetryButton = 0x7f080128;

    public static int locationTelemetryCard = 0x7f080129;

    public static int locationTelemetryFix = 0x7f08012a;

    public static int locationTelemetryStatus = 0x7f08012b;

    public static int mainNavigation = 0x7f08012e;

    public static int meshKnownCount = 0x7f080147;

    public static int meshReadyIcon = 0x7f080148;

    public static int meshState = 0x7f080149;

    public static int meshStatusDot = 0x7f08014a;

    public static int meshToggleButton = 0x7f08014b;

    public static int messageBodyText = 0x7f08014d;

    public static int messageBubbleCard = 0x7f08014e;

    public static int messageDeliveryIcon = 0x7f08014f;

    public static int messageDeliveryText = 0x7f080150;

    public static int messageInput = 0x7f080151;

    public static int messageList = 0x7f080152;

    public static int messageMetaText = 0x7f080153;

    public static int messageSenderText = 0x7f080154;

    public static int myNodeFragment = 0x7f080176;

    public static int navHostFragment = 0x7f080177;

    public static int nearbyValue = 0x7f080181;

    public static int nodeAppVersion = 0x7f080184;

    public static int nodeAvatar = 0x7f080185;

    public static int nodeDevice = 0x7f080186;

    public static int nodeEditNameButton = 0x7f080187;

    public static int nodeFilterGroup = 0x7f080188;

    public static int nodeLastSeen = 0x7f080189;

    public static int nodeList = 0x7f08018a;

    public static int nodeMeta = 0x7f08018b;

    public static int nodeName = 0x7f08018c;

    public static int nodeNameInput = 0x7f08018d;

    public static int nodeNameLayout = 0x7f08018e;

    public static int nodeRoute = 0x7f08018f;

    public static int nodeSearch = 0x7f080190;

    public static int nodeShortId = 0x7f080191;

    public static int nodeStatus = 0x7f080192;

    public static int nodeStatusDot = 0x7f080193;

    public static int nodesEmpty = 0x7f080194;

    public static int nodesEmptyBody = 0x7f080195;

    public static int nodesEmptyTitle = 0x7f080196;

    public static int nodesFragment = 0x7f080197;

    public static int onlineCount = 0x7f08019f;

    public static int permissionActionButton = 0x7f0801bb;

    public static int permissionSummary = 0x7f0801bc;

    public static int previousCount = 0x7f0801c2;

    public static int queueValue = 0x7f0801c5;

    public static int recoveringCount = 0x7f0801c8;

    public static int refreshNodeButton = 0x7f0801ca;

    public static int routeBadge = 0x7f0801d2;

    public static int routesValue = 0x7f0801d3;

    public static int sectionCount = 0x7f0801ea;

    public static int sectionTitle = 0x7f0801eb;

    public static int sendButton = 0x7f0801ef;

    public static int telemetryActions = 0x7f080220;

    public static int telemetryLocationButton = 0x7f080221;

    public static int telemetryNoteInput = 0x7f080222;

    public static int telemetryNoteLayout = 0x7f080223;

    public static int telemetryPrimaryInput = 0x7f080224;

    public static int telemetryPrimaryLayout = 0x7f080225;

    public static int telemetryQuantityInput = 0x7f080226;

    public static int telemetryQuantityLayout = 0x7f080227;

    public static int telemetryResourceButton = 0x7f080228;

    public static int telemetrySosButton = 0x7f080229;

    public static int telemetryUnitInput = 0x7f08022a;

    public static int telemetryUnitLayout = 0x7f08022b;

    public static int telemetryWaterButton = 0x7f08022c;

    public static int toolbarRefreshButton = 0x7f080242;

    public static int toolbarSubtitle = 0x7f080243;

    public static int toolbarTitle = 0x7f080244;

    public static int topAppBar = 0x7f080246;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f0b001c;

    public static int dialog_node_name = 0x7f0b002d;

    public static int dialog_telemetry_form = 0x7f0b002e;

    public static int fragment_chats = 0x7f0b002f;

    public static int fragment_my_node = 0x7f0b0030;

    public static int fragment_nodes = 0x7f0b0031;

    public static int item_capability = 0x7f0b0034;

    public static int item_message = 0x7f0b0035;

    public static int item_node = 0x7f0b0036;

    public static int item_section_header = 0x7f0b0037;

    private layout() {}
  }

  public static final class menu {
    public static int bottom_navigation = 0x7f0d0000;

    private menu() {}
  }

  public static final class navigation {
    public static int main_navigation = 0x7f0f0000;

    private navigation() {}
  }

  public static final class plurals {
    public static int nodes_hop_count = 0x7f100004;

    private plurals() {}
  }

  public static final class string {
    public static int action_refresh = 0x7f11001b;

    public static int app_name = 0x7f11001d;

    public static int battery_energy_percent_value = 0x7f11001f;

    public static int battery_energy_percent_value_unavailable = 0x7f110020;

    public static int battery_energy_scope = 0x7f110021;

    public static int battery_energy_status_charging = 0x7f110022;

    public static int battery_energy_status_completed = 0x7f110023;

    public static int battery_energy_status_completed_percent_only = 0x7f110024;

    public static int battery_energy_status_completed_unavailable = 0x7f110025;

    public static int battery_energy_status_idle = 0x7f110026;

    public static int battery_energy_status_measuring = 0x7f110027;

    public static int battery_energy_status_milliamp_unsupported_percent_available = 0x7f110028;

    public static int battery_energy_status_rebasing = 0x7f110029;

    public static int battery_energy_status_unavailable = 0x7f11002a;

    public static int battery_energy_status_unsupported = 0x7f11002b;

    public static int battery_energy_title = 0x7f11002c;

    public static int battery_energy_value = 0x7f11002d;

    public static int battery_energy_value_unavailable = 0x7f11002e;

    public static int bullet_separator = 0x7f110035;

    public static int cap_ble_disabled = 0x7f11003d;

    public static int cap_ble_enabled = 0x7f11003e;

    public static int cap_ble_permission = 0x7f11003f;

    public static int cap_ble_title = 0x7f110040;

    public static int cap_ble_unsupported = 0x7f110041;

    public static int cap_direct_wifi_location_required = 0x7f110042;

    public static int cap_direct_wifi_no_radio = 0x7f110043;

    public static int cap_direct_wifi_p2p_unsupported = 0x7f110044;

    public static int cap_direct_wifi_permission = 0x7f110045;

    public static int cap_direct_wifi_ready = 0x7f110046;

    public static int cap_direct_wifi_title = 0x7f110047;

    public static int cap_direct_wifi_wifi_off = 0x7f110048;

    public static int cap_gps_disabled = 0x7f110049;

    public static int cap_gps_enabled = 0x7f11004a;

    public static int cap_gps_title = 0x7f11004b;

    public static int cap_gps_unsupported = 0x7f11004c;

    public static int cap_internet_offline = 0x7f11004d;

    public static int cap_internet_title = 0x7f11004e;

    public static int cap_internet_validated = 0x7f11004f;

    public static int cap_mesh_running = 0x7f110050;

    public static int cap_mesh_stopped = 0x7f110051;

    public static int cap_mesh_title = 0x7f110052;

    public static int cap_mobile_active = 0x7f110053;

    public static int cap_mobile_no_sim = 0x7f110054;

    public static int cap_mobile_ready = 0x7f110055;

    public static int cap_mobile_title = 0x7f110056;

    public static int cap_mobile_unsupported = 0x7f110057;

    public static int cap_permission_needed = 0x7f110058;

    public static int cap_permission_ready = 0x7f110059;

    public static int cap_permission_title = 0x7f11005a;

    public static int cap_storage_detail = 0x7f11005b;

    public static int cap_storage_title = 0x7f11005c;

    public static int cap_wifi_disabled = 0x7f11005d;

    public static int cap_wifi_enabled = 0x7f11005e;

    public static int cap_wifi_title = 0x7f11005f;

    public static int chat_choose_direct_title = 0x7f110063;

    public static int chat_choose_empty_direct = 0x7f110064;

    public static int chat_choose_empty_passive = 0x7f110065;

    public static int chat_choose_passive_title = 0x7f110066;

    public static int chat_direct_title = 0x7f110067;

    public static int chat_direct_waiting = 0x7f110068;

    public static int chat_empty_direct_body = 0x7f110069;

    public static int chat_empty_direct_title = 0x7f11006a;

    public static int chat_empty_passive_body = 0x7f11006b;

    public static int chat_empty_passive_title = 0x7f11006c;

    public static int chat_empty_server_body = 0x7f11006d;

    public static int chat_empty_server_title = 0x7f11006e;

    public static int chat_passive_title = 0x7f11006f;

    public static int chat_passive_waiting = 0x7f110070;

    public static int chat_route_gateway = 0x7f110071;

    public static int chat_route_one_hop = 0x7f110072;

    public static int chat_route_store_forward = 0x7f110073;

    public static int chat_select_direct_node = 0x7f110074;

    public static int chat_select_mesh_node = 0x7f110075;

    public static int chat_server_target_fixed = 0x7f110076;

    public static int chat_server_title = 0x7f110077;

    public static int chat_server_waiting = 0x7f110078;

    public static int chat_tab_direct = 0x7f110079;

    public static int chat_tab_passive = 0x7f11007a;

    public static int chat_tab_server = 0x7f11007b;

    public static int chat_target_choose_accessibility = 0x7f11007c;

    public static int chat_target_item_detail = 0x7f11007d;

    public static int chat_waiting_gateway = 0x7f11007e;

    public static int delivery_delivered = 0x7f110080;

    public static int delivery_destination_stored = 0x7f110081;

    public static int delivery_failed = 0x7f110082;

    public static int delivery_gateway_accepted = 0x7f110083;

    public static int delivery_gateway_delivered = 0x7f110084;

    public static int delivery_queued = 0x7f110085;

    public static int delivery_read = 0x7f110086;

    public static int delivery_stored_by_relay = 0x7f110087;

    public static int device_location_mode_open = 0x7f110089;

    public static int device_location_mode_required = 0x7f11008a;

    public static int device_permissions_action = 0x7f11008b;

    public static int device_permissions_checking = 0x7f11008c;

    public static int device_permissions_denied_snackbar = 0x7f11008d;

    public static int device_permissions_granted_snackbar = 0x7f11008e;

    public static int device_permissions_missing = 0x7f11008f;

    public static int device_permissions_ready = 0x7f110090;

    public static int device_permissions_recheck = 0x7f110091;

    public static int device_permissions_title = 0x7f110092;

    public static int dialog_cancel = 0x7f110093;

    public static int gateway_card_body = 0x7f110099;

    public static int gateway_card_title = 0x7f11009a;

    public static int gateway_internet_unavailable = 0x7f11009b;

    public static int gateway_internet_validated = 0x7f11009c;

    public static int gateway_mesh_off = 0x7f11009d;

    public static int gateway_mesh_on = 0x7f11009e;

    public static int gateway_server_leased = 0x7f11009f;

    public static int gateway_server_reachable = 0x7f1100a0;

    public static int gateway_server_unreachable = 0x7f1100a1;

    public static int gateway_status_active = 0x7f1100a2;

    public static int gateway_status_starting = 0x7f1100a3;

    public static int gateway_status_wait_internet = 0x7f1100a4;

    public static int gateway_status_wait_mesh = 0x7f1100a5;

    public static int integer_value = 0x7f1100a8;

    public static int nav_chats = 0x7f110154;

    public static int nav_my_node = 0x7f110155;

    public static int nav_nodes = 0x7f110156;

    public static int node_battery_value = 0x7f110157;

    public static int node_capabilities_live = 0x7f110158;

    public static int node_capabilities_title = 0x7f110159;

    public static int node_connection_diagnostic_body = 0x7f11015a;

    public static int node_connection_diagnostic_clip_label = 0x7f11015b;

    public static int node_connection_diagnostic_copied = 0x7f11015c;

    public static int node_connection_diagnostic_copy = 0x7f11015d;

    public static int node_connection_diagnostic_copy_failed = 0x7f11015e;

    public static int node_connection_diagnostic_copy_payload = 0x7f11015f;

    public static int node_connection_diagnostic_empty_log = 0x7f110160;

    public static int node_connection_diagnostic_format = 0x7f110161;

    public static int node_connection_diagnostic_no = 0x7f110162;

    public static int node_connection_diagnostic_not_ready = 0x7f110163;

    public static int node_connection_diagnostic_ready = 0x7f110164;

    public static int node_connection_diagnostic_title = 0x7f110165;

    public static int node_connection_diagnostic_waiting = 0x7f110166;

    public static int node_connection_diagnostic_yes = 0x7f110167;

    public static int node_device_loading = 0x7f110168;

    public static int node_loading = 0x7f110169;

    public static int node_mesh_checking = 0x7f11016a;

    public static int node_mesh_disabled_status = 0x7f11016b;

    public static int node_mesh_last_error = 0x7f11016c;

    public static int node_mesh_start = 0x7f11016d;

    public static int node_mesh_stop = 0x7f11016e;

    public static int node_name_changed_success = 0x7f11016f;

    public static int node_name_dialog_body = 0x7f110170;

    public static int node_name_dialog_title = 0x7f110171;

    public static int node_name_edit = 0x7f110172;

    public static int node_name_hint = 0x7f110173;

    public static int node_name_required = 0x7f110174;

    public static int node_name_save = 0x7f110175;

    public static int node_stat_battery = 0x7f110176;

    public static int node_stat_nearby = 0x7f110177;

    public static int node_stat_queue = 0x7f110178;

    public static int node_stat_routes = 0x7f110179;

    public static int node_version_placeholder = 0x7f11017a;

    public static int node_version_value = 0x7f11017b;

    public static int nodes_empty_body = 0x7f11017c;

    public static int nodes_empty_filter_body = 0x7f11017d;

    public static int nodes_empty_filter_title = 0x7f11017e;

    public static int nodes_empty_title = 0x7f11017f;

    public static int nodes_filter_all = 0x7f110180;

    public static int nodes_filter_offline = 0x7f110181;

    public static int nodes_filter_online = 0x7f110182;

    public static int nodes_search_hint = 0x7f110183;

    public static int nodes_section_connecting = 0x7f110184;

    public static int nodes_section_discovered = 0x7f110185;

    public static int nodes_section_mesh = 0x7f110186;

    public static int nodes_section_online = 0x7f110187;

    public static int nodes_section_previous = 0x7f110188;

    public static int nodes_section_previously_discovered = 0x7f110189;

    public static int nodes_section_recovering = 0x7f11018a;

    public static int nodes_stat_discovered = 0x7f11018b;

    public static int nodes_stat_mesh = 0x7f11018c;

    public static int nodes_stat_online = 0x7f11018d;

    public static int nodes_stat_previous = 0x7f11018e;

    public static int nodes_stat_recovering = 0x7f11018f;

    public static int notification_channel_description = 0x7f110190;

    public static int notification_channel_name = 0x7f110191;

    public static int permission_open_settings = 0x7f110197;

    public static int placeholder_chat_avatar = 0x7f110198;

    public static int placeholder_dash = 0x7f110199;

    public static int placeholder_list_avatar = 0x7f11019a;

    public static int placeholder_node_avatar = 0x7f11019b;

    public static int placeholder_zero = 0x7f11019c;

    public static int recovery_channel_name = 0x7f11019d;

    public static int recovery_notification_body = 0x7f11019e;

    public static int recovery_notification_title = 0x7f11019f;

    public static int send_message = 0x7f1101a4;

    public static int status_action_needed = 0x7f1101a7;

    public static int status_limited = 0x7f1101a9;

    public static int status_not_supported = 0x7f1101aa;

    public static int status_ready = 0x7f1101ab;

    public static int stop_link = 0x7f1101ac;

    public static int telemetry_action_location = 0x7f1101ad;

    public static int telemetry_action_resource = 0x7f1101ae;

    public static int telemetry_action_sos = 0x7f1101af;

    public static int telemetry_action_water = 0x7f1101b0;

    public static int telemetry_location_card_body = 0x7f1101b1;

    public static int telemetry_location_card_title = 0x7f1101b2;

    public static int telemetry_location_queued = 0x7f1101b3;

    public static int telemetry_location_report_button = 0x7f1101b4;

    public static int telemetry_note_hint = 0x7f1101b5;

    public static int telemetry_number_invalid = 0x7f1101b6;

    public static int telemetry_queue_action = 0x7f1101b7;

    public static int telemetry_queued = 0x7f1101b8;

    public static int telemetry_required = 0x7f1101b9;

    public static int telemetry_resource_name_hint = 0x7f1101ba;

    public static int telemetry_resource_quantity_hint = 0x7f1101bb;

    public static int telemetry_resource_title = 0x7f1101bc;

    public static int telemetry_resource_unit_hint = 0x7f1101bd;

    public static int telemetry_sos_message_hint = 0x7f1101be;

    public static int telemetry_sos_title = 0x7f1101bf;

    public static int telemetry_water_level_hint = 0x7f1101c0;

    public static int telemetry_water_title = 0x7f1101c1;

    public static int toolbar_chats_subtitle = 0x7f1101c2;

    public static int toolbar_node_subtitle = 0x7f1101c3;

    public static int toolbar_nodes_subtitle = 0x7f1101c4;

    public static int ui_status_ready = 0x7f1101c5;

    private string() {}
  }

  public static final class style {
    public static int Base_Theme_AlvoRa = 0x7f120059;

    public static int TextAppearance_AlvoRa_StatLabel = 0x7f1201d4;

    public static int TextAppearance_AlvoRa_StatValue = 0x7f1201d5;

    public static int TextAppearance_AlvoRa_Tab = 0x7f1201d6;

    public static int Theme_AlvoRa = 0x7f12022b;

    public static int Widget_AlvoRa_Button_Outlined = 0x7f120341;

    public static int Widget_AlvoRa_FilterChip = 0x7f120342;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f140000;

    public static int network_security_config = 0x7f140002;

    private xml() {}
  }
}
