#!/usr/bin/env bash
# Build step run by Maven (generate-sources): installs aapt and the framework res from Debian and
# Capacitor from npm when missing, unpacks the AndroidX AARs that Maven copied to target/aar, and
# links the app's res with theirs into R.java files and a resource apk for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  SUDO=""; [ "$(id -u)" = 0 ] || SUDO=sudo
  $SUDO apt-get update -qq && $SUDO apt-get install -y -qq aapt android-framework-res >/dev/null
fi
[ -d node_modules/@capacitor/android ] || npm install --no-audit --no-fund --silent
CAP=node_modules/@capacitor/android/capacitor/src/main
T=target
rm -rf "$T/aar-res" "$T/merged-assets" "$T/generated-sources/r"
mkdir -p "$T/aar-res" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/merged-assets"
RES_ARGS=(-S src/main/res -S "$CAP/res")
PKGS=com.getcapacitor.android
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dest="$T/aar-res/$name"
  mkdir -p "$dest"
  unzip -qo "$aar" 'classes.jar' 'res/*' AndroidManifest.xml -d "$dest" 2>/dev/null || true
  # Each library's code reads its own R; coordinatorlayout's R is the project's own.
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dest/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ "$pkg" != androidx.coordinatorlayout ] && PKGS="$PKGS:$pkg"
  # androidx.test's monitor is only needed by the tests.
  if [ -f "$dest/classes.jar" ]; then
    case "$name" in monitor-*) out="$T/test-classes" ;; *) out="$T/classes" ;; esac
    (cd "$out" && unzip -qo "../../$dest/classes.jar" -x 'META-INF/*')
  fi
  if [ -d "$dest/res" ]; then
    # The framework res this aapt links against is API 29; android:lStar is API 31.
    # It also reads ids only in the <item type="id"> form.
    [ -f "$dest/res/values/values.xml" ] && sed -i -e '/<attr name="android:lStar"\/>/d' \
      -e 's/<id name="\([^"]*\)"\/>/<item name="\1" type="id"\/>/g' "$dest/res/values/values.xml"
    RES_ARGS+=(-S "$dest/res")
  fi
done
cp -r src/main/assets/. "$T/merged-assets/"
cp "$CAP/assets/native-bridge.js" "$T/merged-assets/"
# Robolectric reads the assets from the resource apk.
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${RES_ARGS[@]}" -A "$T/merged-assets" -I "$FRAMEWORK" \
  --extra-packages "$PKGS" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
