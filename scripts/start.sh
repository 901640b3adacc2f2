#!/bin/sh
# The start command of the phone host (stubs/host, a stand-in for the Android phone): it starts the
# camera and web-services stand-ins, then the app from its manifest's launcher activity under
# Robolectric, and takes the commands screen, tap, press, type, swipe, back, wait, shot, allow, deny, wifi,
# shake, camera (on or off: the camera's power button), rotate and quit.
# Usage: scripts/start.sh [--phone FOLDER] [command-file]    (without a file, it reads the commands on standard input)
# --phone FOLDER: the phone is kept in FOLDER between starts (the app's data, permissions, shared storage);
# a start on it is the same phone starting the app again. Without it, each start is a new phone.
# CAMERA_ADDRESS: where the camera stand-in listens, on port 80 (default 127.0.0.1).
set -e
root=$(cd "$(dirname "$0")/.." && pwd)
classpath="$root/target/host-classpath.txt"
# Builds with Maven when nothing is built yet or a source changed since
if [ ! -f "$classpath" ] || [ -n "$(find "$root/pom.xml" "$root/src" "$root/stubs" -newer "$classpath" | head -n 1)" ]; then
    (cd "$root" && mvn -q test-compile dependency:build-classpath \
        -Dmdep.includeScope=test -Dmdep.outputFile="$classpath") </dev/null >&2
    touch "$classpath"
fi
exec java -Xmx2g -Drobolectric.usePreinstrumentedJars=false \
    -Dcamera.address="${CAMERA_ADDRESS:-127.0.0.1}" \
    -cp "$root/target/test-classes:$root/target/classes:$(cat "$classpath")" \
    standin.host.PhoneHost "$@"
