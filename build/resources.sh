#!/usr/bin/env bash
# Unpacks the AndroidX AARs that Maven copied to target/aars (classes into target/classes, res for
# aapt), runs Debian's aapt to make R for the app and each library plus the resources apk, and
# tells Robolectric where the manifest and resources are.
set -euo pipefail
target=$1; framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
manifest=$base/src/main/AndroidManifest.xml
stamp=$target/resources.stamp
inputs=$( (ls -l "$target"/aars; find "$manifest" "$base/src/main/res" -type f -exec md5sum {} +) | md5sum)
if [ -f "$stamp" ] && [ "$(cat "$stamp")" = "$inputs" ] && [ -f "$target/resources.ap_" ]; then
  rm -rf "$target"/aars
  exit 0
fi
rm -rf "$target"/aar "$target"/generated-sources/r
mkdir -p "$target"/aar "$target"/classes "$target"/generated-sources/r "$target"/test-classes/com/android/tools
res_args=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aars/*.aar; do
  dir=$target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*' 2>/dev/null || true
  done
  if [ -d "$dir/res" ]; then
    # aapt 1 does not know the <id name="x"/> short form.
    find "$dir/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$manifest" "${res_args[@]}" -I "$framework" \
  --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_custom_package=com.seldatix.stash
PROPS
rm -rf "$target"/aars
echo "$inputs" > "$stamp"
