#!/bin/bash
# Stops the XMPP server started by stubs/xmpp/start.sh (pid file in stubs/run/xmpp).
cd "$(dirname "$0")/../.."
PID=$(cat stubs/run/xmpp/prosody.pid 2>/dev/null)
if [ -n "$PID" ] && grep -qs prosody "/proc/$PID/cmdline"; then
	kill "$PID"
	for i in $(seq 50); do kill -0 "$PID" 2>/dev/null || break; sleep 0.2; done
fi
rm -f stubs/run/xmpp/prosody.pid
