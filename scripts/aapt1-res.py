"""Rewrites an unpacked AAR's res/ (written for aapt2) into a form that Debian's aapt v1 accepts."""
import os, re, shutil, sys

res = os.path.join(sys.argv[1], "res")
if os.path.isdir(res):
    for d in os.listdir(res):
        m = re.search(r"-v(\d+)", d)
        if m and int(m.group(1)) >= 30:
            shutil.rmtree(os.path.join(res, d))
    for root, _, files in os.walk(res):
        for f in files:
            if not f.endswith(".xml"):
                continue
            p = os.path.join(root, f)
            s = open(p, encoding="utf-8").read()
            if os.path.basename(root).startswith("values"):
                s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
                s = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', s)
                s = re.sub(r'<attr\s+(?:format="[^"]*"\s+)?(name="android:[^"]+")\s*(?:format="[^"]*")?', r"<attr \1", s)
                s = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', s)
            else:
                s = s.replace('"@id/', '"@+id/')
            open(p, "w", encoding="utf-8").write(s)
