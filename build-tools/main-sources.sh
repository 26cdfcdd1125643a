#!/bin/bash
# Copies the main sources (src/main/java and the library stand-ins in stubs/java) to
# target/main-sources, less the files that pom.xml's build.excluded lists (paths under src/main/java).
set -euo pipefail
BASEDIR=${1:?basedir}
EXCLUDED=${2:-}
OUT=$BASEDIR/target/main-sources
rm -rf "$OUT"
mkdir -p "$OUT"
cp -r "$BASEDIR/src/main/java/." "$OUT/"
[ -d "$BASEDIR/stubs/java" ] && cp -r "$BASEDIR/stubs/java/." "$OUT/"
n=0
for f in $EXCLUDED; do
  rm -f "$OUT"/$f  # a glob: write a $ in a file name as ?
  n=$((n + 1))
done
echo "main-sources: $(find "$OUT" -name '*.java' -o -name '*.kt' | wc -l) files, $n left out"
# kapt (Moshi codegen) sees only the classes it generates adapters for (its javac lacks the AAR classes):
# they move to target/kapt-sources, the project's source directory, which kotlinc compiles too
KAPT=$BASEDIR/target/kapt-sources
rm -rf "$KAPT" "$BASEDIR/target/generated-sources/kapt" "$BASEDIR/target/generated-sources/kaptKotlin" "$BASEDIR/target/kaptStubs"
mkdir -p "$KAPT"
{ grep -rl '@JsonClass' "$OUT" --include=*.kt || true; } | while read -r f; do
  mkdir -p "$KAPT/$(dirname "${f#$OUT/}")"
  mv "$f" "$KAPT/${f#$OUT/}"
done
