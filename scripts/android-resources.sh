#!/usr/bin/env bash
# Android resources and AAR handling for a Maven-only build (no Gradle, no Android SDK).
#
# Run by exec-maven-plugin in the generate-sources phase (see pom.xml); it can also be run by
# hand with the same environment variables. It
#   1. unpacks every AAR dependency (lists written by maven-dependency-plugin:build-classpath),
#      and unzips its classes.jar and libs/*.jar into target/classes (compile/runtime AARs) or
#      target/test-classes (test-only AARs, e.g. androidx.test:monitor brought by Robolectric),
#      which puts them on the javac, kotlinc and surefire class paths with no further pom work;
#   2. copies each AAR's res/ and rewrites what aapt v1 cannot parse (<id name=".."/>);
#   3. builds a small "framework-extra" package holding the android: resources that Debian's
#      framework-res.apk (API 29) lacks but android-all (API 35) has (e.g. android:attr/lStar),
#      with their real public IDs, so aapt can link newer AAR resources;
#   4. runs aapt: R.java for the app and every AAR package (target/generated-sources/r) and the
#      binary resource package target/android/resources.ap_;
#   5. writes com/android/tools/test_config.properties into target/test-classes, which tells
#      Robolectric where the resource apk, the manifest and the assets are.
set -euo pipefail

die() { echo "android-resources.sh: $*" >&2; exit 1; }

: "${BASEDIR:?set BASEDIR to the project directory}"
: "${BUILD_DIR:?set BUILD_DIR to the build directory (target)}"
: "${ANDROID_ALL_JAR:?set ANDROID_ALL_JAR to the org.robolectric:android-all jar}"
: "${APP_PACKAGE:?set APP_PACKAGE to the app package (R class package)}"
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
SRC_MAIN=${SRC_MAIN:-$BASEDIR/src/main}
MANIFEST=${MANIFEST:-$SRC_MAIN/AndroidManifest.xml}
OUT=$BUILD_DIR/android
GEN=$BUILD_DIR/generated-sources/r
CLASSES=$BUILD_DIR/classes
TEST_CLASSES=$BUILD_DIR/test-classes

command -v "$AAPT" >/dev/null || die "aapt not found; install it: apt-get install -y aapt android-framework-res (see scripts/setup.sh)"
[ -f "$FRAMEWORK_RES" ] || die "$FRAMEWORK_RES not found; install it: apt-get install -y android-framework-res"
command -v unzip >/dev/null || die "unzip not found; install it: apt-get install -y unzip"
command -v javap >/dev/null || die "javap (JDK) not found on PATH"
[ -f "$ANDROID_ALL_JAR" ] || die "android-all jar not found: $ANDROID_ALL_JAR"
[ -f "$MANIFEST" ] || die "manifest not found: $MANIFEST"
mkdir -p "$OUT/aar" "$GEN" "$CLASSES" "$TEST_CLASSES"

# Lists of AAR files, written by maven-dependency-plugin:build-classpath (':'-separated).
read_list() { [ -s "$1" ] && tr ':' '\n' < "$1" | sed '/^$/d' || true; }
mapfile -t MAIN_AARS < <(read_list "$OUT/aars-main.txt")
mapfile -t ALL_AARS < <(read_list "$OUT/aars-test.txt")
declare -A IS_MAIN=()
for a in "${MAIN_AARS[@]}"; do IS_MAIN["$a"]=1; done
TEST_AARS=()
for a in "${ALL_AARS[@]}"; do [ -n "${IS_MAIN["$a"]:-}" ] || TEST_AARS+=("$a"); done

# ---- 1 + 2: unpack AARs -------------------------------------------------------------------
aar_dir() { # stable, collision-free folder name: artifact file name + hash of its full path
  echo "$OUT/aar/$(basename "$1" .aar)-$(printf '%s' "$1" | md5sum | cut -c1-8)"
}
unpack_aar() {
  local aar=$1 dir
  dir=$(aar_dir "$aar")
  if [ ! -f "$dir/.unpacked" ] || [ "$aar" -nt "$dir/.unpacked" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -d "$dir/res" ]; then
      # aapt v1 does not know the <id name="x"/> shorthand that aapt2 writes into AARs.
      { grep -rlZ --include='*.xml' '<id ' "$dir/res" || true; } \
        | xargs -0 -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
      # nor <macro> (material 1.9): each @macro/x takes the macro's value, and the macros go
      local macros
      macros=$(grep -rhoE --include='*.xml' '<macro name="[^"]*">[^<]*</macro>' "$dir/res" \
        | sed -E 's#<macro name="([^"]*)">([^<]*)</macro>#s|@macro/\1"|\2"|g;s|@macro/\1<|\2<|g;s|@macro/\1 |\2 |g#' || true)
      if [ -n "$macros" ]; then
        grep -rlZ --include='*.xml' -e '@macro/' -e '<macro ' "$dir/res" \
          | xargs -0 -r sed -i -E -e "$macros" -e '/<macro name=/d'
      fi
      # nor an @id/x reference to an id that no file declares with @+id (material 1.9)
      { grep -rlZ --include='*.xml' '"@id/' "$dir/res"/layout* 2>/dev/null || true; } \
        | xargs -0 -r sed -i 's#"@id/#"@+id/#g'
      # nor a fraction in a <dimen> (material 1.9)
      { grep -rlZ --include='*.xml' -E '<dimen name="[^"]*">[0-9.]+%</dimen>' "$dir/res" || true; } \
        | xargs -0 -r sed -i -E 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g'
      # nor a format on a framework attribute in a <declare-styleable> (constraintlayout 2.1)
      { grep -rlZ --include='*.xml' '<attr format="[^"]*" name="android:' "$dir/res" || true; } \
        | xargs -0 -r sed -i -E 's#<attr format="[^"]*" name="android:#<attr name="android:#g'
    fi
    touch "$dir/.unpacked"
  fi
}
extract_classes() { # AAR list -> unzip classes.jar and libs/*.jar into the given classes dir
  local target=$1; shift
  local stamp="$target/.aar-classes" want
  want=$(printf '%s\n' "$@")
  if [ -f "$stamp" ] && [ "$(cat "$stamp")" = "$want" ]; then return; fi
  # the AAR set changed: remove what the previous run extracted, then extract anew
  if [ -f "$stamp.files" ]; then (cd "$target" && xargs -r -d '\n' rm -f -- < "$stamp.files"); fi
  : > "$stamp.files"
  local aar dir jar
  for aar in "$@"; do
    dir=$(aar_dir "$aar")
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] || continue
      unzip -Z1 "$jar" | grep -v '/$' >> "$stamp.files" || true
      unzip -q -o "$jar" -d "$target"
    done
  done
  printf '%s\n' "$want" > "$stamp"
}
for a in "${MAIN_AARS[@]}" "${TEST_AARS[@]}"; do unpack_aar "$a"; done
extract_classes "$CLASSES" "${MAIN_AARS[@]}"
extract_classes "$TEST_CLASSES" "${TEST_AARS[@]}"

# ---- 3: framework-extra package (android: resources newer than framework-res.apk) ---------
# aapt -I takes several packages named "android" (id 0x01) and merges them, but for each
# resource type it keeps the entry count of the FIRST package given: so framework-extra goes
# first, and every type it defines is padded to past framework-res's own entry count, else the
# framework's entries beyond it would vanish (aapt warns "entry index(..) is beyond type
# entryCount(..)" and fails to link e.g. @android:id/... references).
EXTRA=$OUT/framework-extra
EXTRA_APK=$EXTRA/framework-extra.apk
if [ ! -f "$EXTRA_APK" ] || [ "$ANDROID_ALL_JAR" -nt "$EXTRA_APK" ] || [ "$FRAMEWORK_RES" -nt "$EXTRA_APK" ] \
   || [ "$0" -nt "$EXTRA_APK" ]; then
  rm -rf "$EXTRA"; mkdir -p "$EXTRA/res/values"
  "$AAPT" dump resources "$FRAMEWORK_RES" 2>/dev/null > "$EXTRA/framework-res.dump" || true
  # public names framework-res.apk already has, as "have type name" (style dots -> '_' as in R)
  sed -n 's/^ *spec resource 0x[0-9a-f]* android:\([a-z]*\)\/\([^:]*\): flags=0x[4-7].*/have \1 \2/p' \
    "$EXTRA/framework-res.dump" | tr '.' '_' > "$EXTRA/have.txt"
  # entry count of each type in framework-res.apk, as "count typeId" ("type N" is type id N+1)
  sed -n 's/^ *type \([0-9]*\) configCount=[0-9]* entryCount=\([0-9]*\).*/count \1 \2/p' \
    "$EXTRA/framework-res.dump" > "$EXTRA/counts.txt"
  [ -s "$EXTRA/have.txt" ] && [ -s "$EXTRA/counts.txt" ] || die "cannot read $FRAMEWORK_RES with $AAPT"
  # public resources of the android-all jar's android.R, as "type name id"
  javap -constants -classpath "$ANDROID_ALL_JAR" \
      'android.R$attr' 'android.R$color' 'android.R$dimen' 'android.R$string' \
      'android.R$integer' 'android.R$bool' 'android.R$id' 'android.R$drawable' \
    | awk '/^public final class android\.R\$/ { t = $4; sub(/.*\$/, "", t); sub(/[^a-z].*/, "", t) }
           /public static final int [A-Za-z0-9_]+ = -?[0-9]+;/ { v = $7; sub(/;/, "", v); print t, $5, v }' \
    > "$EXTRA/android-r.txt"
  [ -s "$EXTRA/android-r.txt" ] || die "cannot read android.R from $ANDROID_ALL_JAR"
  awk 'function entry(type, name) {
         if (type == "attr")     return "<attr name=\"" name "\"/>"
         if (type == "color")    return "<color name=\"" name "\">#00000000</color>"
         if (type == "drawable") return "<drawable name=\"" name "\">#00000000</drawable>"
         if (type == "dimen")    return "<dimen name=\"" name "\">0dp</dimen>"
         if (type == "string")   return "<string name=\"" name "\"></string>"
         if (type == "integer")  return "<integer name=\"" name "\">0</integer>"
         if (type == "bool")     return "<bool name=\"" name "\">false</bool>"
         return "<item type=\"" type "\" name=\"" name "\"/>"
       }
       $1 == "have"  { have[$2 " " $3] = 1; next }
       $1 == "count" { fwcount[$2 + 1] = $3; next }
       !(($1 " " $2) in have) {
         tid = int($3 / 65536) % 256; idx = $3 % 65536
         print "  " entry($1, $2) "<public type=\"" $1 "\" name=\"" $2 "\" id=\"" sprintf("0x%08x", $3) "\"/>"
         if (!(tid in maxidx) || idx > maxidx[tid]) maxidx[tid] = idx
         tname[tid] = $1
       }
       END {
         for (tid in maxidx) if ((tid in fwcount) && maxidx[tid] + 1 < fwcount[tid]) {
           name = "zz_framework_extra_padding"
           print "  " entry(tname[tid], name) "<public type=\"" tname[tid] "\" name=\"" name "\" id=\"" \
                 sprintf("0x01%02x%04x", tid, fwcount[tid]) "\"/>"
         }
       }' "$EXTRA/have.txt" "$EXTRA/counts.txt" "$EXTRA/android-r.txt" > "$EXTRA/body.xml"
  { echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'; cat "$EXTRA/body.xml"; echo '</resources>'; } \
    > "$EXTRA/res/values/public.xml"
  echo '<manifest package="android"/>' > "$EXTRA/AndroidManifest.xml"
  "$AAPT" package -f -x -M "$EXTRA/AndroidManifest.xml" -S "$EXTRA/res" -F "$EXTRA_APK.tmp" \
    || die "building $EXTRA_APK failed"
  mv "$EXTRA_APK.tmp" "$EXTRA_APK"
fi

# ---- 4: aapt: R.java + resource apk -------------------------------------------------------
RES_ARGS=()
[ -d "$SRC_MAIN/res" ] && RES_ARGS=(-S "$SRC_MAIN/res")   # the app's res first: it overrides
PACKAGES=()
for a in "${MAIN_AARS[@]}"; do
  dir=$(aar_dir "$a")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then RES_ARGS+=(-S "$dir/res"); fi
  # an R class for every AAR whose code may use one (it has resources / a non-empty R.txt)
  if [ -s "$dir/R.txt" ] || [ -d "$dir/res" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    # a package whose R.java the sources already hold keeps that one (its ids: res/values/public.xml)
    if [ -n "$p" ] && [ "$p" != "$APP_PACKAGE" ] && [ ! -f "$SRC_MAIN/java/${p//.//}/R.java" ]; then
      PACKAGES+=("$p")
    fi
  fi
done
ASSET_ARGS=()
[ -d "$SRC_MAIN/assets" ] && ASSET_ARGS=(-A "$SRC_MAIN/assets")
for p in ${EXTRA_PACKAGES:-}; do PACKAGES+=("$p"); done   # the project's own other R packages
EXTRA_PKG_ARGS=()
[ ${#PACKAGES[@]} -gt 0 ] && EXTRA_PKG_ARGS=(--extra-packages "$(IFS=:; echo "${PACKAGES[*]}")")

# Up to date? (no input newer than the last resources.ap_; a deleted file changes its folder's mtime)
APK=$OUT/resources.ap_
stale=yes
if [ -f "$APK" ] && [ -f "$GEN/${APP_PACKAGE//.//}/R.java" ]; then
  newer=$(find "$MANIFEST" "$SRC_MAIN/res" "$SRC_MAIN/assets" "$OUT/aars-main.txt" "$EXTRA_APK" "$0" \
            -newer "$APK" -print -quit 2>/dev/null || true)
  [ -z "$newer" ] && stale=no
fi
if [ "$stale" = yes ]; then
  rm -rf "$OUT/r.tmp"; mkdir -p "$OUT/r.tmp"
  # framework-extra must come before framework-res (see step 3).
  "$AAPT" package -f -m --auto-add-overlay \
    -M "$MANIFEST" "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" \
    -I "$EXTRA_APK" -I "$FRAMEWORK_RES" \
    -J "$OUT/r.tmp" "${EXTRA_PKG_ARGS[@]}" \
    -F "$APK.tmp" > "$OUT/aapt.log" 2>&1 \
    || { grep -v '^ResourceType W' "$OUT/aapt.log" >&2; die "aapt package failed (full log: $OUT/aapt.log)"; }
  mv "$APK.tmp" "$APK"
  # replace R.java only if it changed, so that javac/kotlinc can skip unchanged builds
  if ! diff -r -q "$OUT/r.tmp" "$GEN" >/dev/null 2>&1; then
    rm -rf "$GEN"; mv "$OUT/r.tmp" "$GEN"
  else
    rm -rf "$OUT/r.tmp"
  fi
fi

# ---- 5: Robolectric's test_config.properties ------------------------------------------------
mkdir -p "$TEST_CLASSES/com/android/tools"
ASSETS_DIR=$SRC_MAIN/assets
[ -d "$ASSETS_DIR" ] || { ASSETS_DIR=$OUT/empty-assets; mkdir -p "$ASSETS_DIR"; }
cat > "$TEST_CLASSES/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$OUT/resources.ap_
android_merged_manifest=$MANIFEST
android_merged_assets=$ASSETS_DIR
android_custom_package=$APP_PACKAGE
EOF
echo "android-resources.sh: ${#MAIN_AARS[@]} AARs (+${#TEST_AARS[@]} test-only), R for ${#PACKAGES[@]} AAR packages, $OUT/resources.ap_"
