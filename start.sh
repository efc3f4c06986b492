#!/usr/bin/env bash
# Starts the stub server, then the app under Robolectric; the first screen is saved to
# target/screens/start.png.  Usage: ./start.sh [port]   (default 8080, the build's default server URL)
set -euo pipefail
cd "$(dirname "$0")"
[ -f target/android/resources.ap_ ] || ./android-deps.sh
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dstub.port="${1:-8080}" -DtrimStackTrace=false
