#!/usr/bin/env python3
"""Links the app's resources with Debian's aapt (v1, API 29 framework-res) into R.java files and
target/app.ap_, the package that Robolectric reads. The libraries' res folders (unpacked by the aars
module) are copied and rewritten first, for what aapt v1 can't read."""
import glob, os, re, shutil, subprocess

APP = os.path.dirname(os.path.abspath(__file__))
TOP = os.path.dirname(APP)
TARGET = os.path.join(APP, "target")
LIBS = os.path.join(TOP, "aars", "target", "aar-res")
OUT = os.path.join(TARGET, "libres")
GEN = os.path.join(TARGET, "generated-sources", "r")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
L_STAR = "0x01010647"


def above_29(folder):
    return any(int(q[1:]) > 29 for q in folder.split("-")[1:] if re.fullmatch(r"v\d+", q))


def drop_format(match):
    return re.sub(r'\s+format="[^"]*"', "", match.group(0))


def rewrite_values(text):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', "", text)
    text = re.sub(r'<attr (?=[^>]*name="android:)[^>]*/>', drop_format, text)
    text = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>',
                  r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
    text = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)

    def dedupe(styleable):
        seen, kept = set(), []
        for line in styleable.group(0).split("\n"):
            name = re.search(r'<attr [^>]*name="([^"]+)"[^>]*/>', line)
            if name and name.group(1) in seen:
                continue
            if name:
                seen.add(name.group(1))
            kept.append(line)
        return "\n".join(kept)
    return re.sub(r"<declare-styleable.*?</declare-styleable>", dedupe, text, flags=re.S)


def copy_library(name):
    src = os.path.join(LIBS, name, "res")
    dst = os.path.join(OUT, name)
    os.makedirs(dst)
    macros = {}
    for path in glob.glob(os.path.join(src, "values*", "*.xml")):
        with open(path, encoding="utf-8") as f:
            macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', f.read()))
    for folder in sorted(os.listdir(src)):
        if above_29(folder):
            continue
        os.makedirs(os.path.join(dst, folder))
        for file in os.listdir(os.path.join(src, folder)):
            path = os.path.join(src, folder, file)
            if not file.endswith(".xml"):
                shutil.copy(path, os.path.join(dst, folder, file))
                continue
            with open(path, encoding="utf-8") as f:
                text = f.read()
            for macro, value in macros.items():
                text = text.replace("@macro/" + macro + '"', value + '"').replace("@macro/" + macro + "<", value + "<")
            if folder.startswith("values"):
                text = rewrite_values(text)
            if folder.startswith("layout"):
                text = text.replace('"@id/', '"@+id/')
            text = re.sub(r'\s+android:lStar="[^"]*"', "", text)
            with open(os.path.join(dst, folder, file), "w", encoding="utf-8") as f:
                f.write(text)
    return dst


def package_of(name):
    with open(os.path.join(LIBS, name, "AndroidManifest.xml"), encoding="utf-8") as f:
        return re.search(r'package="([^"]+)"', f.read()).group(1)


def restore_l_star(path):
    """Puts android:lStar back into R.styleable.ColorStateListItem, sorted as aapt sorts."""
    with open(path, encoding="utf-8") as f:
        text = f.read()
    array = re.search(r"ColorStateListItem = \{([^}]*)\};", text)
    if not array:
        return
    by_index = {int(i): n for n, i in re.findall(r"public static int ColorStateListItem_(\w+)\s*=\s*(\d+);", text)}
    entries = sorted([(int(v, 16), by_index[i]) for i, v in enumerate(array.group(1).split(","))]
                     + [(int(L_STAR, 16), "android_lStar")])
    text = re.sub(r"\s*public static int ColorStateListItem_\w+\s*=\s*\d+;", "", text)
    fields = "".join("\n        public static int ColorStateListItem_%s = %d;" % (n, i) for i, (_, n) in enumerate(entries))
    ids = ", ".join("0x%08x" % v for v, _ in entries)
    text = text.replace(array.group(0), "ColorStateListItem = {%s};%s" % (ids, fields))
    with open(path, "w", encoding="utf-8") as f:
        f.write(text)


def main():
    shutil.rmtree(OUT, ignore_errors=True)
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
               "-M", os.path.join(TOP, "src", "main", "AndroidManifest.xml"), "-I", FRAMEWORK,
               "-S", os.path.join(TOP, "src", "main", "res")]
    extra = []
    for name in sorted(os.listdir(LIBS)):
        if os.path.isdir(os.path.join(LIBS, name, "res")):
            command += ["-S", copy_library(name)]
        r_txt = os.path.join(LIBS, name, "R.txt")
        if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
            extra.append(package_of(name))
    command += ["-A", os.path.join(TOP, "src", "main", "assets"), "--extra-packages", ":".join(sorted(set(extra))),
                "-J", GEN, "-F", os.path.join(TARGET, "app.ap_")]
    subprocess.run(command, check=True)
    for path in glob.glob(os.path.join(GEN, "**", "R.java"), recursive=True):
        restore_l_star(path)


if __name__ == "__main__":
    main()
