#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and compiles the app's resources with theirs (Debian's aapt).
# Usage: resources.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
target=$1; framework=$2
aars=$target/aars; classes=$target/classes; tests=$target/test-classes
mkdir -p "$classes" "$tests" "$target/generated-sources/r" "$target/assets"
res_dirs=()
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir" </dev/null
  # Robolectric's own AARs belong to the tests only.
  case $(basename "$aar") in androidx.test*) out=$tests ;; *) out=$classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out" </dev/null
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_dirs+=(-S "$dir/res"); fi
done
if [ -d src/main/assets ]; then cp -r src/main/assets/. "$target/assets/"; fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
  -A "$target/assets" -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages android.support.v7.appcompat:com.kyleduo.switchbutton:android.support.coordinatorlayout:android.support.mediacompat:android.support.compat
mkdir -p "$tests/com/android/tools"
cat > "$tests/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.lorrenex
PROPS
