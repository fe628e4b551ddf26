#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by exec-maven-plugin in generate-sources.
#   1. unzip each AAR that maven-dependency-plugin copied to target/aar-files/{main,all}
#   2. put the classes.jar (and libs/*.jar) of compile-scope AARs into target/classes,
#      of test-only AARs (androidx.test monitor ...) into target/test-classes
#   3. aapt: R.java for the app package and every library package that has resources (R.txt
#      not empty), and the binary resources apk that Robolectric loads
#   4. com/android/tools/test_config.properties on the test class path, for Robolectric
# usage: android-prep.sh <basedir> <build dir> <app package>
set -euo pipefail
BASE=$1; T=$2; APP_PKG=$3
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$T/aars" "$T/generated-sources/r"
mkdir -p "$T/aars" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

unzip_classes() {  # unzip exits 11 when the -x pattern matched nothing (no META-INF): fine
  local rc=0; unzip -q -o "$1" -d "$2" -x 'META-INF/*' 2>/dev/null || rc=$?
  [ $rc -eq 0 ] || [ $rc -eq 11 ] || { echo "unzip $1 failed: $rc" >&2; exit 1; }
}
unpack_classes() {  # $1 = unpacked aar dir, $2 = class output dir
  [ -f "$1/classes.jar" ] && unzip_classes "$1/classes.jar" "$2"
  for j in "$1"/libs/*.jar; do [ -f "$j" ] && unzip_classes "$j" "$2"; done
  return 0
}

RES_ARGS=(-S "$BASE/src/main/res")
EXTRA_PKGS=()
for aar in "$T"/aar-files/main/*.aar; do
  [ -f "$aar" ] || continue
  d="$T/aars/$(basename "$aar" .aar)"
  mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  unpack_classes "$d" "$T/classes"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_ARGS+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ "$p" != "$APP_PKG" ] && EXTRA_PKGS+=("$p")
  fi
done
# AARs only the tests need (Robolectric's androidx.test:monitor, espresso-idling-resource)
for aar in "$T"/aar-files/all/*.aar; do
  [ -f "$aar" ] || continue
  n=$(basename "$aar")
  [ -f "$T/aar-files/main/$n" ] && continue
  d="$T/aars/test-only/${n%.aar}"
  mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  unpack_classes "$d" "$T/test-classes"
done

EXTRA=$(printf '%s\n' "${EXTRA_PKGS[@]}" | sort -u | paste -sd: -)
ASSETS=()
[ -d "$BASE/src/main/assets" ] && [ -n "$(ls -A "$BASE/src/main/assets" 2>/dev/null)" ] && ASSETS=(-A "$BASE/src/main/assets")

# the app's res comes first (-S order = priority); library res is added as overlay
set -x
"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$T/generated-sources/r" \
  --extra-packages "$EXTRA" \
  -F "$T/resources.ap_"
set +x

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
