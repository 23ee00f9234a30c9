#!/bin/bash
# Starts the company backend stand-in (stubs/backend, seed stubs/seed.json) on loopback in the background:
# builds it if needed, pid and log in stubs/run/backend, waits until http://127.0.0.1:$BACKEND_PORT/rest/ answers.
# BACKEND_PORT / XMPP_PORT override the seed's ports (SEED another seed file). Safe to run twice.
set -e
cd "$(dirname "$0")/../.."
ROOT=$PWD RUN=$PWD/stubs/run/backend B=stubs/backend SEED=${SEED:-stubs/seed.json}
PORT=${BACKEND_PORT:-$(grep -o '"httpPort": *[0-9]*' "$SEED" | grep -o '[0-9]*$')}
answers() { (exec 3<>"/dev/tcp/127.0.0.1/$PORT" && printf 'GET /rest/ HTTP/1.0\r\n\r\n' >&3 && grep -q '"retCd":0' <&3) 2>/dev/null; }
mkdir -p "$RUN"
PID=$(cat "$RUN/backend.pid" 2>/dev/null || true)
if [ -n "$PID" ] && grep -qs backend.Backend "/proc/$PID/cmdline"; then
	answers && { echo "backend on http://127.0.0.1:$PORT/rest/"; exit 0; }
	$B/stop.sh
fi
if [ ! -s $B/target/classpath.txt ] || [ -n "$(find $B/src $B/pom.xml -newer $B/target/classpath.txt)" ]; then
	(cd $B && { mvn -B -q -o compile >/dev/null 2>&1 || mvn -B -q compile; })
fi
BACKEND_PORT=$PORT nohup java -Djava.awt.headless=true -cp "$B/target/classes:$(cat $B/target/classpath.txt)" backend.Backend "$ROOT" "$SEED" >> "$RUN/backend.log" 2>&1 &
echo $! > "$RUN/backend.pid"
for i in $(seq 150); do
	answers && { echo "backend on http://127.0.0.1:$PORT/rest/"; exit 0; }
	kill -0 $! 2>/dev/null || break
	sleep 0.2
done
echo "backend did not answer on http://127.0.0.1:$PORT/rest/, see $RUN/backend.log" >&2; exit 1
