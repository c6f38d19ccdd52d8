#!/bin/bash
# Compiles the app's resources and those of its AARs with aapt: R classes (for the app, for com.lanrelia.geoobjectmap
# and for each AAR's package) and the resource APK Robolectric loads (with the assets: Robolectric reads them from it).
set -e
t=target; mkdir -p $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
res=(); pkgs=(com.lanrelia.geoobjectmap)
for a in $t/aar/*.aar; do
  d=${a%.aar}
  if [ ! -d $d ]; then
    unzip -qo $a -d $d
    # Debian's aapt reads <item type="id"/>, not the newer <id/>.
    grep -rl '<id ' $d/res 2>/dev/null | xargs -r sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g'
  fi
  if [ -f $d/classes.jar ]; then (cd $t/classes && unzip -qo ../../$d/classes.jar); fi
  if [ -d $d/res ]; then res+=(-S $d/res); fi
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
done
for a in $t/aar-test/*.aar; do unzip -p $a classes.jar > $t/aar-test/classes.jar; (cd $t/test-classes && unzip -qo ../aar-test/classes.jar); done
aapt package -f -m --auto-add-overlay $([ -d src/main/assets ] && echo -A src/main/assets) --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_merged_assets=$PWD/src/main/assets
P
