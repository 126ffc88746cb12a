#!/usr/bin/env bash
# Starts the app from its launcher activity under Robolectric and plays the user steps given as
# arguments, after the options naming the devices (README.md, "Start the app"): builds it, then
# runs com.telmerel.bdx.StartApp in a plain JVM. Output: each screen and its texts on stdout,
# screenshots in target/start/NN.png. BUILD_DIR (default target) is the Maven build directory;
# MAVEN_REPO_LOCAL the local repository.
set -euo pipefail
here="$PWD"
cd "$(dirname "$0")/.."
dir="$(realpath -m "${BUILD_DIR:-target}")"
repo=()
[ -n "${MAVEN_REPO_LOCAL:-}" ] && repo=("-Dmaven.repo.local=$(realpath -m "$MAVEN_REPO_LOCAL")")
mvn -q -B "${repo[@]}" -Dbuild.dir="$dir" test-compile dependency:build-classpath \
  -Dmdep.outputFile="$dir/start-classpath.txt" -Dmdep.includeScope=test
rm -rf "$dir/start"
# As the pom's test JVMs: the working directory of an Android app is / (the Nordic DFU library's ZIP
# reader needs it), and the native graphics' BitmapFactory.decodeFile reaches into java.io. Relative paths in steps are from $here.
# Robolectric's own noise (broadcast traces, SDK warnings, resource id 0/-1 lookups) is dropped.
java -Drobolectric.usePreinstrumentedJars=false "${repo[@]}" -Duser.dir=/ --add-opens java.base/java.io=ALL-UNNAMED \
  -Dstart.out="$dir/start" -Dstart.dir="$here" \
  -cp "$dir/test-classes:$dir/classes:$(cat "$dir/start-classpath.txt")" com.telmerel.bdx.StartApp "$@" 2>&1 \
  | grep --line-buffered -v -e '^Intent = .*Matching wrappers' -e '^\[Robolectric\] WARN' -e '^Invalid ID 0x' -e '^No package ID ff'
