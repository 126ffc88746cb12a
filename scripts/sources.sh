#!/usr/bin/env bash
# Lays out the sources that the build compiles: target/sources holds a link to every file of
# src/main/java and stubs/ (but stubs/test: stand-ins on the test class path, see pom.xml) except
# the files named in LEFT_OUT (older copies, see README.md) and NOT_YET (files that do not compile
# yet). Run by exec-maven-plugin in generate-sources (pom.xml);
# kotlinc and javac both read target/sources, so one list serves both.
set -euo pipefail
: "${BASEDIR:?}" "${BUILD_DIR:?}"
OUT=$BUILD_DIR/sources
rm -rf "$OUT"; mkdir -p "$OUT"
skip=$(printf '%s\n%s\n' "${LEFT_OUT:-}" "${NOT_YET:-}" | sed 's/^[[:space:]]*//;s/[[:space:]]*$//' | sed '/^$/d' | sort -u)
for root in src/main/java stubs; do
  [ -d "$BASEDIR/$root" ] || continue
  (cd "$BASEDIR/$root" && find . -path ./test -prune -o -type f \( -name '*.java' -o -name '*.kt' \) -print | sed 's#^\./##') \
    | while read -r f; do
        if ! grep -qxF "$root/$f" <<<"$skip"; then
          mkdir -p "$OUT/$(dirname "$f")"; ln -s "$BASEDIR/$root/$f" "$OUT/$f"
        fi
      done
done
# classes of the project's packages from an earlier build go, so that nothing left out still resolves
CLASSES=$BUILD_DIR/classes
if [ -d "$CLASSES" ]; then
  for root in src/main/java stubs; do
    [ -d "$BASEDIR/$root" ] && (cd "$BASEDIR/$root" && find . -type f \( -name '*.java' -o -name '*.kt' \) -printf '%h\n')
  done | sort -u | while read -r d; do
    [ -d "$CLASSES/$d" ] && find "$CLASSES/$d" -maxdepth 1 -name '*.class' -delete || true
  done
fi
echo "sources.sh: $(find "$OUT" -type l | wc -l) files to compile"
