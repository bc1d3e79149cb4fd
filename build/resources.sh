#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to TARGET/aars, puts their classes in TARGET/aar-classes, and
# compiles the app's resources with Capacitor's and every AAR's into TARGET/resources.ap_ with
# Debian's aapt, writing the library R classes to TARGET/generated-sources/r and the Robolectric
# test config to TARGET/robolectric-config.
set -euo pipefail
target=$1
capacitor=$2
root=$(cd "$(dirname "$0")/.." && pwd)
unpacked=$target/aar
classes=$target/aar-classes
generated=$target/generated-sources/r
assets=$target/assets
config=$target/robolectric-config/com/android/tools
rm -rf "$unpacked" "$classes" "$generated" "$assets" "$config"
mkdir -p "$unpacked" "$classes" "$generated" "$assets" "$config"

resources=(-S "$root/src/main/res" -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$target"/aars/*.aar; do
  dir=$unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes" -x 'META-INF/*'; fi
  done
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    # aapt1 knows API 29: it takes no <id name=…/>, no android:lStar and no -v30 and later folders.
    rm -rf "$dir"/res/*-v3[0-9]
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name=#<item type="id" name=#g' \
      -e 's#<attr name="android:lStar"[^>]*/>#<attr name="android_lStar" format="float"/>#g' {} +
    resources+=(-S "$dir/res")
    packages+=:$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
done

cp -r "$root/src/main/assets/." "$assets/"
cp "$capacitor/assets/native-bridge.js" "$assets/"
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${resources[@]}" -A "$assets" \
  --extra-packages "$packages" -J "$generated" -F "$target/resources.ap_"
# The committed R.java stays the app's R.
rm "$generated/org/selrera/anime/R.java"

cat > "$config/test_config.properties" <<PROPERTIES
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=org.selrera.anime
PROPERTIES
