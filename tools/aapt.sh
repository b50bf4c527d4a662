#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): androidx comes only as AARs, so unpack
# their classes onto the class paths (test-only AARs onto the test one), then let Debian's aapt
# make R for the app and for each AAR from their resources, and tell Robolectric where they are.
set -euo pipefail
t=target
mkdir -p $t/aar/x/main $t/aar/x/test $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
unpack() {
  for a in $t/aar/$1/*.aar; do
    [ -f "$a" ] || continue
    d=$t/aar/x/$1/$(basename "$a" .aar)
    rm -rf "$d"; unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d $t/$2; fi
    done
  done
}
unpack main classes
unpack test test-classes
res=(); pkgs=()
for d in $t/aar/x/main/*; do
  [ -d "$d/res" ] || continue
  # aapt v1 does not know aapt2's <id name="x"/>.
  (grep -rlE '<id name=' "$d/res" || true) | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g'
  res+=(-S "$d/res")
  pkgs+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/generated-sources/r -F $t/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=me.telnoro.telnoro\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
