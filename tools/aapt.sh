#!/usr/bin/env bash
# Build step (generate-sources): puts the support library's AAR classes on the class paths,
# makes R for the program's packages and the support packages, the resource apk,
# and the Robolectric test config that points at them.
set -euo pipefail
FRAMEWORK_RES=${1:-/usr/share/android-framework-res/framework-res.apk}
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/assets
RES=(-S src/main/res)
PKGS=com.quatanix:com.widget
for a in $T/aar/*.aar; do
  name=$(basename "$a" .aar); d=$T/aar/$name
  [ -d "$d" ] || unzip -qo "$a" -d "$d"
  dest=$T/classes
  case $name in androidx.test.*) dest=$T/test-classes;; esac   # Robolectric's, for the tests only
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$dest" -x 'META-INF/*' >/dev/null || [ $? = 11 ]
  if [ -d "$d/res" ] && [ "$dest" = $T/classes ]; then
    RES+=(-S "$d/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    PKGS=$PKGS:$pkg
  fi
done
[ -d src/main/assets ] && ASSETS=src/main/assets || ASSETS=$T/assets
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${RES[@]}" -A $ASSETS \
  -I "$FRAMEWORK_RES" --extra-packages "$PKGS" \
  -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$ASSETS
android_custom_package=com.bravatro.weibo
PROPS
