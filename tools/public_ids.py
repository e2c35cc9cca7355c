#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml so that aapt gives every resource that res/ defines the
id that the first commit's R.java names for it (the code is compiled against that R.java)."""
import os, re

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..")
RES = os.path.join(ROOT, "src/main/res")
R_JAVA = os.path.join(ROOT, "src/main/java/hk/com/braletia/bresserconnect/R.java")
OUT = os.path.join(RES, "values/public.xml")

ids, kind = [], None
for line in open(R_JAVA):
    m = re.match(r"\s*public static final class (\w+)", line)
    if m:
        kind = m.group(1)
        continue
    m = re.match(r"\s*public static final int (\w+)\s*=\s*(\w+);", line)
    if m and kind != "styleable":
        ids.append((kind, m.group(1), int(m.group(2), 0)))

defined, layout_ids = set(), set()
for folder in os.listdir(RES):
    kind = folder.split("-")[0]
    for name in os.listdir(os.path.join(RES, folder)):
        path = os.path.join(RES, folder, name)
        text = open(path, errors="ignore").read() if name.endswith(".xml") else ""
        if kind == "values":
            if name == "public.xml":
                continue
            for tag, res in re.findall(r"<(\w[\w-]*)\s+name=\"([^\"]+)\"", text):
                tag = {"string-array": "array", "integer-array": "array", "declare-styleable": "styleable"}.get(tag, tag)
                if tag == "item":
                    continue
                defined.add((tag, res.replace(".", "_")))
            for res, typ in re.findall(r"<item\s+name=\"([^\"]+)\"\s+type=\"(\w+)\"", text):
                defined.add((typ, res))
        else:
            defined.add((kind, name.split(".")[0]))
        layout_ids.update(re.findall(r"@\+id/(\w+)", text))

with open(OUT, "w") as out:
    out.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!-- Written by tools/public_ids.py -->\n<resources>\n")
    # aapt only takes a public id that a values file defines, so the ids that layouts
    # make with @+id are defined here too.
    for name in sorted(layout_ids - set(n for k, n in defined if k == "id")):
        out.write("    <item type=\"id\" name=\"%s\"/>\n" % name)
    defined.update(("id", name) for name in layout_ids)
    for kind, name, value in ids:
        if (kind, name) in defined:
            out.write("    <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n" % (kind, name, value))
    out.write("</resources>\n")
