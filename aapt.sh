# Unpacks the support-library AARs (classes onto the class path, res/ compiled with the app's) and
# runs Debian's aapt: R for the app and each library package, and the resource apk Robolectric reads.
set -e
T=$(realpath -m "${1:-target}"); mkdir -p $T/classes $T/generated-sources/r $T/robo/com/android/tools
RES=""; PKGS=""
for a in $T/aars/*.aar; do mkdir -p ${a%.aar}; (cd ${a%.aar} && unzip -qo ../$(basename $a)); done
for d in $T/aars/*/; do
  [ -f $d/classes.jar ] && (cd $T/classes && unzip -qo $d/classes.jar)
  [ -d $d/res ] && [ -n "$(ls -A $d/res)" ] && RES="$RES -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1); [ -n "$p" ] && PKGS="$PKGS:$p"
done
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${PKGS#:}" -F $T/resources.ap_
cat > $T/robo/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=net.mivorio.dev278432.app444400
P
