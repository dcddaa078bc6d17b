#!/usr/bin/env bash
# Starts the stand-in API server (stubs/server) for local runs of the app; it is not the real server.
# Usage: stubs/start-server.sh [port]   (default 8080). Compiles into target/stub-server first.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target/stub-server
javac -d target/stub-server $(find stubs/server -name '*.java')
exec java -cp target/stub-server stubserver.ApiServer "${1:-8080}" stubs/server-data.json
