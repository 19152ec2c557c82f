#!/usr/bin/env bash
# Build step run by pom.xml in initialize: unpacks the AARs Maven copied to <target>/aar-files, puts
# their classes on the class path (target/classes), fixes their resources for Debian's aapt 1, and
# makes R.java and the resource package that Robolectric loads (named in test_config.properties).
set -euo pipefail
target=$1 pkg=$2
aars=$target/aars rdir=$target/generated-sources/r
mkdir -p "$aars" "$target/classes" "$rdir" "$target/test-classes/com/android/tools"
res=() extra=()
for f in "$target"/aar-files/*.aar; do
  d=$aars/$(basename "$f" .aar)
  if [ ! -d "$d" ]; then
    unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$target/classes"; fi
    done
    # aapt 1 knows no <id name=...> and refuses a format on android: attributes in a styleable.
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E -e 's/<id name=/<item type="id" name=/g' \
        -e 's/(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"/\1/g' \
        -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    fi
  fi
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${extra[*]}")" -J "$rdir" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=$pkg
PROPS
