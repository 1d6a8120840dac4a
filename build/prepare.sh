#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the classes of the AAR dependencies on the class
# path, links the app's manifest, resources and assets with those of the AARs with Debian's aapt,
# generates their R classes and writes the config Robolectric reads in its binary resource mode.
set -euo pipefail
out=$(realpath -m "${1:-target}")
top=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
aars="$out/aars"; work="$out/aar-unpacked"; gen="$out/generated-sources/r"; conf="$out/android-config"
mkdir -p "$out/classes" "$work" "$gen" "$conf/com/android/tools"

stamp="$work/.done"
resdirs=(); pkgs=()
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar); dir="$work/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"; (cd "$dir" && unzip -qo "$aar" classes.jar AndroidManifest.xml 'res/*' R.txt 2>/dev/null || true)
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out/classes" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 2>/dev/null || true
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    # Only the libraries whose views look up their own resources at run time are linked (aapt can't
    # compile some others against the framework it has, e.g. android:lStar); the R class of every
    # other one is written from its R.txt below.
    if [ -d "$dir/res" ] && [[ "$name" =~ ^androidx\.(media3\.media3-ui|recyclerview\.recyclerview)- ]]; then
        resdirs+=("$dir/res"); [ -n "$pkg" ] && pkgs+=("$pkg")
    elif [ -f "$dir/R.txt" ] && [ -s "$dir/R.txt" ] && [ -n "$pkg" ]; then
        echo "$pkg $dir/R.txt" >> "$work/rtxt.list.new"
    fi
done

args=(package -f -m --auto-add-overlay --non-constant-id -I "$framework" -M "$top/src/main/AndroidManifest.xml"
      -J "$gen" -F "$out/resources.ap_" --output-text-symbols "$out")
[ -d "$top/src/main/res" ] && args+=(-S "$top/src/main/res")
for r in "${resdirs[@]}"; do args+=(-S "$r"); done
[ -d "$top/src/main/assets" ] && args+=(-A "$top/src/main/assets")
[ ${#pkgs[@]} -gt 0 ] && args+=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")")
aapt "${args[@]}"

# R classes of the AARs left out of the link: every symbol of their R.txt, as a plain field.
if [ -f "$work/rtxt.list.new" ]; then
    n=0
    sort -u "$work/rtxt.list.new" | while read -r pkg rtxt; do
        n=$((n + 1))
        [ -f "$gen/${pkg//.//}/R.java" ] && continue
        mkdir -p "$gen/${pkg//.//}"
        python3 - "$pkg" "$rtxt" "$gen/${pkg//.//}/R.java" "$n" <<'PY'
import sys, collections
pkg, rtxt, dest, n = sys.argv[1:]
kinds = collections.OrderedDict()
# Library R.txt files carry 0 for every id; each gets its own value in a range aapt leaves free, as
# View.setTag needs application-specific keys.
base = 0x7f400000 + int(n) * 0x1000
for line in open(rtxt):
    parts = line.split(None, 3)
    if len(parts) < 4: continue
    typ, kind, name, value = parts
    kinds.setdefault(kind, []).append((typ, name, value.strip()))
with open(dest, "w") as f:
    f.write(f"package {pkg};\n\npublic final class R {{\n")
    for kind, rows in kinds.items():
        f.write(f"  public static final class {kind} {{\n")
        for typ, name, value in rows:
            jt = "int[]" if typ == "int[]" else "int"
            if jt == "int" and value == "0x0":
                value = hex(base); base += 1
            f.write(f"    public static {jt} {name} = {value};\n")
        f.write("  }\n")
    f.write("}\n")
PY
    done
    rm -f "$work/rtxt.list.new"
fi

cat > "$conf/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_resources=$top/src/main/res
android_merged_assets=$top/src/main/assets
android_resource_apk=$out/resources.ap_
android_custom_package=com.brivovex.tv
PROPS
