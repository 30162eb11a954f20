#!/usr/bin/env bash
# Build step run by pom.xml (generate-resources): unpacks the AARs that maven-dependency-plugin
# copied to target/aar, puts their classes into target/classes, rewrites their res/ into what
# Debian's aapt1 reads, compiles them with src/main/res, and compiles the libraries' R classes.
set -euo pipefail
t=target fw=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
rm -rf $t/aar-x $t/lib-res $t/gen
mkdir -p $t/aar-x $t/gen $t/classes/com/android/tools
res=() pkgs=()
for a in $t/aar/*.aar; do
  n=$(basename "$a" .aar); d=$t/aar-x/$n
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $t/classes
  done
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    mkdir -p $t/lib-res/$n
    for r in "$d"/res/*; do
      [[ $(basename "$r") =~ -v(3[1-9]|[4-9][0-9])(-|$) ]] || cp -r "$r" $t/lib-res/$n/
    done
    res+=(-S $t/lib-res/$n)
  fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"); fi
done
# material's <macro> values inlined where @macro/ is used, then dropped; <id name> as an id item;
# format= dropped from redeclared android: attrs; android:lStar (API 31) as the app attr android_lStar;
# "@id/" as "@+id/" in layouts; a percentage <dimen> as a dimen <item>.
find $t/lib-res -name '*.xml' -print0 | xargs -0 perl -pi -e '
  BEGIN { for (glob "target/aar-x/material-*/res/values/values.xml") { open F, $_; /<macro name="([^"]+)">([^<]*)</ and $m{$1} = $2 while <F> } }
  s/\@macro\/(\w+)/$m{$1}/g; $_ = "" if /<macro /;
  s/<id name=/<item type="id" name=/;
  s/<attr format="[^"]*" (name="android:)/<attr $1/g;
  s/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/;
  s/"\@id\//"\@+id\//g if $ARGV =~ m{/layout[^/]*/};
  s/<dimen (name="[^"]+")>([^<]*%)<\/dimen>/<item type="dimen" $1>$2<\/item>/;'
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$fw" -J $t/gen --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
rm $t/gen/com/example/new2/R.java
find $t/gen -name R.java -print0 | xargs -0 javac -nowarn -d $t/classes
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.example.new2\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/classes/com/android/tools/test_config.properties
