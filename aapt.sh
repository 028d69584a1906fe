#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar (their classes into target/classes, the
# tests' into target/test-classes) and runs Debian's aapt to make R and the resource package
# that Robolectric loads.
set -e
cd "$(dirname "$0")"
res=() packages=()
for aar in target/aar/*/*.aar; do
  dir=${aar%.aar} classes=target/classes
  [[ $aar != */test/* ]] || classes=target/test-classes
  rm -rf "$dir"; unzip -qo "$aar" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
  [ ! -d "$dir/res" ] || res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r -F target/app.ap_ \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
