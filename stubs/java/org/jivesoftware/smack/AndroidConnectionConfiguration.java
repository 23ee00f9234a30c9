// Stand-in for the Android build of Smack 3 (not served), on top of the served Smack 3.2.1:
// a connection configuration for the given host and port, the service name being the host.
package org.jivesoftware.smack;

public class AndroidConnectionConfiguration extends ConnectionConfiguration {
	public AndroidConnectionConfiguration(String host, int port) {
		super(host, port);
	}
}
