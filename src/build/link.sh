#!/bin/bash
# Build step that pom.xml runs: puts the unpacked AARs' classes where javac and the tests find
# them, links the app's and the AARs' resources with aapt (which writes asia.jigong.jiying.R) and
# tells Robolectric where the linked resources are.
set -e
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
RES=()
PKGS=()
for a in $T/aar/*.aar; do
  d=${a%.aar}
  [ -d "$d" ] || unzip -qo "$a" -d "$d"
  # This aapt reads <id name="x"/> only in its older form, <item type="id" name="x"/>.
  [ -d "$d/res" ] && find "$d/res" -name '*.xml' -exec sed -i 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' {} +
  out=$T/classes
  case "$d" in *monitor*|*espresso*) out=$T/test-classes ;; esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # androidx.recyclerview.R is part of the sources as it was written; aapt leaves it alone.
  [ -d "$d/res" ] && [ -n "$p" ] && [ "$p" != androidx.recyclerview ] && PKGS+=("$p")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=asia.jigong.jiying
PROPS
