#!/usr/bin/env bash
# Unpacks the support library's AARs (copied by maven-dependency-plugin into <build>/aar), puts their classes
# into <build>/classes, and runs aapt once over the app's resources and theirs: R.java for every package and
# <build>/resources.ap_ for Robolectric.
set -euo pipefail
out=${1:-target}
aars="$out/aar"
unpacked="$out/aar-unpacked"
gen="$out/generated-sources/r"
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$unpacked" "$gen"
mkdir -p "$unpacked" "$gen" "$out/classes"
res_args=()
packages=()
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$unpacked/$name"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$out/classes" -x 'META-INF/*'
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
assets=()
if [ -d src/main/assets ]; then
    assets=(-A src/main/assets)
fi
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
    -I "$framework" --auto-add-overlay ${extra:+--extra-packages "$extra"} -F "$out/resources.ap_"
