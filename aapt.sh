#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the library aars, puts their classes where javac and
# surefire look, mends their XML for Debian's aapt 1, and compiles the resources into target/app.ap_ and the
# libraries' R classes. The app's own R is the hand-written src/main/java/com/velteren/app/R.java.
set -e
cd "$(dirname "$0")"
t=target; rm -rf $t/unpacked $t/generated-sources/r; mkdir -p $t/unpacked/main $t/unpacked/test
for kind in main test; do
  out=$t/classes; [ $kind = test ] && out=$t/test-classes
  mkdir -p $out
  for a in $t/aars/$kind/*.aar; do
    d=$t/unpacked/$kind/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
  done
done
find $t/unpacked/main -path '*/res/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
  -e 's#</id>#</item>#g' -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
  -e 's/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g' {} +
find $t/unpacked/main -regex '.*/res/\(layout\|menu\|xml\)[^/]*/.*\.xml' -exec sed -i 's#="@id/#="@+id/#g' {} +
res=(); pkgs=()
for d in $t/unpacked/main/*; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/generated-sources/r -F $t/app.ap_
rm $t/generated-sources/r/com/velteren/app/R.java
