-- Config of the real Prosody 0.12 (Debian package) that serves the app's XMPP messaging in this project.
-- Template: stubs/xmpp/start.sh fills the @...@ values from stubs/seed.json and writes it to stubs/run/xmpp.
-- Loopback only, no s2s, data in SQLite (WAL) which the backend stand-in reads for room history and members.

run_as_root = true
pidfile = "@RUN@/prosody.pid"
data_path = "@RUN@"
log = { info = "@RUN@/prosody.log"; error = "@RUN@/prosody.err" }
plugin_paths = { "@XMPP@" }

interfaces = { "@HOST@" }
c2s_ports = { @PORT@ }
modules_disabled = { "s2s" }

modules_enabled = { "roster"; "saslauth"; "tls"; "disco"; "ping"; "vcard"; "register"; "groups"; "plain_fulljid" }
allow_registration = false
groups_file = "@RUN@/groups.txt"

authentication = "internal_hashed"
storage = "sql"
sql = { driver = "SQLite3"; database = "@DB@" }
certificates = "@RUN@"

VirtualHost "@DOMAIN@"

Component "@MUC@" "muc"
	modules_enabled = { "muc_mam" }
	muc_log_all_rooms = true
	muc_log_presences = true
	muc_log_expires_after = "never"
	muc_room_default_persistent = true
	muc_room_default_members_only = true
	muc_room_default_allow_member_invites = true
	muc_room_default_history_length = 0
