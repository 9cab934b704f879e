#!/usr/bin/env python3
"""Fail if aapt assigned any app resource an id other than the committed R.java's, or if res/ does not
define a resource that R.java names (res/values/public.xml pins them).
usage: check_r_ids.py <committed R.java> <aapt-generated R.java>"""
import re, sys
def ids(path):
    src = open(path).read(); out = {}
    for m in re.finditer(r'public static final class (\w+) \{(.*?)\n\s*\}', src, re.S):
        if m.group(1) == 'styleable': continue
        for f in re.finditer(r'public static (?:final )?int (\w+)\s*=\s*(0x[0-9a-fA-F]+);', m.group(2)):
            out[m.group(1) + '/' + f.group(1)] = int(f.group(2), 16)
    return out
committed, generated = ids(sys.argv[1]), ids(sys.argv[2])
bad = [f'{k}: committed {v:#010x}, aapt {generated.get(k, 0):#010x}' for k, v in committed.items() if generated.get(k) != v]
if bad:
    sys.exit('aapt ids differ from committed R.java (see res/values/public.xml):\n  ' + '\n  '.join(bad))
print(f'aapt: all {len(committed)} committed app resource ids match the resource table')
