package com.caltalix;

import static org.junit.Assert.assertArrayEquals;

import com.caltalix.sdk.app.Helper;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * With Org1's only peer down, every call goes to the peer that answers.
 */
public class PeerChoiceTest {

	@BeforeClass
	public static void takeOrg1PeerDown() {
		// Nothing listens on this port; the settings are read after this, in this test's own JVM
		System.setProperty("org.Org1.peers", "peer0.org1.example.com@grpc://127.0.0.1:7999");
	}

	@Test
	public void callsGoToTheReachablePeer() {
		for (int i = 0; i < 6; i++) {
			assertArrayEquals(new String[] { "Org2", "peer0.org2.example.com", "Org2Admin" },
					Helper.chooseAvailableOrgPeerAndUser());
		}
	}
}
