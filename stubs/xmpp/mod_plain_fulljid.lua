-- Part of this project's XMPP stand-in setup (stubs/xmpp): the app logs in with its full JID
-- ("node@<domain>", its messengerId) as the SASL PLAIN username, which Prosody refuses.
-- This strips "@<this host>" from the PLAIN authcid and refuses any other domain.
local base64 = require "util.encodings".base64;
local jid_split = require "util.jid".split;
local nameprep = require "util.encodings".stringprep.nameprep;
local st = require "util.stanza";

module:hook("stanza/urn:ietf:params:xml:ns:xmpp-sasl:auth", function(event)
	local session, stanza = event.origin, event.stanza;
	if session.type ~= "c2s_unauthed" or stanza.attr.mechanism ~= "PLAIN" then return; end
	local authz, authc, rest = (base64.decode(stanza:get_text() or "") or ""):match("^([^%z]*)%z([^%z]+)(%z.*)$");
	if not (authc and authc:find("@", 1, true)) then return; end
	local node, host = jid_split(authc);
	if not node or nameprep(host) ~= module.host then
		session.send(st.stanza("failure", { xmlns = "urn:ietf:params:xml:ns:xmpp-sasl" }):tag("not-authorized"));
		return true;
	end
	stanza[1] = base64.encode(authz.."\0"..node..rest);
end, 10);
