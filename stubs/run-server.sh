#!/usr/bin/env bash
# Runs the stub backend server (stubs/StubServer.kt) by itself on loopback: stubs/run-server.sh [port]
set -euo pipefail
cd "$(dirname "$0")/.."
[ -f target/android/resources.ap_ ] || ./android-deps.sh
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test-classpath.txt -Dmdep.includeScope=test
exec java -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" stubs.StubServerKt "${1:-8080}"
