#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for (run by exec-maven-plugin).

1. Puts the classes of every AAR in target/aar (classes.jar and libs/*.jar) into target/classes,
   so that javac, kotlinc and the tests find them on the class path.
2. Runs Debian's aapt over src/main/res and the AARs' res/ folders: it writes R.java for the
   app's package and for each AAR's package, and packs the resources into target/resources.ap_.
3. Writes com/android/tools/test_config.properties, through which Robolectric finds the
   manifest and the packed resources.
"""
import os, re, shutil, subprocess, sys, zipfile

base, target = sys.argv[1], sys.argv[2]
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.re_check_in_app_2"
# The card-payment SDK code the app carries reads its resources through an R of its own package.
OWN_PACKAGES = ["com.paypal.paypalretailsdk"]

aars = os.path.join(target, "aar")
classes = os.path.join(target, "classes")
res_root = os.path.join(target, "aar-res")
r_out = os.path.join(target, "generated-sources", "r")
apk = os.path.join(target, "resources.ap_")
os.makedirs(classes, exist_ok=True)
shutil.rmtree(res_root, ignore_errors=True)
shutil.rmtree(r_out, ignore_errors=True)
os.makedirs(r_out)


def unpack_jar(data, dest):
    tmp = os.path.join(target, "aar-tmp.jar")
    with open(tmp, "wb") as f:
        f.write(data)
    with zipfile.ZipFile(tmp) as jar:
        for name in jar.namelist():
            if name.endswith(".class") and not name.startswith("META-INF/"):
                jar.extract(name, dest)
    os.remove(tmp)


def fix_values(path):
    """Rewrites what aapt2 accepts and Debian's aapt (v1) refuses: <id name=".."/> tags, a format
    given again for a framework attribute, and an attribute listed twice in one declare-styleable.
    Ids that layouts use before they define them are declared in values/aar_ids.xml."""
    text = open(path, encoding="utf-8").read()
    text = re.sub(r"<id name=", '<item type="id" name=', text)
    text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)

    def dedupe(m):
        seen, out = set(), []
        for line in m.group(0).split("\n"):
            a = re.search(r'<attr name="([^"]+)"\s*/>', line)
            if a and a.group(1) in seen:
                continue
            if a:
                seen.add(a.group(1))
            out.append(line)
        return "\n".join(out)
    text = re.sub(r"<declare-styleable.*?</declare-styleable>", dedupe, text, flags=re.S)
    open(path, "w", encoding="utf-8").write(text)


res_dirs, packages = [], list(OWN_PACKAGES)
for aar in sorted(os.listdir(aars)) if os.path.isdir(aars) else []:
    if not aar.endswith(".aar"):
        continue
    with zipfile.ZipFile(os.path.join(aars, aar)) as z:
        names = z.namelist()
        for name in names:
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                unpack_jar(z.read(name), classes)
        res = [n for n in names if n.startswith("res/") and not n.endswith("/")]
        r_txt = z.read("R.txt").decode() if "R.txt" in names else ""
        package = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1)
        if res:
            dest = os.path.join(res_root, aar[:-4])
            for n in res:
                z.extract(n, dest)
                if "/values" in n and n.endswith(".xml"):
                    fix_values(os.path.join(dest, n))
            ids = set()
            for n in res:
                if n.endswith(".xml"):
                    ids.update(re.findall(r'"@\+id/([A-Za-z0-9_]+)"', z.read(n).decode("utf-8")))
            os.makedirs(os.path.join(dest, "res", "values"), exist_ok=True)
            with open(os.path.join(dest, "res", "values", "aar_ids.xml"), "w") as f:
                f.write("<resources>%s</resources>\n" % "".join('<item type="id" name="%s"/>' % i for i in sorted(ids)))
            res_dirs.append(os.path.join(dest, "res"))
        if r_txt.strip() and package != APP_PACKAGE:
            packages.append(package)

cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
       "-M", os.path.join(base, "src", "main", "AndroidManifest.xml"),
       "-I", FRAMEWORK, "-J", r_out, "-F", apk, "-S", os.path.join(base, "src", "main", "res")]
for d in res_dirs:
    cmd += ["-S", d]
if packages:
    cmd += ["--extra-packages", ":".join(sorted(set(packages)))]
subprocess.run(cmd, check=True)

config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write("android_merged_manifest=%s\n" % os.path.join(base, "src", "main", "AndroidManifest.xml"))
    f.write("android_resource_apk=%s\n" % apk)
    f.write("android_custom_package=%s\n" % APP_PACKAGE)
