// Stands in for io.ipfs.multiaddr.MultiAddress of the IPFS Java client (java-multiaddr): only the
// "/ip4/<host>/tcp/<port>" form that IPFSServices builds.
package io.ipfs.multiaddr;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MultiAddress {
	private final String host;
	private final int port;

	/** Host and port may be empty (Helper.chooseAvailableIPFSAddress gives "" when no node answers). */
	public MultiAddress(String address) {
		Matcher m = Pattern.compile("/ip4/([^/]*)/tcp/(\\d*)").matcher(address);
		if (!m.matches())
			throw new IllegalStateException("Unsupported multiaddress: " + address);
		host = m.group(1);
		port = m.group(2).isEmpty() ? -1 : Integer.parseInt(m.group(2));
	}

	public String getHost() {
		return host;
	}

	/** -1 when the address has no port. */
	public int getTCPPort() {
		return port;
	}
}
