#!/bin/bash
# Starts the catalog server stand-in (stubs/CatalogServer.java) on this machine, points the app at
# it through JIYING_SERVER, runs the given command and stops the server again.
cd "$(dirname "$0")/.."
PORT=${PORT:-8765}
java stubs/CatalogServer.java "$PORT" &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
for i in $(seq 1 50); do
  (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null && break
  sleep 0.2
done
export JIYING_SERVER="http://127.0.0.1:$PORT"
"$@"
