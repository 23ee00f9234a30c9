// Stand-in for the Android build of Smack 3 (not served), on top of the served Smack 3.2.1:
// init registers what Smack 3.2.1 lacks, the XEP-0199 ping IQ, so incoming pings parse into Ping.
package org.jivesoftware.smack;

import android.content.Context;

import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.ping.packet.Ping;

public class SmackAndroid {
	public static void init(Context context) {
		// Context goes unused here, unlike the real init.
		ProviderManager.getInstance().addIQProvider("ping", Ping.NAMESPACE, Ping.class);
	}
}
