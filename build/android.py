#!/usr/bin/env python3
"""Android side of the Maven build: unpacks the AARs that maven-dependency-plugin copied, links
their resources, the Cast stand-in's ids and ours with Debian's aapt2 against Debian's
framework-res.apk, writes R for the sdk package and for each library, and tells Robolectric where
the result is.

Usage: android.py PROJECT_DIR FRAMEWORK_RES_APK"""
import glob, os, re, shutil, subprocess, sys, zipfile

root, framework = sys.argv[1], sys.argv[2]
target = os.path.join(root, "target")
aars, flat = os.path.join(target, "aars"), os.path.join(target, "aapt2")
classes, gen = os.path.join(target, "classes"), os.path.join(target, "generated-sources", "r")
os.makedirs(flat, exist_ok=True)
os.makedirs(classes, exist_ok=True)


def unpack_jar(data):
    with zipfile.ZipFile(data) as jar:
        jar.extractall(classes, [n for n in jar.namelist() if not n.endswith("module-info.class")])


def rewrite(res_dir):
    """Three rewrites that let the AARs' resources link on the Android 10 base: material's macros
    are inlined, android:lStar gives way to the local lStar, system colours become a grey."""
    macros = {}
    for path in glob.glob(os.path.join(res_dir, "values*", "*.xml")):
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(path).read()):
            macros[name] = value.strip()
    for path in glob.glob(os.path.join(res_dir, "*", "*.xml")):
        text = old = open(path).read()
        text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
        for _ in range(3):
            text = re.sub(r'@macro/([\w.]+)', lambda m: macros.get(m.group(1), m.group(0)), text)
        text = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)
        text = re.sub(r'\s*android:lStar="[^"]*"', "", text)
        text = re.sub(r'@android:color/system_\w+', "#FF808080", text)
        if text != old:
            open(path, "w").write(text)


packages = {}
for aar in sorted(glob.glob(os.path.join(aars, "*.aar"))):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(aars, name)
    if not os.path.isdir(out):
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        if os.path.isdir(os.path.join(out, "res")):
            rewrite(os.path.join(out, "res"))
    for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
        if os.path.exists(jar):
            unpack_jar(jar)
    manifest = open(os.path.join(out, "AndroidManifest.xml")).read()
    package = re.search(r'package="([^"]+)"', manifest).group(1)
    rtxt = os.path.join(out, "R.txt")
    if os.path.exists(rtxt) and os.path.getsize(rtxt):
        packages.setdefault(package, []).append(rtxt)
    res = os.path.join(out, "res")
    zipped = os.path.join(flat, name + ".zip")
    if os.path.isdir(res) and os.listdir(res) and not os.path.exists(zipped):
        subprocess.run(["aapt2", "compile", "--dir", res, "-o", zipped], check=True)

overlays = sorted(glob.glob(os.path.join(flat, "*.zip")))
# The Cast framework's AAR is not served: the ids its R gives the SDK's cast/framework copies stand
# in stubs/cast-framework-res, linked as an AAR's are, with R written for the package cast.framework.
cast_res = os.path.join(root, "stubs", "cast-framework-res")
cast_rtxt = os.path.join(target, "cast-R.txt")
with open(cast_rtxt, "w") as out:
    ids = open(os.path.join(cast_res, "values", "ids.xml")).read()
    for name in re.findall(r'<item type="id" name="(\w+)"/>', ids):
        out.write("int id %s 0\n" % name)
packages["cast.framework"] = [cast_rtxt]
subprocess.run(["aapt2", "compile", "--dir", cast_res, "-o", os.path.join(target, "cast-res.zip")], check=True)
overlays.append(os.path.join(target, "cast-res.zip"))
own = os.path.join(root, "src", "main", "res")
if os.path.isdir(own):
    own_flat = os.path.join(target, "sdk-res.zip")
    subprocess.run(["aapt2", "compile", "--dir", own, "-o", own_flat], check=True)
    overlays.append(own_flat)
shutil.rmtree(gen, ignore_errors=True)
manifest = os.path.join(root, "src", "main", "AndroidManifest.xml")
apk, symbols = os.path.join(target, "resources.ap_"), os.path.join(target, "R.txt")
link = ["aapt2", "link", "-I", framework, "--manifest", manifest, "-o", apk, "--java", gen,
        "--output-text-symbols", symbols, "--auto-add-overlay", "--no-version-vectors", "--custom-package", "sdk"]
for overlay in overlays:
    link += ["-R", overlay]
subprocess.run(link, check=True)

# Each library reads its own R: the symbols its R.txt names, with the ids the link gave.
final = {}
for line in open(symbols):
    kind, rtype, name, value = line.rstrip("\n").split(" ", 3)
    final[(rtype, name)] = (kind, value)
for package, rtxts in packages.items():
    if package == "sdk":
        continue
    types = {}
    for rtxt in rtxts:
        for line in open(rtxt):
            kind, rtype, name, value = line.rstrip("\n").split(" ", 3)
            if (rtype, name) not in final and rtype == "styleable":
                # a dropped android:lStar index reads the local lStar instead
                name2 = re.sub(r"_android_", "_", name)
                kind, value = final.get((rtype, name2), (kind, value))
            else:
                kind, value = final.get((rtype, name), (kind, value))
            types.setdefault(rtype, {})[name] = (kind, value)
    lines = ["package %s;" % package, "", "public final class R {"]
    for rtype, fields in sorted(types.items()):
        lines.append("  public static final class %s {" % rtype)
        for name, (kind, value) in sorted(fields.items()):
            lines.append("    public static final %s %s = %s;" % (kind, name, value))
        lines.append("  }")
    lines.append("}")
    out = os.path.join(gen, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(out), exist_ok=True)
    open(out, "w").write("\n".join(lines) + "\n")

# Robolectric finds the manifest and the linked resources through this file.
config = os.path.join(target, "test-classes", "com", "android", "tools", "test_config.properties")
os.makedirs(os.path.dirname(config), exist_ok=True)
with open(config, "w") as out:
    out.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=sdk\n"
              % (manifest, apk))
