#!/bin/bash
# Stops the backend stand-in started by stubs/backend/start.sh (pid file in stubs/run/backend).
cd "$(dirname "$0")/../.."
PID=$(cat stubs/run/backend/backend.pid 2>/dev/null)
if [ -n "$PID" ] && grep -qs backend.Backend "/proc/$PID/cmdline"; then
	kill "$PID"
	for i in $(seq 50); do kill -0 "$PID" 2>/dev/null || break; sleep 0.2; done
fi
rm -f stubs/run/backend/backend.pid
