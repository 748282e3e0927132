#!/usr/bin/env bash
# Runs inside the Maven build (generate-sources): puts the classes of the AARs that Maven copied to
# target/aars on the class path (target/classes) and makes R.java and the resource package
# (target/resources.ap_) from src/main/res and the AARs' res/ with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r"
res=(-S src/main/res)
pkgs=()
for aar in "$T"/aars/*.aar; do
    d="$T/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$d" classes.jar AndroidManifest.xml 'res/*' 2>/dev/null || true
    (cd "$T/classes" && jar xf "../../$d/classes.jar")
    if [ -n "$(find "$d/res" -name '*.xml' -exec grep -l '<\(item\|string\|id\) ' {} + 2>/dev/null)" ]; then
        # aapt v1 reads an id only in the <item type="id"> form
        find "$d/res" -name '*.xml' -exec sed -i 's/<id name=\("[^"]*"\)\/>/<item type="id" name=\1\/>/' {} +
        res+=(-S "$d/res")
        pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay ${extra:+--extra-packages "$extra"} \
    -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
