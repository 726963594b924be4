#!/usr/bin/env bash
# Maven's generate-sources step: unpacks the AndroidX AARs that Maven fetched (their classes go to
# target/classes, or target/test-classes for test-only ones) and links their resources with the
# app's own through Debian's aapt, which writes the R classes and the resource table that
# Robolectric loads (named in test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/aar"

sources=(-S src/main/res)
packages=co.dalnorex.terra
for aar in "$t"/aars-test/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$t/aar/$name"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    if [ -f "$t/aars/$name.aar" ]; then classes="$t/classes"; else classes="$t/test-classes"; fi
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
    [ -f "$t/aars/$name.aar" ] || continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt 1 reads neither aapt2's <id name=".."/> form nor API 31's lStar attribute
        find "$dir/res" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"( /|/)>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
        sources+=(-S "$dir/res")
        package=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        packages="$packages:$package"
    fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${sources[@]}" \
    -I "$framework" -J "$t/generated-sources/r" --extra-packages "$packages" -F "$t/onvy.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$PWD/$t/onvy.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=health.onvy
PROPERTIES
