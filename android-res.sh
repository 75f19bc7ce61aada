#!/usr/bin/env bash
# Android resources and AAR classes for a plain Maven build (run by Maven in generate-sources,
# after dependency:copy-dependencies put every AAR into target/aars/):
#  1. every AAR's classes.jar (and libs/*.jar) is unzipped into target/classes;
#  2. aapt compiles src/main/res + every AAR's res/ + the native app's src/main/assets into target/app.ap_ and writes
#     R.java for com.meltatec.children, com.meltatec.mpm.shell and every library package;
#  3. one Robolectric config per program (its own manifest and its own assets, the shell's in src/shell/assets,
#     packed into its own copy of the resource APK; one asset folder could not hold both programs' pages):
#     target/robolectric/{native,shell}/com/android/tools/test_config.properties
set -euo pipefail
cd "$(dirname "$0")"
APP_PACKAGE=com.meltatec.children
EXTRA_APP_PACKAGES=com.meltatec.mpm.shell
FRAMEWORK=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
T=target
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  echo "aapt/framework-res missing: apt-get install -y aapt android-framework-res" >&2; exit 1
fi

rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r"
args=(-S src/main/res)
pkgs=$EXTRA_APP_PACKAGES
for f in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$f" .aar)"
  unzip -qo "$f" -d "$d"
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$T/classes"; fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 rejects two aapt2-isms in AAR values files
    find "$d/res" -path '*/values*/*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' {} +
    args+=(-S "$d/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | sed -n 1p)
  if [ -n "$pkg" ]; then pkgs="$pkgs:$pkg"; fi
done

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${args[@]}" -A src/main/assets \
  -I "$FRAMEWORK" \
  --extra-packages "$pkgs" \
  -J "$T/generated-sources/r" \
  -F "$T/app.ap_"
# Robolectric takes a program's components (activities, providers) from the manifest inside its resource
# APK, so the shell gets the same resources packed with its own manifest (same inputs, same resource ids).
aapt package -f --auto-add-overlay \
  -M src/shell/AndroidManifest.xml "${args[@]}" -A src/shell/assets \
  -I "$FRAMEWORK" \
  --extra-packages "$pkgs" \
  -F "$T/app-shell.ap_"

for program in native:src/main/AndroidManifest.xml:app.ap_ shell:src/shell/AndroidManifest.xml:app-shell.ap_; do
  IFS=: read -r name manifest apk <<<"$program"
  dir="$T/robolectric/$name/com/android/tools"
  mkdir -p "$dir"
  cat > "$dir/test_config.properties" <<PROPS
android_merged_manifest=$PWD/$manifest
android_resource_apk=$PWD/$T/$apk
android_custom_package=$APP_PACKAGE
PROPS
done
