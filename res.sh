#!/bin/sh
# Unpacks the support-library AARs and builds R.java and the resource package with aapt.
set -e
cd target/aar
for f in *.aar; do mkdir -p "${f%.aar}"; unzip -qo "$f" -d "${f%.aar}"; done
cd ../..
for d in target/aar/*/; do [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes -x 'META-INF/*'; done
mkdir -p target/generated-sources/r
res=""
for d in target/aar/*/res; do [ -n "$(ls "$d")" ] && res="$res -S $d"; done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F target/resources.ap_ \
  --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.compat:android.support.coordinatorlayout \
  -S src/main/res $res -A src/main/assets
mkdir -p target/test-classes
for f in target/test-aar/*.aar; do unzip -p "$f" classes.jar > target/test-aar/t.jar; unzip -qo target/test-aar/t.jar -d target/test-classes -x 'META-INF/*'; done
