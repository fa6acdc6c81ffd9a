#!/usr/bin/env python3
"""Stand-in for Kanz's catalog server (the store's index.json, its APKs and v1->v2 patches).
Makes real small APKs with aapt, two catalog versions v1/ and v2/ and the bsdiff patch, then,
when BASE is an http:// address, serves OUT there with python3 -m http.server.
Usage: catalog.py OUT BASE     e.g. catalog.py /tmp/cat http://127.0.0.1:8000/"""
import hashlib, json, os, shutil, subprocess, sys
from urllib.parse import urlparse

out, base = os.path.abspath(sys.argv[1]), sys.argv[2].rstrip("/") + "/"
fw = "/usr/share/android-framework-res/framework-res.apk"
os.makedirs(out + "/apk", exist_ok=True)

def apk(pkg, ver, label, perms, name):
    d = f"{out}/src/{pkg}-{ver}"
    os.makedirs(d + "/assets", exist_ok=True)
    asset = f"{out}/src/{pkg}.bin"  # the same random bytes in every version, so the patch stays small
    if not os.path.exists(asset):
        open(asset, "wb").write(os.urandom(70000))
    shutil.copy(asset, d + "/assets/r.bin")
    p = "".join(f'<uses-permission android:name="android.permission.{x}"/>' for x in perms)
    open(d + "/AndroidManifest.xml", "w").write(
        f'<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="{pkg}" '
        f'android:versionCode="{ver}" android:versionName="{ver}.0"><uses-sdk android:minSdkVersion="26" '
        f'android:targetSdkVersion="34"/>{p}<application android:label="{label}"/></manifest>')
    f = f"{out}/apk/{name}"
    subprocess.run(["aapt", "package", "-f", "-0", "bin", "-M", d + "/AndroidManifest.xml", "-A", d + "/assets",
                    "-I", fw, "-F", f], check=True)
    return f, hashlib.sha256(open(f, "rb").read()).hexdigest()

def entry(pkg, name, sub, f, sha, urls):
    return {"key": "fdroid_" + pkg, "id": pkg, "name": name, "sub": sub, "sha": sha,
            "file": os.path.basename(f), "urls": urls, "tag": ""}

n1, s1 = apk("org.kanz.notes", 1, "Notes", ["INTERNET"], "org.kanz.notes_1.apk")
n2, s2 = apk("org.kanz.notes", 2, "Notes", ["INTERNET", "CAMERA"], "org.kanz.notes_2.apk")
c1, sc = apk("org.kanz.calc", 1, "Calc", ["INTERNET"], "org.kanz.calc_1.apk")
b1, sb = apk("org.kanz.clock", 1, "Clock", [], "org.kanz.clock_1.apk")
calc = entry("org.kanz.calc", "الآلة الحاسبة", "حسابات بسيطة (أول رابط بايظ)", c1, sc,
             [base + "missing/org.kanz.calc_1.apk", base + "apk/org.kanz.calc_1.apk"])
clock = entry("org.kanz.clock", "المنبّه", "بصمته في الكتالوج غلط", b1, "0" * 64, [base + "apk/org.kanz.clock_1.apk"])
for v, f, s in (("v1", n1, s1), ("v2", n2, s2)):
    os.makedirs(f"{out}/{v}/p", exist_ok=True)
    notes = entry("org.kanz.notes", "النوتة", f"مذكرات بسيطة، إصدار {v[1]}", f, s, [base + "apk/" + os.path.basename(f)])
    json.dump({"apps": [notes, calc, clock]}, open(f"{out}/{v}/index.json", "w"), ensure_ascii=False)
subprocess.run(["bsdiff", n1, n2, f"{out}/v2/p/fdroid_org.kanz.notes-{s1[:12]}-{s2[:12]}.patch"], check=True)
print("catalog in", out, "- set pref cat to", base + "v1/", "or", base + "v2/")
u = urlparse(base)
if u.scheme == "http":
    os.execvp("python3", ["python3", "-m", "http.server", str(u.port or 80), "--bind", u.hostname, "--directory", out])
