#!/usr/bin/env bash
# Stand-in for the game's update server, which is not part of this project:
# builds the stand-in client into stubs/served/client.jar, writes the version
# file (the first argument, 1 when none is given) and serves that folder on
# 127.0.0.1:8080, where launcher.properties points.
set -eu
here=$(cd "$(dirname "$0")" && pwd)
served="$here/served"
classes=$(mktemp -d)
mkdir -p "$served"
javac -d "$classes" "$here/StandInClient.java"
jar cfe "$served/client.jar" StandInClient -C "$classes" .
rm -rf "$classes"
echo "${1:-1}" > "$served/version.txt"
cd "$served"
exec python3 -m http.server 8080 --bind 127.0.0.1
