#!/usr/bin/env python3
"""Rewrites the resource files of unpacked AARs into the form that Debian's aapt (Android 10) reads:
<id name="x"/> becomes <item type="id" name="x"/>, an attribute named twice in one
declare-styleable keeps its first entry, a framework attribute given a format loses it (aapt reads
that as a new definition), layouts' "@id/" references become "@+id/" (aapt wants an id declared
before use), and references to framework attributes newer than
aapt's framework-res.apk are dropped. Run on res/ folders; files are rewritten in place."""
import pathlib, re, sys

NEWER_FRAMEWORK_ATTRS = ("lStar",)

def fix(text):
    text = re.sub(r"<id\s+name=", '<item type="id" name=', text)
    text = re.sub(r'<attr format="[^"]*" name="android:', '<attr name="android:', text)
    for attr in NEWER_FRAMEWORK_ATTRS:
        text = re.sub(r'\s*<(attr|item) name="android:%s"[^>]*?(/>|>.*?</\1>)' % attr, "", text, flags=re.S)

    def dedupe(match):
        seen, out = set(), []
        for part in re.split(r"(?=<attr\b)", match.group(0)):
            name = re.match(r'<attr\s+name="([^"]+)"', part)
            if name and name.group(1) in seen:
                part = re.sub(r"^<attr\b.*?(/>|</attr>)", "", part, count=1, flags=re.S)
            elif name:
                seen.add(name.group(1))
            out.append(part)
        return "".join(out)

    return re.sub(r"<declare-styleable\b.*?</declare-styleable>", dedupe, text, flags=re.S)

for res in sys.argv[1:]:
    for path in pathlib.Path(res).glob("*/*.xml"):
        old = path.read_text(encoding="utf-8")
        new = fix(old) if path.parent.name.startswith("values") else old.replace('"@id/', '"@+id/')
        if new != old:
            path.write_text(new, encoding="utf-8")
