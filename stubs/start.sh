#!/usr/bin/env bash
# Starts the player as its users would, under Robolectric: the CMS stand-in on 127.0.0.1 with the
# sample display, then the launcher for the given seconds, then stops both.
#   bash stubs/start.sh [seconds]          a display connected to the stand-in
#   bash stubs/start.sh [seconds] first    a first run: no CMS address, the connect screen opens
set -u
cd "$(dirname "$0")/.."
seconds=${1:-60}
port=9000
rm -rf target/cms-output
cms=""
if [ "${2:-}" != "first" ]; then
  java stubs/cms/CmsStandIn.java stubs/cms/sample target/cms-output $port &
  standin=$!
  trap 'kill $standin 2>/dev/null' EXIT
  cms=http://127.0.0.1:$port
  sleep 3
fi
mvn -B -q test -Dtest=start.Start -Dsurefire.failIfNoSpecifiedTests=false \
  -Dstart.cms=$cms -Dstart.seconds=$seconds -DtrimStackTrace=false
if [ -n "$cms" ]; then
  echo "== What the CMS stand-in received (target/cms-output):"
  cat target/cms-output/requests.log
fi
