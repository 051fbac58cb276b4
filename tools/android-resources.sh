#!/usr/bin/env bash
# Does what the Android Gradle plugin would: puts each unpacked AAR's classes on the class path,
# links the app's and the AARs' resources with aapt into R classes and a resource apk, and tells
# Robolectric where they are. Run by Maven from the project's root; $1 is the framework-res.apk.
set -euo pipefail
framework=$1
target=target
rm -rf "$target/generated-sources/r"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

for aar in "$target"/aars/*/*.aar; do
  rm -rf "${aar%.aar}" && unzip -q -o "$aar" -d "${aar%.aar}"
done
for kind in main test; do
  out=$target/classes
  [ $kind = main ] || out=$target/test-classes
  for jar in "$target/aars/$kind"/*/classes.jar "$target/aars/$kind"/*/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out"; fi
  done
done

res_args=(-S src/main/res)
packages=com.bramerel.cutpaste
for aar in "$target"/aars/main/*/; do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
  packages="$packages:$pkg"
  if [ -d "$aar/res" ]; then
    # aapt 0.2 does not read <id name="x"/>.
    find "$aar/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res_args+=(-S "$aar/res")
  fi
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res_args[@]}" -A src/main/assets \
  -I "$framework" --extra-packages "$packages" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.valvorix.photoeditor
PROPS
