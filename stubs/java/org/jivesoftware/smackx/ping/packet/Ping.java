// Stand-in for the XEP-0199 ping packet of the Android build of Smack 3 (not served; Smack 3.2.1
// has none): an IQ get holding <ping xmlns='urn:xmpp:ping'/>.
package org.jivesoftware.smackx.ping.packet;

import org.jivesoftware.smack.packet.IQ;

public class Ping extends IQ {
	public static final String NAMESPACE = "urn:xmpp:ping";

	// for the IQ provider (SmackAndroid.init)
	public Ping() {
	}

	public Ping(String from, String to) {
		setFrom(from);
		setTo(to);
	}

	@Override
	public String getChildElementXML() {
		return "<ping xmlns='" + NAMESPACE + "'/>";
	}
}
