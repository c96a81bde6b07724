#!/usr/bin/env bash
# Android resource + AAR preparation for a plain-Maven build (no Gradle, no Android SDK).
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied the AARs to
# target/aars/main (compile+runtime scope) and target/aars/test (all scopes).
#   1. unpack every AAR; its classes.jar (+ libs/*.jar) goes into target/classes (test-only AARs: target/test-classes)
#   2. copy app + library res/ and patch them so that Debian's aapt v1 + framework-res.apk (API 29) accept them
#   3. aapt package: one resource table for app + libraries -> target/android/resources.ap_,
#      R.java for the app package and every library package (--extra-packages) -> target/generated-sources/r
#   4. write com/android/tools/test_config.properties for Robolectric into target/test-classes
# Needs: aapt, /usr/share/android-framework-res/framework-res.apk (Debian: apt-get install aapt android-framework-res), unzip or jar.
set -euo pipefail
BASE=$(cd "$1" && pwd)
OUT=$2
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
WORK=$OUT/android
RDIR=$OUT/generated-sources/r

command -v "$AAPT" >/dev/null || { echo "android-prep: '$AAPT' not found (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$FW" ] || { echo "android-prep: $FW not found (apt-get install android-framework-res)" >&2; exit 1; }

unz() { # unz ZIP DIR [unzip-exclude...]
  local zip=$1 dir=$2; shift 2
  mkdir -p "$dir"
  if command -v unzip >/dev/null; then
    if [ $# -gt 0 ]; then unzip -q -o "$zip" -d "$dir" -x "$@" 2>/dev/null || [ $? -eq 11 ]; else unzip -q -o "$zip" -d "$dir"; fi
  else (cd "$dir" && jar xf "$zip"); fi
}

rm -rf "$WORK" "$RDIR"
mkdir -p "$WORK/aar" "$RDIR" "$OUT/classes" "$OUT/test-classes/com/android/tools"

# ---- 1. AARs -----------------------------------------------------------------------------------
for f in "$OUT"/aars/main/*.aar; do unz "$f" "$WORK/aar/$(basename "$f" .aar)"; done
for f in "$OUT"/aars/test/*.aar; do
  n=$(basename "$f" .aar)
  [ -e "$OUT/aars/main/$n.aar" ] || unz "$f" "$WORK/aar-test/$n"
done
for d in "$WORK"/aar/*/; do
  for j in "$d"classes.jar "$d"libs/*.jar; do if [ -f "$j" ]; then unz "$j" "$OUT/classes" 'META-INF/MANIFEST.MF'; fi; done
done
for d in "$WORK"/aar-test/*/; do
  [ -d "$d" ] || continue
  for j in "$d"classes.jar "$d"libs/*.jar; do if [ -f "$j" ]; then unz "$j" "$OUT/test-classes" 'META-INF/MANIFEST.MF'; fi; done
done

# ---- 2. resources: copy and patch for aapt v1 ----------------------------------------------------
mkdir -p "$WORK/res"
cp -r "$BASE/src/main/res" "$WORK/res/app"
RES_DIRS=("$WORK/res/app")
EXTRA_PKGS=()
for d in "$WORK"/aar/*/; do
  n=$(basename "$d")
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  EXTRA_PKGS+=("$p")
  if [ -d "$d/res" ]; then cp -r "$d/res" "$WORK/res/$n"; RES_DIRS+=("$WORK/res/$n"); fi
done

for r in "${RES_DIRS[@]}"; do
  # aapt2-only syntax -> aapt v1 syntax
  find "$r" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
    -e 's#<dimen name="([^"]*)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen">\2</item>#g' {} +
  # aapt v1 rejects forward references to ids not yet declared
  find "$r" \( -path '*/layout*/*.xml' -o -path '*/menu*/*.xml' -o -path '*/xml*/*.xml' \) -exec sed -i 's#"@id/#"@+id/#g' {} +
  # API 31+ qualified resources use framework resources that the API 29 framework-res.apk lacks
  rm -rf "$r"/*-v3[1-9] "$r"/*-v3[1-9]-*
  # <macro> (material >= 1.6): all are '?attr/...' aliases; inline them
  if [ -f "$r/values/values.xml" ] && grep -q '<macro ' "$r/values/values.xml"; then
    grep -o '<macro name="[^"]*">[^<]*</macro>' "$r/values/values.xml" \
      | sed -E 's#<macro name="([^"]*)">([^<]*)</macro>#s|@macro/\1\\b|\2|g#' > "$WORK/macros-$(basename "$r").sed"
    find "$r" -name '*.xml' -exec sed -i -f "$WORK/macros-$(basename "$r").sed" {} +
    sed -i -E 's#<macro name="[^"]*">[^<]*</macro>##g' "$r/values/values.xml"
  fi
done

# android:lStar (API 31, used by androidx.core >= 1.7) is not in the API 29 framework-res.apk:
# a stub "android" package holding just that attribute, with its real id, is included beside it.
mkdir -p "$WORK/lstar/res/values"
cat > "$WORK/lstar/AndroidManifest.xml" <<'EOF'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
EOF
cat > "$WORK/lstar/res/values/attrs.xml" <<'EOF'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
"$AAPT" package -f -x -M "$WORK/lstar/AndroidManifest.xml" -S "$WORK/lstar/res" -F "$WORK/lstar.apk"

# ---- 3. aapt package ---------------------------------------------------------------------------------
S_ARGS=(); for r in "${RES_DIRS[@]}"; do S_ARGS+=(-S "$r"); done
A_ARGS=(); [ -d "$BASE/src/main/assets" ] && A_ARGS=(-A "$BASE/src/main/assets")
EXTRA=$(printf '%s\n' "${EXTRA_PKGS[@]}" | sort -u | paste -sd: -)
"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  "${S_ARGS[@]}" "${A_ARGS[@]}" \
  -I "$FW" -I "$WORK/lstar.apk" \
  -J "$RDIR" --extra-packages "$EXTRA" \
  -F "$WORK/resources.ap_" 2>&1 | { grep -v 'ResourceType W .*0x01010647\|ResTable_typeSpec entry count inconsistent' || true; }
[ -f "$WORK/resources.ap_" ] || { echo "android-prep: aapt failed" >&2; exit 1; }

# ---- 4. Robolectric test config ----------------------------------------------------------------------
APP_PKG=$(grep -o 'package="[^"]*"' "$BASE/src/main/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$WORK/resources.ap_
android_custom_package=$APP_PKG
EOF
echo "android-prep: $(ls "$WORK"/aar | wc -l) AARs, ${#RES_DIRS[@]} res dirs, R for $(find "$RDIR" -name R.java | wc -l) packages"
