#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aar, puts their classes into
# target/classes, and compiles Capacitor's, the AARs' and the app's res with Debian's aapt into the resource apk
# that Robolectric reads, with the libraries' R classes in target/generated-sources/r.
set -e
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
rm -rf lib generated-sources/r assets && mkdir -p lib generated-sources/r assets classes test-classes/com/android/tools
cp -r ../src/main/assets/. $cap/assets/. assets/
args=(-S ../src/main/res -S $cap/res)
packages=com.getcapacitor.android
for aar in aar/*.aar; do
  dir=lib/$(basename $aar .aar)
  unzip -qo $aar -d $dir
  [ -f $dir/classes.jar ] && unzip -qo $dir/classes.jar -d classes
  [ -d $dir/res ] || continue
  # Debian's aapt reads no <id name> tag, and its framework res lacks android:lStar
  sed -i -e 's/<id name=/<item type="id" name=/g' -e '/"android:lStar"/d' $dir/res/values/values.xml 2>/dev/null || true
  args+=(-S $dir/res)
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)
done
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml "${args[@]}" -A assets \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r --extra-packages $packages -F resources.ap_
# the app's own R is the committed one
rm -rf generated-sources/r/vip
cat > test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/../src/main/AndroidManifest.xml
android_merged_assets=$PWD/assets
android_resource_apk=$PWD/resources.ap_
android_custom_package=vip.baomawang.renqi
PROPS
