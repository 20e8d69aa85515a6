#!/usr/bin/env bash
# Build step run by Maven in generate-sources: puts the classes of the AARs that Maven copied to
# target/aar on the class path, has Debian's aapt make R for the app, Capacitor and each library
# from their resources, and lays out the resource package and assets that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$out/aar-unpacked" "$out/generated-sources/r" "$out/assets"
mkdir -p "$out/classes" "$out/aar-unpacked" "$out/generated-sources/r" "$out/assets"
res=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$out"/aar/*.aar; do
  dir="$out/aar-unpacked/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qqo "$jar" -d "$out/classes" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # framework-res.apk is API 29 and has no android:lStar, which androidx.core declares.
    { grep -rl 'android:lStar' "$dir/res" || true; } | xargs -r sed -i '/android:lStar/d'
    # Debian's aapt reads ids only in their <item type="id"> form.
    { grep -rl '<id ' "$dir/res" || true; } | xargs -r sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g'
    res+=(-S "$dir/res")
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  fi
done
cp -r src/main/assets/. "$out/assets/"
cp "$capacitor/assets/native-bridge.js" "$out/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A "$out/assets" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"
