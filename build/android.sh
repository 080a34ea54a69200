#!/bin/bash
# Unpacks the support libraries' AARs onto the class path and makes R and the resource APK
# with Debian's aapt. Run by Maven in generate-sources; $1 is the target folder.
set -e
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
gen="$target/generated-sources/r"
work="$target/aars/unpacked"
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes"
res_args=()
packages=()
for kind in main test; do
    out="$target/classes"
    [ "$kind" = test ] && out="$target/test-classes"
    for aar in "$target/aars/$kind"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$work/$(basename "$aar" .aar)"
        mkdir -p "$dir"
        (cd "$dir" && unzip -qo "$aar")
        [ -f "$dir/classes.jar" ] && (cd "$out" && unzip -qo "$dir/classes.jar" -x 'META-INF/*' || [ $? = 11 ])
        if [ "$kind" = main ]; then
            [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
            if [ -s "$dir/R.txt" ]; then
                packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
            fi
        fi
    done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -A "$base/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" -F "$target/resources.apk" \
    ${extra:+--extra-packages "$extra"}
