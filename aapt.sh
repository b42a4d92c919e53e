#!/bin/sh
# Unpacks the AAR dependencies into the class folders and runs aapt over the app's, the stand-ins'
# and the AARs' resources: R classes go to target/generated-sources/r, resources to
# target/resources.ap_, and Robolectric's test_config.properties points at them.
set -e
cd "$(dirname "$0")"
base=$(pwd)
target="$base/target"
res_args=""
packages=""
for kind in aar test-aar; do
    [ -d "$target/$kind" ] || continue
    if [ "$kind" = aar ]; then classes="$target/classes"; else classes="$target/test-classes"; fi
    mkdir -p "$classes"
    for aar in "$target/$kind"/*.aar; do
        dir="${aar%.aar}"
        rm -rf "$dir" && mkdir -p "$dir"
        (cd "$dir" && { unzip -q -o "$aar" || jar xf "$aar"; })
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && (cd "$classes" && { unzip -q -o "$jar" -x 'META-INF/*' || jar xf "$jar"; })
        done
        [ "$kind" = aar ] || continue
        [ -d "$dir/res" ] && res_args="$res_args -S $dir/res"
        if [ -s "$dir/R.txt" ]; then
            pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
            packages="${packages:+$packages:}$pkg"
        fi
    done
done
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S stubs/res \
    $res_args -I /usr/share/android-framework-res/framework-res.apk \
    ${packages:+--extra-packages $packages} \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=tuba.tools
CONFIG
