#!/usr/bin/env bash
# Starts the app from its launcher activity under Robolectric and plays the user steps given as
# arguments (README.md, "Start the app"): builds it, then runs com.telmerel.bdx.StartApp in a
# plain JVM. Output: each screen and its texts on stdout, screenshots in target/start/NN.png.
# BUILD_DIR (default target) is the Maven build directory; MAVEN_REPO_LOCAL the local repository.
set -euo pipefail
cd "$(dirname "$0")/.."
dir="${BUILD_DIR:-$PWD/target}"
repo=()
[ -n "${MAVEN_REPO_LOCAL:-}" ] && repo=("-Dmaven.repo.local=$MAVEN_REPO_LOCAL")
mvn -q -B "${repo[@]}" -Dbuild.dir="$dir" test-compile dependency:build-classpath \
  -Dmdep.outputFile="$dir/start-classpath.txt" -Dmdep.includeScope=test
rm -rf "$dir/start"
# Robolectric's own noise (broadcast traces, SDK warnings, resource id 0/-1 lookups) is dropped.
java -Drobolectric.usePreinstrumentedJars=false "${repo[@]}" -Dstart.out="$dir/start" \
  -cp "$dir/test-classes:$dir/classes:$(cat "$dir/start-classpath.txt")" com.telmerel.bdx.StartApp "$@" 2>&1 \
  | grep -v -e '^Intent = .*Matching wrappers' -e '^\[Robolectric\] WARN' -e '^Invalid ID 0x' -e '^No package ID ff'
