#!/bin/bash
# Puts the unpacked AARs' classes into target/classes, links the app's and the AARs'
# resources with Debian's aapt (R.java for each package, and the resource .ap_ that
# Robolectric reads), and writes Robolectric's test_config.properties.
set -euo pipefail
T=${1:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/generated-sources/r $T/aar-res $T/test-classes/com/android/tools
args=()
packages=()
for file in $T/aars/*.aar; do
  name=$(basename "$file" .aar)
  aar=$T/aars/$name
  rm -rf "$aar" && unzip -qo "$file" -d "$aar"
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d $T/classes
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  [ -d "$aar/res" ] || continue
  rm -rf "$T/aar-res/$name" && cp -r "$aar/res" "$T/aar-res/$name"
  # aapt v1 takes neither "@id/" references to ids declared nowhere else, nor a format on
  # <attr name="android:...">, nor the <id> tag.
  find "$T/aar-res/$name" -path '*/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
  find "$T/aar-res/$name" -path '*/values*' -name '*.xml' \
    -exec sed -i -E 's/(<attr[^>]*name="android:[^"]*"[^>]*) format="[^"]*"/\1/g; s/(<attr[^>]*) format="[^"]*"([^>]*name="android:)/\1\2/g; s/<id name=/<item type="id" name=/g' {} +
  args+=(-S "$T/aar-res/$name")
done
# Robolectric's own AARs (androidx.test) go onto the test class path only.
for file in $T/aars-test/*.aar; do
  unzip -p "$file" classes.jar > $T/aars-test/classes.jar && unzip -qo $T/aars-test/classes.jar -d $T/test-classes
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I $FRAMEWORK -J $T/generated-sources/r --extra-packages "$extra" \
  $( [ -d src/main/assets ] && echo -A src/main/assets ) -F $T/app.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$(realpath $T/app.ap_)
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=com.miriza.sellerhelper
PROPS
