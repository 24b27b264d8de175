package com.caltalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caltalix.sdk.app.Helper;
import com.caltalix.sdk.entity.Result;
import com.caltalix.sdk.entity.ResultConstants;
import com.caltalix.sdk.entity.SampleStore;
import com.caltalix.sdk.util.JacksonUtil;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * With the CA setting on, each org's user is registered and enrolled through the org's CA and the
 * chaincode jobs run as that user. Runs after NetworkJobsTest has set the network up.
 */
public class UserEnrollmentWithCaTest {
	private static final String RUN = String.valueOf(System.currentTimeMillis());

	@BeforeClass
	public static void turnTheCaOn() {
		// Read when the settings load, in this test's own JVM
		System.setProperty("ca.enabled", "true");
		System.setProperty("network.users", "user1" + RUN + ",user2" + RUN);
	}

	@Test
	public void enrollmentWithAWrongSecretIsRefusedThenUsersEnrollAndInvoke() throws Exception {
		// A user that counts as registered but has a wrong secret cannot enroll
		new SampleStore().getMember("user2" + RUN, "Org2").setEnrollmentSecret("wrong");
		Result refused = NetworkJobsTest.route("EnrollUser");
		assertEquals(ResultConstants.STATE_FAIL, refused.getResult());
		assertTrue(refused.getError().get(0).getStatement().startsWith("EnrollUser failed"));

		new SampleStore().getMember("user2" + RUN, "Org2").setEnrollmentSecret(null);
		assertEquals(ResultConstants.STATE_SUCCESS, NetworkJobsTest.route("EnrollUser").getResult());
		String cert = Helper.getOrg("Org1").getUser("user1" + RUN).getEnrollment().getCert();
		X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(cert.getBytes()));
		assertTrue(x509.getSubjectX500Principal().getName().contains("CN=user1" + RUN));

		String reply = SDK.invoke(NetworkJobsTest.saveMessage("ca" + RUN));
		assertEquals(reply, "00", JacksonUtil.extractJsonValue(reply, "retCode"));
		String found = SDK.query(NetworkJobsTest.findMessage("orderId", "ca" + RUN));
		assertEquals(found, "00", JacksonUtil.extractJsonValue(found, "retCode"));
	}
}
