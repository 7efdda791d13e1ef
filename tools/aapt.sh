#!/bin/bash
# Unpacks the AARs copied by maven-dependency-plugin, puts their classes into
# target/classes, compiles all resources with Debian's aapt into R.java files and
# a resource apk, and tells Robolectric where that apk is.
# Usage (from pom.xml): tools/aapt.sh <project.build.directory> <java.home>
set -euo pipefail
command -v aapt >/dev/null || { echo "needs: apt-get install aapt android-framework-res" >&2; exit 1; }
T=$1 JAR=$2/bin/jar
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res=() pkgs=()
for aar in "$T"/aar-files/*.aar; do
  d="$T/aar/$(basename "$aar" .aar)"
  mkdir -p "$d" && (cd "$d" && "$JAR" xf "$aar")
  if [ -f "$d/classes.jar" ]; then (cd "$T/classes" && "$JAR" xf "$d/classes.jar"); fi
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
done
rm -f "$T/classes/META-INF/MANIFEST.MF"
# aapt 1 predates the <id name="..."/> shorthand that newer AARs use
find "$T/aar" -path '*/res/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=intime.executiveapp
PROPS
