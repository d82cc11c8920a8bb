#!/usr/bin/env bash
# Android build steps that Maven has no plugin for: Cordova's framework sources from the npm
# registry, the AARs' classes and resources, and Debian's aapt making R and the resources .ap_.
set -euo pipefail
cordova_version="$1"
T=target
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk

if [ ! -d "$T/cordova/package/framework/src" ]; then
  mkdir -p "$T/cordova"
  (cd "$T/cordova" && npm pack --silent "cordova-android@$cordova_version" >/dev/null && tar xzf "cordova-android-$cordova_version.tgz")
fi

mkdir -p "$T/classes" "$T/test-aar-classes" "$T/aar/x"
res_args=()
packages=()
for aar in "$T"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/x/$name"
  if [ -f "$T/aar/main/$name.aar" ]; then classes="$T/classes"; else classes="$T/test-aar-classes"; fi
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    # Debian's aapt rejects the <id name="x"/> shorthand.
    find "$dir" -path '*/res/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'
    done
  fi
  if [ "$classes" = "$T/classes" ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
# This project's packages whose code uses its own R.
packages+=(com.bradavan.ar com.bradavan.geo com.bradavan.cms com.android.teldalin.playground)

# The app's assets plus the platform's cordova.js, which the launch page loads.
rm -rf "$T/assets" && mkdir -p "$T/generated-sources/r" "$T/assets" && cp -r src/main/assets/. "$T/assets/"
cp "$T/cordova/package/templates/project/assets/www/cordova.js" "$T/assets/www/"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -I "$FRAMEWORK_RES" -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A "$T/assets" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

# Robolectric finds the app through this file on the test class path.
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.bradavan.dssmith
PROPS
