#!/usr/bin/env bash
# Prepares Android libraries (AARs) and resources for a plain-Maven build.
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin
# (copy-dependencies, prependGroupId so equal artifactIds do not collide) has
# copied compile-scope AARs into target/aar and test-scope AARs into target/aar-test.
#   1. unzips each X.aar into X/, then every AAR's classes.jar and libs/*.jar into
#      target/classes (test AARs: target/test-classes), so javac and surefire see them;
#   2. runs aapt on src/main/AndroidManifest.xml + src/main/res + every AAR's
#      res/, generating R.java for the app package and (via --extra-packages)
#      for every AAR's package, and packaging target/resources.ap_ for Robolectric
#      with the assets of the plain jars (unpacked by the pom into target/jar-assets).
# Usage: android-res.sh <project basedir> <project build dir>
set -euo pipefail
BASE=$1
T=$2
AAPT=${AAPT:-aapt}
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v "$AAPT" >/dev/null || { echo "android-res.sh: '$AAPT' not found (apt-get install -y aapt android-framework-res)" >&2; exit 1; }
[ -f "$FW" ] || { echo "android-res.sh: $FW missing (apt-get install -y android-framework-res)" >&2; exit 1; }

# 1. AAR classes onto the class paths
unpack_classes() { # <aar dir> <dest>
  [ -d "$1" ] || return 0
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d="${aar%.aar}"
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
  done
  find "$1" -type f \( -name classes.jar -o -path '*/libs/*.jar' \) -print0 | sort -z |
  while IFS= read -r -d '' jar; do
    unzip -qo "$jar" -d "$2"
  done
}
unpack_classes "$T/aar" "$T/classes"
unpack_classes "$T/aar-test" "$T/test-classes"

# 2. aapt: R.java for app + library packages, and the resource apk
RES=()
ASSETS=()
[ -d "$BASE/src/main/res" ] && RES+=(-S "$BASE/src/main/res")
[ -d "$BASE/src/main/assets" ] && ASSETS+=(-A "$BASE/src/main/assets")
[ -d "$T/jar-assets/assets" ] && ASSETS+=(-A "$T/jar-assets/assets")
PKGS=()
while IFS= read -r manifest; do
  dir=$(dirname "$manifest")
  pkg=$(grep -o 'package="[^"]*"' "$manifest" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && PKGS+=("$pkg")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then RES+=(-S "$dir/res"); fi
  if [ -d "$dir/assets" ] && [ -n "$(ls -A "$dir/assets")" ]; then ASSETS+=(-A "$dir/assets"); fi
done < <(find "$T/aar" -name AndroidManifest.xml 2>/dev/null | sort)
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)

GEN="$T/generated-sources/aapt"
rm -rf "$GEN"; mkdir -p "$GEN"
set -x
"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FW" \
  "${RES[@]}" ${ASSETS[@]+"${ASSETS[@]}"} \
  --extra-packages "$EXTRA" \
  -J "$GEN" \
  -F "$T/resources.ap_"
