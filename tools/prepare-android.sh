#!/bin/bash
# Unpacks the Android libraries that pom.xml copied to target/aar, makes R and the resource apk
# with Debian's aapt, and writes Robolectric's test config. Run by Maven in generate-sources.
set -e
cd "$(dirname "$0")/.."
T=$PWD/target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/res $T/gen
if [ ! -f $T/aar/unpacked ]; then
  for kind in main test; do
    out=$T/classes; [ $kind = test ] && out=$T/test-classes
    for f in $T/aar/$kind/*; do
      d=$T/res/$(basename $f); rm -rf $d; mkdir -p $d
      case $f in
        *.jar) cp $f $d/classes.jar ;;
        *.aar) unzip -qo $f -d $d ;;
      esac
      for j in $d/classes.jar $d/libs/*.jar; do
        [ -f $j ] && unzip -qo $j -d $out -x META-INF/MANIFEST.MF module-info.class 'META-INF/versions/*'
      done
    done
  done
  # This aapt knows Android 10's attributes and the old way to declare ids.
  find $T/res -path '*/res/*' -name '*.xml' -exec sed -i -e '/<attr name="android:lStar"\/>/d' \
    -e 's/ android:lStar="[^"]*"//' -e 's/<id name="\([^"]*\)"\/>/<item name="\1" type="id"\/>/g' {} +
  touch $T/aar/unpacked
fi
pkgs=$(cat $T/res/*/AndroidManifest.xml 2>/dev/null | grep -o 'package="[^"]*"' | cut -d'"' -f2 | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res \
  $(for r in $T/res/*/res; do echo -S $r; done) -J $T/gen -F $T/resources.ap_ --extra-packages $pkgs
# androidx.core reads the index of android:lStar, which the attribute dropped above had.
sed -i 's/^\(\s*public static final int ColorStateListItem\)_lStar\( = [0-9]*;\)/&\n\1_android_lStar\2/' $T/gen/androidx/core/R.java
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.example.jetpack
P
