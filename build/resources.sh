#!/bin/bash
# Unpacks the library AARs' classes into target/classes, compiles their resources and the app's with
# Debian's aapt2, links one resource apk (R for the app and every library package) and writes the
# test_config.properties through which Robolectric finds the manifest and that apk.
set -euo pipefail
T=target
mkdir -p "$T/classes" "$T/aar" "$T/flat" "$T/generated-sources/r"

# aapt2 cannot read android-all 15's table; it reads API 34's, taken alone from android-all 14.
FW="$T/framework/android.zip"
if [ ! -f "$FW" ]; then
  rm -rf "$T/framework/x" && mkdir -p "$T/framework/x"
  unzip -q -o "$T/framework/android-all-14.jar" resources.arsc AndroidManifest.xml -d "$T/framework/x"
  (cd "$T/framework/x" && zip -q -0 ../android.zip resources.arsc AndroidManifest.xml)
fi

LIBS=()
PACKAGES=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes" -x "META-INF/*" 2>/dev/null || true
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      aapt2 compile --dir "$dir/res" -o "$T/flat/$name.zip"
    fi
    touch "$dir/.done"
  fi
  [ -f "$T/flat/$name.zip" ] && LIBS+=(-R "$T/flat/$name.zip")
  if [ -s "$dir/R.txt" ]; then
    PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

rm -f "$T/flat/app.zip"
aapt2 compile --dir src/main/res -o "$T/flat/app.zip"
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
rm -rf "$T/generated-sources/r" && mkdir -p "$T/generated-sources/r"
aapt2 link -o "$T/app.apk" -I "$FW" --manifest src/main/AndroidManifest.xml \
  "${LIBS[@]}" -R "$T/flat/app.zip" --auto-add-overlay "${ASSETS[@]}" \
  --java "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${PACKAGES[*]}")"

mkdir -p "$T/classes/com/android/tools"
cat > "$T/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.apk
android_custom_package=com.beldeza.smartshine
PROPS
