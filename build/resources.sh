#!/usr/bin/env bash
# Maven's generate-sources step: unpacks the AARs onto the class paths and compiles the resources
# with Debian's aapt into the apk Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target; X=$T/aar/x; mkdir -p $X $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=(); pkgs=()
for aar in $T/aar/*/*.aar; do
  d=$X/$(basename "$aar" .aar); out=$T/classes; [[ $aar == */test/* ]] && out=$T/test-classes
  [ -d "$d" ] || { unzip -qo "$aar" -d "$d"; for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done; }
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
# aapt v1 knows the resource syntax and attributes of API 29 only: rewrite the newer forms.
rm -rf $X/*/res/*-v3[1-9]
find $X/*/res -name '*.xml' | xargs perl -0pi -e '
  BEGIN { for (glob "'$X'/*/res/values/values.xml") { local $/; open F, $_; my $s = <F>; $m{$1} = $2 while $s =~ /<macro name="([^"]+)">([^<]*)</g } }
  s/\@macro\/([\w.]+)/$m{$1}/g;
  s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
  s/<attr format="[^"]*" name="(android:[^"]+)"/<attr name="$1"/g;
  s/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g;
  s/"\@id\//"\@+id\//g;
  s/<dimen name="([^"]+)">(\d+%)<\/dimen>/<item type="dimen" format="fraction" name="$1">$2<\/item>/g;'
perl -0pi -e 's/<macro name="[^"]+">[^<]*<\/macro>//g' $X/*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/generated-sources/r -F $T/app.apk
rm $T/generated-sources/r/br/com/valdano/app/R.java
# The stand-in portal's certificate for portal.example, and a hosts file that points it at this machine.
[ -f $T/portal.p12 ] || keytool -genkeypair -keystore $T/portal.p12 -storepass valdano -alias portal -keyalg RSA \
  -dname CN=portal.example -ext san=dns:portal.example -validity 3650 2> /dev/null
echo "127.0.0.1 portal.example localhost" > $T/hosts
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=br.com.valdano.app\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/app.apk" > $T/test-classes/com/android/tools/test_config.properties
