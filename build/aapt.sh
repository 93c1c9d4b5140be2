#!/usr/bin/env bash
# Build step run by Maven (pom.xml): unpacks each AAR in $1 into $1/<name>/ and their classes.jar
# into one class folder $1/classes, then runs Debian's aapt: R.java for the app, each AAR's package
# and com.wooplr.spotlight into $1/r, and the resource apk $1/resources.ap_, which Robolectric finds
# through com/android/tools/test_config.properties in the test class folder $2.
set -euo pipefail
dir=$1; tests=$2; base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$dir/classes" "$dir/r" "$tests/com/android/tools"
res=(); packages=com.wooplr.spotlight
for aar in "$dir"/*.aar; do
  out=${aar%.aar}
  rm -rf "$out"; unzip -q -o "$aar" -d "$out"
  if [ -f "$out/classes.jar" ]; then unzip -qq -o "$out/classes.jar" -d "$dir/classes" -x 'META-INF/*' || [ $? -eq 11 ]; fi
  if [ -d "$out/res" ]; then
    res+=(-S "$out/res")
    packages+=:$(grep -o 'package="[^"]*"' "$out/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  fi
done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  --extra-packages "$packages" -J "$dir/r" -F "$dir/resources.ap_"
cat > "$tests/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$dir/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.lambda_apps.fb_vid_dlder
PROPERTIES
