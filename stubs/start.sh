#!/usr/bin/env bash
# Starts the program here: the stand-in update host (stubs/server on 127.0.0.1:8000, which
# R.string.server_url names), then the launcher under Robolectric (StartApp), then stops the host.
# START_DATA=folder copies that folder into the app's data dir first (gles.txt, Data/lang.ini, ...).
set -u
cd "$(dirname "$0")/.."
python3 -m http.server 8000 --bind 127.0.0.1 --directory stubs/server >/dev/null 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
sleep 1
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false "$@"
