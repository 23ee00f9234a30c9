#!/bin/bash
# Starts the app's XMPP server: the real Prosody from Debian, set up by this project from stubs/seed.json
# (config from prosody.cfg.lua, self-signed certificate, SQLite in WAL mode, one account per seed user:
# messengerId with md5hex(API password)). Loopback only; XMPP_PORT overrides the seed's port. Safe to run twice.
set -e
cd "$(dirname "$0")/../.."
ROOT=$PWD RUN=$PWD/stubs/run/xmpp SEED=${SEED:-stubs/seed.json}
mkdir -p "$RUN"
VARS=$(python3 - "$SEED" "$RUN/groups.txt" <<'PY'
import json, sys, shlex, hashlib
seed = json.load(open(sys.argv[1], encoding="utf-8"))
s = seed["settings"]
for k in ("xmppHost", "xmppDomain", "xmppPort", "groupChatService", "prosodyDb", "prosodyConfig"):
    print("%s=%s" % (k, shlex.quote(str(s[k]))))
depts = {}
for u in seed["users"]:
    depts.setdefault(u.get("deptNm") or "-", []).append(u)
# every colleague in everyone's roster: one public group ("+") per department
with open(sys.argv[2], "w", encoding="utf-8") as f:
    for d, us in depts.items():
        f.write("[+%s]\n" % d + "".join("%s=%s\n" % (u["messengerId"], u.get("name", "")) for u in us))
print("USERS=%s" % shlex.quote(" ".join("%s:%s" % (u["messengerId"].split("@")[0],
      hashlib.md5(u["password"].encode("utf-8")).hexdigest()) for u in seed["users"])))
PY
)
eval "$VARS"
PORT=${XMPP_PORT:-$xmppPort} CFG=$ROOT/$prosodyConfig DB=$ROOT/$prosodyDb
[ -s "$RUN/$xmppDomain.key" ] || openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=$xmppDomain" \
	-keyout "$RUN/$xmppDomain.key" -out "$RUN/$xmppDomain.crt" 2>/dev/null
sed -e "s|@RUN@|$RUN|g; s|@XMPP@|$ROOT/stubs/xmpp|g; s|@HOST@|$xmppHost|g; s|@PORT@|$PORT|g" \
	-e "s|@DB@|$DB|g; s|@DOMAIN@|$xmppDomain|g; s|@MUC@|$groupChatService|g" stubs/xmpp/prosody.cfg.lua > "$CFG"
PID=$(cat "$RUN/prosody.pid" 2>/dev/null || true)
if [ -n "$PID" ] && grep -qs prosody "/proc/$PID/cmdline"; then RUNNING=1; else RUNNING=; fi
[ -n "$RUNNING" ] || sqlite3 "$DB" 'PRAGMA journal_mode=WAL;' >/dev/null
for u in $USERS; do prosodyctl --config "$CFG" register "${u%%:*}" "$xmppDomain" "${u#*:}"; done
[ -n "$RUNNING" ] || prosody --config "$CFG" -D
for i in $(seq 100); do
	(echo > "/dev/tcp/$xmppHost/$PORT") 2>/dev/null && { echo "prosody on $xmppHost:$PORT"; exit 0; }
	sleep 0.2
done
echo "prosody did not answer on $xmppHost:$PORT, see $RUN/prosody.err" >&2; exit 1
