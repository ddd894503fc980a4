#!/usr/bin/env python3
"""Builds the resource apk with Debian's aapt, as the Maven build's generate-sources step.

The app's res/ is compiled with the res/ of the libraries that read their own R classes at run
time; every resource that the project's R.java files name keeps the number they give it
(a generated public.xml pins it), and the libraries' R classes are written to target/generated-r.
Usage: aapt.py TARGET_DIR (run from the project's root).
"""
import glob, os, re, shutil, struct, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

target = sys.argv[1]
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
R_FILES = ["src/main/java/com/lanvalio/bic/panelist/R.java", "src/main/java/com/lanvalio/ble/core/R.java",
           "src/main/java/com/lanvalio/appkit/core/R.java",
           "src/main/java/com/lanvalio/appkit/R.java",
           "src/main/java/androidx/recyclerview/R.java"]
# every library's res is compiled with the app's, as they read their own R classes at run time;
# the test libraries' are left out
TEST_LIBS = ["monitor-", "espresso-"]
OWN_R = {"com.lanvalio.bic.panelist", "androidx.recyclerview"}
# aapt 1 requires attr to be the package's first type (0x7f01), where R.java has anim; both are
# built swapped, then every type id and reference in the apk is swapped back.
SWAP = {1: 3, 3: 1}


def swapped(value):
    kind = (value >> 16) & 0xFF
    if value >> 24 == 0x7F and kind in SWAP:
        return (value & 0xFF00FFFF) | (SWAP[kind] << 16)
    return value


def swap_word(buf, at):
    struct.pack_into("<I", buf, at, swapped(struct.unpack_from("<I", buf, at)[0]))


def swap_value(buf, at):
    """A Res_value at `at`: references and attribute references are swapped."""
    if buf[at + 3] in (0x01, 0x02, 0x07, 0x08):
        swap_word(buf, at + 4)


def chunks(buf, start, end):
    while start < end:
        kind, header, size = struct.unpack_from("<HHI", buf, start)
        yield kind, header, start
        start += size


def swap_table(buf):
    _, header, _ = struct.unpack_from("<HHI", buf, 0)
    for kind, _, pkg in chunks(buf, header, len(buf)):
        if kind != 0x0200:
            continue
        pkg_header, pkg_size = struct.unpack_from("<HI", buf, pkg + 2)
        type_strings = pkg + struct.unpack_from("<I", buf, pkg + 268)[0]
        offsets = type_strings + struct.unpack_from("<H", buf, type_strings + 2)[0]
        first, third = struct.unpack_from("<I", buf, offsets)[0], struct.unpack_from("<I", buf, offsets + 8)[0]
        struct.pack_into("<I", buf, offsets, third)
        struct.pack_into("<I", buf, offsets + 8, first)
        for kind, header, at in chunks(buf, pkg + pkg_header, pkg + pkg_size):
            if kind in (0x0201, 0x0202):
                buf[at + 8] = SWAP.get(buf[at + 8], buf[at + 8])
            if kind != 0x0201:
                continue
            count, entries = struct.unpack_from("<II", buf, at + 12)
            for i in range(count):
                offset = struct.unpack_from("<I", buf, at + header + 4 * i)[0]
                if offset == 0xFFFFFFFF:
                    continue
                entry = at + entries + offset
                size, flags = struct.unpack_from("<HH", buf, entry)
                if not flags & 0x0001:
                    swap_value(buf, entry + size)
                    continue
                swap_word(buf, entry + 8)
                for m in range(struct.unpack_from("<I", buf, entry + 12)[0]):
                    swap_word(buf, entry + size + 12 * m)
                    swap_value(buf, entry + size + 12 * m + 4)


def swap_xml(buf):
    _, header, _ = struct.unpack_from("<HHI", buf, 0)
    for kind, header, at in chunks(buf, header, len(buf)):
        size = struct.unpack_from("<I", buf, at + 4)[0]
        if kind == 0x0180:
            for word in range(at + header, at + size, 4):
                swap_word(buf, word)
        elif kind == 0x0102:
            ext = at + header
            start, attr_size, count = struct.unpack_from("<HHH", buf, ext + 8)
            for i in range(count):
                swap_value(buf, ext + start + attr_size * i + 12)
        elif kind == 0x0104:
            swap_value(buf, at + header + 4)


def swap_apk(path):
    with zipfile.ZipFile(path) as z:
        items = [(info, z.read(info)) for info in z.infolist()]
    with zipfile.ZipFile(path, "w") as z:
        for info, data in items:
            if info.filename == "resources.arsc":
                data = bytearray(data)
                swap_table(data)
            elif info.filename.endswith(".xml") and data[:2] == b"\x03\x00":
                data = bytearray(data)
                swap_xml(data)
            z.writestr(info, bytes(data))


def pinned_ids():
    ids = {}
    for path in R_FILES:
        kind = None
        for line in open(path):
            c = re.search(r"class (\w+)", line)
            if c and c.group(1) != "R":
                kind = c.group(1)
                continue
            a = re.search(r"(\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);", line)
            if a and kind and kind != "styleable" and int(a.group(2), 0) >= 0x7F000000:
                ids[(kind, a.group(1))] = int(a.group(2), 0)
    return ids


def defined(res_dirs):
    found = {}
    for res in res_dirs:
        for path in glob.glob(os.path.join(res, "*", "*")):
            folder = os.path.basename(os.path.dirname(path)).split("-")[0]
            name = os.path.basename(path).split(".")[0]
            if folder != "values":
                found[(folder, name)] = name
            if not path.endswith(".xml"):
                continue
            text = open(path, encoding="utf-8").read()
            found.update((("id", i), i) for i in re.findall(r"@\+id/(\w+)", text))
            if folder != "values":
                continue
            for el in ET.parse(path).getroot().iter():
                name = el.get("name")
                if not name or el.tag in ("enum", "flag", "public"):
                    continue
                kind = el.get("type") if el.tag == "item" and el.get("type") else el.tag
                kind = {"string-array": "array", "integer-array": "array", "declare-styleable": None}.get(kind, kind)
                if kind and not name.startswith("android:"):
                    found[(kind, name.replace(".", "_"))] = name
    return found


def main():
    libs, packages = [], []
    for aar in sorted(glob.glob(os.path.join(target, "aars", "*.aar"))):
        base = os.path.basename(aar)
        if any(base.startswith(p) for p in TEST_LIBS):
            continue
        out = os.path.join(target, "aar-res", base[:-4])
        with zipfile.ZipFile(aar) as z:
            package = ET.fromstring(z.read("AndroidManifest.xml")).get("package")
            if not os.path.isdir(out):
                z.extractall(out, [n for n in z.namelist() if n.startswith("res/")])
                for values in glob.glob(os.path.join(out, "res", "values*", "*.xml")):
                    # aapt 2's <id> element, as aapt 1 writes it
                    text = open(values, encoding="utf-8").read()
                    open(values, "w", encoding="utf-8").write(re.sub(r"<id ", '<item type="id" ', text))
        if os.path.isdir(os.path.join(out, "res")):
            libs.append(os.path.join(out, "res"))
            if package not in OWN_R:
                packages.append(package)

    res_dirs = ["src/main/res"] + libs
    have = defined(res_dirs)
    pin = os.path.join(target, "pin-res", "values")
    os.makedirs(pin, exist_ok=True)
    with open(os.path.join(pin, "public.xml"), "w") as f:
        f.write("<resources>\n")
        for (kind, name), value in sorted(pinned_ids().items(), key=lambda e: e[1]):
            if kind == "id":
                f.write(f'  <item type="id" name="{name}"/>\n')
            if kind == "id" or (kind, name) in have:
                f.write(f'  <public type="{kind}" name="{have.get((kind, name), name)}" id="0x{swapped(value):08x}"/>\n')
        f.write("</resources>\n")

    gen = os.path.join(target, "generated-r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", "src/main/AndroidManifest.xml", "-I", FRAMEWORK,
           "-S", os.path.join(target, "pin-res")]
    for res in res_dirs:
        if os.path.isdir(res):
            cmd += ["-S", res]
    if os.path.isdir("src/main/assets"):
        cmd += ["-A", "src/main/assets"]
    # ble.upuzz reads its strings through an R class of its own, generated like the libraries' ones
    packages.append("com.lanvalio.ble.upuzz")
    cmd += ["-J", gen, "-F", os.path.join(target, "resources.ap_"), "--extra-packages", ":".join(packages)]
    subprocess.run(cmd, check=True)
    swap_apk(os.path.join(target, "resources.ap_"))
    for java in glob.glob(os.path.join(gen, "**", "R.java"), recursive=True):
        text = open(java).read()
        open(java, "w").write(re.sub(r"0x7f0([13])([0-9a-f]{4})", lambda m: f"0x7f0{SWAP[int(m.group(1))]}{m.group(2)}", text))
    for own in OWN_R:
        os.remove(os.path.join(gen, *own.split("."), "R.java")) if os.path.exists(
            os.path.join(gen, *own.split("."), "R.java")) else None


main()
