#!/bin/bash
# Build-time Android step, run by Maven (exec-maven-plugin) in generate-sources, after
# maven-dependency-plugin copied every AAR (test scope included) to target/aar-files.
# 1. unpacks each AAR; its classes.jar and libs/*.jar go into target/classes, which javac, kotlinc
#    and surefire all have on their class path
# 2. copies each AAR's res/ to target/aar-res and rewrites what aapt v1 + API 29 can't link
# 3. runs aapt v1 over src/main/res + all AAR res: the app's R.java, R.txt and a resource APK
#    (target/resources.ap_) that Robolectric loads; then an R class per library package, holding
#    the symbols of that library's own R.txt
# 4. writes com/android/tools/test_config.properties (a test resource) for Robolectric
# Needs: aapt, android-framework-res, unzip, python3 (Debian packages).
set -euo pipefail
BASEDIR=${1:?basedir}
FRAMEWORK=${2:-/usr/share/android-framework-res/framework-res.apk}
T=$BASEDIR/target
AAR_FILES=$T/aar-files
AARS=$T/aars
CLASSES=$T/classes
RES=$T/aar-res
GEN=$T/generated-sources/aapt
TCFG=$T/generated-test-resources/aapt/com/android/tools
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
APP_RES=$BASEDIR/src/main/res
APK=$T/resources.ap_

for tool in aapt unzip python3; do
  command -v $tool >/dev/null || { echo "$tool not found: apt-get install aapt android-framework-res unzip python3" >&2; exit 1; }
done
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK not found: apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$AARS" "$RES" "$GEN" "$TCFG" "$APK"
mkdir -p "$AARS" "$CLASSES" "$RES" "$GEN" "$TCFG"

for f in "$AAR_FILES"/*.aar; do
  unzip -qo "$f" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt' -d "$AARS/$(basename "$f" .aar)" 2>/dev/null || true
done

# resources (type/name) of the platform we link against, to rewrite what it lacks
PLATFORM_RES=$T/platform-res.txt
aapt dump resources "$FRAMEWORK" 2>/dev/null | sed -n 's/.*spec resource 0x01[0-9a-f]* android:\([a-z]*\/[A-Za-z0-9_.]*\):.*/\1/p' | sort -u > "$PLATFORM_RES"

resargs=()
for d in $(ls -d "$AARS"/*/ 2>/dev/null | sort); do
  d=${d%/}; name=$(basename "$d")
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qo "$j" -d "$CLASSES" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*' 2>/dev/null || [ $? -eq 11 ]
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$RES/$name"
    resargs+=(-S "$RES/$name")
  fi
done

# a few served AARs carry Java 21 class files; JDK 17's javac and JVM need major <= 61
python3 "$BASEDIR/build-tools/classfile-version.py" "$CLASSES" 61

# aapt v1 + API 29 framework: rewrite what the platform lacks and aapt2-only syntax
python3 "$BASEDIR/build-tools/clean-res.py" "$PLATFORM_RES" "$RES"

APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
mkdir -p "$T/aapt"
assetargs=()
[ -d "$BASEDIR/src/main/assets" ] && assetargs=(-A "$BASEDIR/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -S "$APP_RES" "${resargs[@]}" "${assetargs[@]}" \
  -I "$FRAMEWORK" -J "$GEN" --output-text-symbols "$T/aapt" -F "$APK"
# R classes of the library packages: only the symbols each library lists in its R.txt
python3 "$BASEDIR/build-tools/gen-r.py" "$T/aapt/R.txt" "$GEN" "$AARS" "$APP_PKG"
# the player's packages share the app's table: R classes of their own with the app's symbols
for pkg in cz.zaltarex.lepsitv.lib cz.alrino.android.tvprogram.feature_lepsitv_player; do
  mkdir -p "$GEN/${pkg//.//}"
  sed "s/^package .*;/package $pkg;/" "$GEN/${APP_PKG//.//}/R.java" > "$GEN/${pkg//.//}/R.java"
done
# the player library's BuildConfig: its VERSION is the one the player's page is told (GetAppLibVersion)
LIB_VERSION=$(grep -A1 'fun GetAppLibVersion' "$BASEDIR/src/main/java/cz/zaltarex/lepsitv/core/WebAppInterfaceSystem.kt" | sed -n 's/.*return "\(.*\)".*/\1/p')
printf 'package cz.zaltarex.lepsitv.lib;\n\npublic final class BuildConfig {\n\tpublic static final String VERSION = "%s";\n}\n' "$LIB_VERSION" > "$GEN/cz/zaltarex/lepsitv/lib/BuildConfig.java"
# Robolectric 4.18.1 (DefaultManifestFactory) reads exactly these three keys
cat > "$TCFG/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$APP_PKG
PROPS
echo "android-res: $(ls "$AARS" | wc -l) AARs; R sources in $GEN; resources in $APK"
