#!/usr/bin/env bash
# Packages the app's resources with Debian's aapt (v1) into the APK that Robolectric loads, merged with the
# libraries' (the aars that maven-dependency-plugin copied to target/aars), writes the libraries' R classes,
# and unpacks the aars' classes into target/classes so that they are on the compile and test classpath.
# The app's own R is the committed R.java: public.xml pins its ids, and aapt's copy is dropped.
set -eu
out=target
rm -rf $out/aar $out/generated-sources/r
mkdir -p $out/aar $out/classes $out/generated-sources/r $out/test-classes/com/android/tools
res=() packages=()
for aar in $out/aars/*.aar; do
  dir=$out/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $out/classes; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 wants <item type="id" name="x"/> where newer libraries write <id name="x"/>
    sed -i 's/<id name=/<item type="id" name=/' "$dir"/res/values/*.xml 2>/dev/null || true
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $out/generated-sources/r -F $out/resources.ap_
rm $out/generated-sources/r/com/ralrefen/minecraftaddon/R.java
cat > $out/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_resource_apk=$PWD/$out/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$out/assets
android_custom_package=com.ralrefen.minecraftaddon
PROPERTIES
