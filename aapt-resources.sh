#!/usr/bin/env bash
# Called by the build (exec-maven-plugin) with the target folder and the R source folder.
# Unpacks the AARs that maven-dependency-plugin copied to target/aars: their classes go to
# target/classes; their res, mended where Debian's aapt v1 rejects it, goes to aapt with the app's.
# aapt writes R for the app and for each library package, and the binary resources (app.ap_) that
# Robolectric reads.
set -euo pipefail
target=$1
rdir=$2
mkdir -p "$target/classes" "$rdir"
res=()
packages=()
for aar in "$target"/aars/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        rm -rf "$dir"/res/*-v3[0-9]
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i \
            -e 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' \
            -e 's|\(<attr name="android:[^"]*"\) format="[^"]*"|\1|g' \
            -e 's|<attr format="[^"]*" \(name="android:[^"]*"\)|<attr \1|g' \
            -e 's|<dimen name="\([^"]*\)">\([0-9.]*%\)</dimen>|<item type="dimen" format="fraction" name="\1">\2</item>|g' {} + 2>/dev/null || true
        find "$dir/res" -path '*/layout*/*.xml' -exec sed -i 's|"@id/|"@+id/|g' {} + 2>/dev/null || true
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes"; fi
    done
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$rdir" -F "$target/app.ap_"
