/*
 * Writes through SampleStore, SampleNetwork, SampleUser and SDKDAO to the database, then reads the
 * rows back through newly made objects. Each check therefore depends on the data having been
 * saved, not only held by the object that wrote it.
 */
package com.caltalix.sdk.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.caltalix.sdk.sql.DAO.SDKDAO;

import java.security.KeyPairGenerator;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

/**
 * The database under the store and the DAO (MariaDB started by stubs/services.sh).
 */
public class StoreTest {
	/**
	 * A per-run suffix on every key and id keeps rows left by earlier runs on the same database
	 * from clashing with this run.
	 */
	private final String suffix = String.valueOf(System.nanoTime());

	@Test
	public void setValueInsertsThenUpdates() {
		SampleStore store = new SampleStore();
		assertNull(store.getValue("key" + suffix));
		store.setValue("key" + suffix, "one");
		// The second write to an existing key must replace the value rather than fail.
		store.setValue("key" + suffix, "two");
		assertEquals("two", new SampleStore().getValue("key" + suffix));
	}

	@Test
	public void networkRecordIsReadBackWithItsChannelsAndChaincodes() {
		SampleNetwork network = new SampleNetwork("net" + suffix, new SampleStore());
		network.setChannels(new HashSet<String>(Collections.singleton("ch")));
		Map<String, Map<String, String>> installed = new HashMap<String, Map<String, String>>();
		installed.put("ch", new HashMap<String, String>(Collections.singletonMap("cc", "cc#path#1")));
		network.setChannelInstalledChaincodesInfoMap(installed);

		// A second SampleNetwork with the same name must see the channel and the chaincode entry,
		// so the setters above must save as they are called, with no separate save step.
		SampleNetwork restored = new SampleNetwork("net" + suffix, new SampleStore());
		assertTrue(restored.getChannels().contains("ch"));
		assertEquals("cc#path#1", restored.getChannelInstalledChaincodesInfoMap().get("ch").get("cc"));
	}

	@Test
	public void userEnrollmentAndSecretAreRestoredFromTheStore() throws Exception {
		SampleUser user = new SampleUser("user" + suffix, "Org1", new SampleStore());
		assertFalse(user.isEnrolled());
		user.setEnrollmentSecret("secret");
		user.setMspId("Org1MSP");
		user.setEnrollment(new SampleStore.SampleStoreEnrollement(
				KeyPairGenerator.getInstance("EC").generateKeyPair().getPrivate(), "CERT"));

		// This test relies on setting the secret alone for isRegistered to hold after the restore.
		// The certificate is kept as plain text, as the arbitrary "CERT" shows.
		SampleUser restored = new SampleStore().getMember("user" + suffix, "Org1");
		assertTrue(restored.isEnrolled());
		assertTrue(restored.isRegistered());
		assertEquals("CERT", restored.getEnrollment().getCert());
		assertEquals("secret", restored.getEnrollmentSecret());
		assertEquals("Org1MSP", restored.getMspId());
	}

	@Test
	public void transactionLogIsWrittenUpdatedReadAndDeleted() throws Exception {
		SDKDAO db = new SDKDAO();
		TransactionLog log = new TransactionLog();
		log.setTransactionId("tx" + suffix);
		log.setTransactionStatus("Waiting");
		log.setItemContent("{}");
		log.setUpdateTime(new Timestamp(System.currentTimeMillis()));
		assertEquals(1, db.addTranscationLog(log));

		Map<String, Object> callback = new HashMap<String, Object>();
		callback.put("callbackJson", "{\"a\":1}");
		callback.put("transactionId", "tx" + suffix);
		db.updateTransactionLogCallbackJsonById(callback);
		// The update carries no item content, yet the read below still finds "{}", so updating by
		// id must leave the fields it does not set as they were.
		TransactionLog update = new TransactionLog();
		update.setTransactionId("tx" + suffix);
		update.setTransactionStatus("Success");
		update.setErrMsg("");
		assertEquals(1, db.updateTranscationLogById(update));

		TransactionLog read = db.getTranscationLogById("tx" + suffix);
		assertEquals("Success", read.getTransactionStatus());
		assertEquals("{\"a\":1}", read.getCallbackJson());
		assertEquals("{}", read.getItemContent());
		assertEquals(1, db.deleteTranscationLogById("tx" + suffix));
		assertNull(db.getTranscationLogById("tx" + suffix));
	}
}
