#!/usr/bin/env python3
"""Links the app's resources with Debian's aapt v1, the way the Android build would.

Run by Maven (generate-sources) with the build directory as its argument. It:
1. unzips each AAR's classes.jar (and libs/*.jar) into classes/ (test-only AARs into test-classes/);
2. copies each library's res/ and rewrites what aapt v1 cannot read;
3. builds a framework add-on for android:lStar and android:dataExtractionRules (API 31 attributes
   that the API 29 framework-res.apk lacks), with their real ids;
4. copies src/main/res and adds a <public> line for every field of the given R.java, so aapt
   keeps each id at the value R.java holds, and fails if one would move;
5. runs aapt: resources.ap_ and an R class for every library package (the app keeps its R.java);
6. writes Robolectric's test_config.properties.
"""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.abspath(sys.argv[1])
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = os.path.join(ROOT, "src/main/AndroidManifest.xml")
R_JAVA = os.path.join(ROOT, "src/main/java/ua/belvozo/client/R.java")
WORK = os.path.join(OUT, "aapt")
GEN = os.path.join(OUT, "generated-sources/aapt")


def unzip_classes(aar, target):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                jar = os.path.join(WORK, "jars", os.path.basename(aar) + "-" + name.replace("/", "_"))
                os.makedirs(os.path.dirname(jar), exist_ok=True)
                with open(jar, "wb") as f:
                    f.write(z.read(name))
                with zipfile.ZipFile(jar) as classes:
                    classes.extractall(target)


def macros(res):
    found = {}
    for folder, _, files in os.walk(res):
        for name in files:
            if name.endswith(".xml"):
                text = open(os.path.join(folder, name), encoding="utf-8").read()
                for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', text):
                    found[m.group(1)] = m.group(2).strip()
    return found


def rewrite(res, target):
    """Copies a library's res/ with the rewrites aapt v1 needs."""
    defined = macros(res)
    for folder, _, files in os.walk(res):
        base = os.path.basename(folder)
        version = re.search(r"-v(\d+)(?:-|$)", base)
        if version and int(version.group(1)) > 29:
            continue
        into = os.path.join(target, os.path.relpath(folder, res))
        os.makedirs(into, exist_ok=True)
        for name in files:
            source = os.path.join(folder, name)
            if not name.endswith(".xml"):
                shutil.copy(source, into)
                continue
            text = open(source, encoding="utf-8").read()
            text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', "", text)
            for _ in range(5):
                text = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: defined[m.group(1)], text)
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen">\2</item>', text)
            text = text.replace('"@id/', '"@+id/')
            text = re.sub(r'(<attr )format="[^"]*" (name="android:)', r"\1\2", text)
            text = re.sub(r'(<attr name="android:[^"]+") format="[^"]*"', r"\1", text)
            with open(os.path.join(into, name), "w", encoding="utf-8") as f:
                f.write(text)


def package_of(manifest):
    return re.search(r'package="([^"]+)"', manifest).group(1)


def given_ids():
    ids, kind = {}, None
    for line in open(R_JAVA, encoding="utf-8"):
        m = re.match(r"\s*public static final class (\w+)", line)
        if m:
            kind = m.group(1)
        m = re.match(r"\s*public static int (\w+) = (\d+);", line)
        if m:
            ids[(kind, m.group(1))] = int(m.group(2))
    return ids


def addon():
    folder = os.path.join(WORK, "addon")
    os.makedirs(os.path.join(folder, "res/values"), exist_ok=True)
    with open(os.path.join(folder, "AndroidManifest.xml"), "w") as f:
        f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    with open(os.path.join(folder, "res/values/attrs.xml"), "w") as f:
        f.write('<resources><attr name="lStar" format="float"/>'
                '<public type="attr" name="lStar" id="0x01010647"/>'
                '<attr name="dataExtractionRules" format="reference"/>'
                '<public type="attr" name="dataExtractionRules" id="0x0101063e"/></resources>\n')
    apk = os.path.join(WORK, "addon.apk")
    subprocess.run(["aapt", "package", "-f", "-x", "-M", os.path.join(folder, "AndroidManifest.xml"),
                    "-S", os.path.join(folder, "res"), "-F", apk], check=True, capture_output=True)
    return apk


def main():
    os.makedirs(WORK, exist_ok=True)
    stamp = os.path.join(WORK, "aars.done")
    main_aars = sorted(os.listdir(os.path.join(OUT, "aar/main")))
    test_aars = [a for a in sorted(os.listdir(os.path.join(OUT, "aar/test"))) if a not in main_aars]
    libraries = []
    if not os.path.exists(stamp):
        shutil.rmtree(os.path.join(WORK, "lib-res"), ignore_errors=True)
        for aar in main_aars:
            unzip_classes(os.path.join(OUT, "aar/main", aar), os.path.join(OUT, "classes"))
        for aar in test_aars:
            unzip_classes(os.path.join(OUT, "aar/test", aar), os.path.join(OUT, "test-classes"))
    for aar in main_aars:
        with zipfile.ZipFile(os.path.join(OUT, "aar/main", aar)) as z:
            package = package_of(z.read("AndroidManifest.xml").decode("utf-8"))
            res = os.path.join(WORK, "lib-res", aar)
            if not os.path.exists(stamp):
                z.extractall(os.path.join(WORK, "unpacked", aar), [n for n in z.namelist() if n.startswith("res/")])
                if os.path.isdir(os.path.join(WORK, "unpacked", aar, "res")):
                    rewrite(os.path.join(WORK, "unpacked", aar, "res"), res)
            if os.path.isdir(res):
                libraries.append((package, res))
    open(stamp, "w").close()

    app_res = os.path.join(WORK, "app-res")
    shutil.rmtree(app_res, ignore_errors=True)
    shutil.copytree(os.path.join(ROOT, "src/main/res"), app_res)
    ids = given_ids()
    with open(os.path.join(app_res, "values/public.xml"), "w", encoding="utf-8") as f:
        f.write("<resources>\n")
        for (kind, name), value in sorted(ids.items()):
            xml_name = name.replace("_", ".") if kind == "style" else name
            f.write(f'\t<public type="{kind}" name="{xml_name}" id="0x{value:08x}"/>\n')
        f.write("</resources>\n")

    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", MANIFEST, "-I", FRAMEWORK, "-I", addon(),
               "-S", app_res]
    for _, res in libraries:
        command += ["-S", res]
    packages = sorted({p for p, _ in libraries} - {"ua.belvozo.client"})
    command += ["--extra-packages", ":".join(packages), "-J", GEN, "-F", os.path.join(OUT, "resources.ap_")]
    result = subprocess.run(command, capture_output=True, text=True)
    if result.returncode != 0:
        sys.exit("aapt failed:\n" + result.stderr[-20000:])

    linked = {}
    own = os.path.join(GEN, "ua/belvozo/client/R.java")
    kind = None
    for line in open(own, encoding="utf-8"):
        m = re.match(r"\s*public static final class (\w+)", line)
        if m:
            kind = m.group(1)
        m = re.match(r"\s*public static final int (\w+)=(0x[0-9a-f]+);", line)
        if m:
            linked[(kind, m.group(1))] = int(m.group(2), 16)
    moved = [f"{k}.{n}: {v:#x} -> {linked.get((k, n), 0):#x}" for (k, n), v in ids.items() if linked.get((k, n)) != v]
    if moved:
        sys.exit("resource ids moved from the given R.java:\n" + "\n".join(moved[:50]))
    os.remove(own)

    config = os.path.join(OUT, "test-classes/com/android/tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write(f"android_resource_apk={os.path.join(OUT, 'resources.ap_')}\n"
                f"android_merged_manifest={MANIFEST}\n"
                "android_custom_package=ua.belvozo.client\n")


main()
