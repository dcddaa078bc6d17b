#!/usr/bin/env bash
# Starts the app locally: the stand-in API server on this machine, then the app's launcher in its
# host, Robolectric, against it. Prints what the screen it reaches shows. Run `mvn -B test` first.
set -euo pipefail
cd "$(dirname "$0")/.."
port=${1:-8080}
bash stubs/start-server.sh "$port" > target/stub-server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for _ in $(seq 100); do
    grep -q "Stand-in API server on" target/stub-server.log 2>/dev/null && break
    sleep 0.2
done
mvn -B -q surefire:test -Dtest=StartApp -Dbase_url="http://127.0.0.1:$port" > target/start-app.log 2>&1 \
    || { cat target/start-app.log; exit 1; }
cat target/start-screen.txt
