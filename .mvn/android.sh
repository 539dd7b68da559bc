#!/usr/bin/env bash
# Build step run by the pom (generate-sources): puts the androidx AARs that maven-dependency-plugin
# copied to target/aar/{main,test} to work, and compiles the resources with aapt.
# - each AAR's classes.jar and libs/*.jar are unpacked into target/classes (test-only AARs: target/test-classes);
# - aapt builds target/resources.ap_ from src/main/res and the AARs' res, with R.java for every library
#   package (target/generated-sources/aapt); the app's own R stays the committed one, whose ids are checked;
# - Robolectric is pointed at resources.ap_ and its manifest (com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
# Nothing to do when resources.ap_ is newer than its inputs and the unpacked classes are still there.
if [ -f $T/resources.ap_ ] && [ -d $T/classes/androidx ] && [ -f $T/test-classes/com/android/tools/test_config.properties ] &&
  [ -z "$(find pom.xml .mvn src/main/AndroidManifest.xml src/main/res -newer $T/resources.ap_ | head -1)" ]; then
  exit 0
fi
rm -rf $T/aar/x $T/generated-sources/aapt $T/aapt
mkdir -p $T/aar/x $T/aapt/gen $T/aapt/app $T/generated-sources/aapt $T/classes $T/test-classes/com/android/tools
res=() pkgs=()
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in $T/aar/$scope/*.aar; do
    name=$(basename "$aar" .aar)
    [ $scope = test ] && [ -f $T/aar/main/$name.aar ] && continue
    d=$T/aar/x/$name
    unzip -qo "$aar" -d $d
    for jar in $d/classes.jar $d/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d $out; fi
    done
    if [ -s $d/R.txt ]; then
      pkgs+=("$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | head -1 | cut -d'"' -f2)")
    fi
    if [ -d $d/res ]; then
      res+=(-S $d/res)
      # aapt v1 knows neither <id name=".."/> nor android:lStar (API 31).
      find $d/res -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"[^/>]*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"/d' {} +
    fi
  done
done
# createComposeRule() needs androidx.activity.ComponentActivity declared (what ui-test-manifest adds);
# aapt reads one manifest, so the test run gets the app's manifest plus that activity.
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="false" />\n    </application>#' \
  src/main/AndroidManifest.xml > $T/aapt/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $T/aapt/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/aapt/gen \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" -F $T/resources.ap_
# The libraries' R classes are compiled; the app's R.java from aapt only has to agree with the committed one.
mv $T/aapt/gen/com/tortadex/analytics/R.java $T/aapt/app/R.java
cp -r $T/aapt/gen/. $T/generated-sources/aapt/
ids() { awk '/ class /{for (i = 1; i < NF; i++) if ($i == "class") c = $(i + 1)}
  /0x7f/{gsub(/[ ;=]+/, " "); print c, $(NF - 1), $NF}' "$1" | sort; }
wrong=$(comm -23 <(ids src/main/java/com/tortadex/analytics/R.java) <(ids $T/aapt/app/R.java))
if [ -n "$wrong" ]; then echo "aapt gave other ids than R.java for: $wrong" >&2; exit 1; fi
# Without the manifest Robolectric gives the app targetSdkVersion 24 whatever uses-sdk says.
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$T/resources.ap_" "$PWD/$T/aapt/AndroidManifest.xml" \
  > $T/test-classes/com/android/tools/test_config.properties
