#!/usr/bin/env bash
# Android build steps that Maven has no plugin for: unpacks the AARs that maven-dependency-plugin
# copied, puts their classes on the classpath, and runs Debian's aapt to make R and the resource
# package (.ap_) that Robolectric loads through com/android/tools/test_config.properties.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
manifest="$target/AndroidManifest.xml"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_args=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aar/*.aar; do
    name="$(basename "$aar" .aar)"
    dir="$target/aars/$name"
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        # androidx.test's monitor is Robolectric's, so it goes on the test classpath only
        classes="$target/classes"
        case "$name" in monitor-*) classes="$target/test-classes" ;; esac
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
        done
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    package="$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
    [ -n "$package" ] && packages+=("$package")
done

# The example host's manifest part (its application class and launcher activity) is merged into
# the SDK's, as a host app's build would do.
python3 - "$base/src/main/AndroidManifest.xml" "$base/example/AndroidManifest.xml" "$manifest" <<'PY'
import re, sys
sdk, host = open(sys.argv[1]).read(), open(sys.argv[2]).read()
attributes = re.search(r'<application([^>]*)>', host).group(1)
body = re.search(r'<application[^>]*>(.*)</application>', host, re.S).group(1)
sdk = sdk.replace('<application', '<application' + attributes, 1).replace('</application>', body + '</application>')
open(sys.argv[3], 'w').write(sdk)
PY

aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$manifest" "${res_args[@]}" -A "$base/src/main/assets" -A "$base/example/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$manifest
android_custom_package=ly.warp.sdk
PROPS
