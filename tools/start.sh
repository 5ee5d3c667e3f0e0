#!/usr/bin/env bash
# Starts the app under Robolectric: bash tools/start.sh [options] [steps] (see README.md, "Start").
# Builds first when the launcher is not compiled yet, then runs it on the test class path with the
# flags of surefire's argLine in pom.xml.
set -euo pipefail
cd "$(dirname "$0")/.."
if [ ! -f target/test-classes/launcher/Launcher.class ]; then
  mvn -B -q test-compile
fi
if [ ! -f target/classpath.txt ] || [ pom.xml -nt target/classpath.txt ]; then
  mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
fi
argline=$(sed -n 's:.*<argLine>\(.*\)</argLine>.*:\1:p' pom.xml)
# shellcheck disable=SC2086
exec java $argline -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" launcher.Launcher "$@"
