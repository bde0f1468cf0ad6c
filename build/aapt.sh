#!/bin/bash
# Unpacks the support-library AARs, compiles the app's and the libraries' resources with aapt into
# R.java and res.ap_, and writes the config that tells Robolectric where they are.
set -e
ROOT=$(cd "$(dirname "$0")/.." && pwd)
BUILD=${1:-$ROOT/target}
APP=$ROOT/src/main
EXPLODED=$BUILD/aar-exploded
GEN=$BUILD/generated-sources/r
mkdir -p "$EXPLODED" "$BUILD/classes" "$GEN" "$BUILD/test-classes/com/android/tools"
RES_ARGS=()
PACKAGES=()
for aar in "$BUILD"/aars/*.aar; do
  dir=$EXPLODED/$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$BUILD/classes"
    done
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES_ARGS+=(-S "$dir/res")
    PACKAGES+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay -J "$GEN" -M "$APP/AndroidManifest.xml" -S "$APP/res" \
  "${RES_ARGS[@]}" --extra-packages "$EXTRA" -A "$APP/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$BUILD/res.ap_"
cat > "$BUILD/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$APP/AndroidManifest.xml
android_resource_apk=$BUILD/res.ap_
android_custom_package=com.elnenex
PROPS
