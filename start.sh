#!/usr/bin/env bash
# Starts the stub content server of stubs/ and the MIDlet in MicroEmulator's phone window
# (under Xvfb when there is no display). Keys: arrows, Enter = select, F1/F2 = soft keys.
set -e
cd "$(dirname "$0")"
ME=$HOME/.m2/repository/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar
mvn -q package -DskipTests
[ -f "$ME" ] || mvn -q dependency:get -Dartifact=org.microemu:microemulator:2.0.4
java stubs/ContentServer.java 8765 target/outbox.log &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
if [ -z "$DISPLAY" ]; then
  command -v Xvfb >/dev/null || apt-get install -y -qq xvfb >/dev/null
  Xvfb :77 -screen 0 800x600x24 -nolisten tcp &
  trap 'kill $SERVER $! 2>/dev/null' EXIT
  export DISPLAY=:77
fi
for i in $(seq 100); do (echo > /dev/tcp/127.0.0.1/8765) 2>/dev/null && break; sleep 0.2; done
java -Duser.home="${MIDLET_HOME:-$PWD/target/phone}" -cp "$ME:target/mobiviewer-1.0.jar:device" \
  org.microemu.app.Main --logCallLocation false --device org/microemu/device/default/moto.xml \
  mobi.calrero.MobiViewer "$@"
