/*
 * Drives the SDK end to end through Router, the SDK facade and Helper, and checks each reply's
 * Result or message JSON against ids from errors.properties. The tests share state: the ledger and
 * the channel and chaincode records left by one test are used by the next. The name sorter runs
 * them in order because the t01 to t15 prefixes are zero-padded. Tests that change settings
 * through system properties restore them in finally blocks.
 */
package com.caltalix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.caltalix.model.FileInfo.FileInfo;
import com.caltalix.model.Message.Message;
import com.caltalix.sdk.app.Helper;
import com.caltalix.sdk.app.IPFSServices;
import com.caltalix.sdk.app.Router;
import com.caltalix.sdk.entity.Result;
import com.caltalix.sdk.entity.ResultConstants;
import com.caltalix.sdk.entity.TransactionLog;
import com.caltalix.sdk.sql.DAO.SDKDAO;
import com.caltalix.sdk.util.ConfigHelper;
import com.caltalix.sdk.util.JacksonUtil;
import com.caltalix.sdk.util.ModelHelper;
import com.caltalix.sdk.util.PropertiesUtil;
import com.caltalix.sdk.util.SessionUtil;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;

import org.hyperledger.fabric.sdk.BlockInfo;
import org.hyperledger.fabric.sdk.BlockInfo.TransactionEnvelopeInfo;
import org.hyperledger.fabric.sdk.Channel;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Every job of the SDK in the order a user runs them, against the stand-ins that
 * stubs/services.sh starts fresh: network setup, chaincode jobs, channel queries, chain data in the
 * database, file jobs, the channel config update, the asynchronous invoke and the upgrade.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetworkJobsTest {
	private static final String ORG = "Org1";
	private static final String PEER = "peer0.org1.example.com";
	private static final String USER = "Org1Admin";
	/**
	 * A millisecond stamp added to order ids, file ids and channel names, so each run's keys
	 * differ from those of earlier runs on the same ledger.
	 */
	private static final String RUN = String.valueOf(System.currentTimeMillis());

	/**
	 * readResultValue never returns null and always fills the error list and content, so tests
	 * read getError and getResult without null checks. A reply that is not a Result becomes an
	 * empty one, which then fails the state assertions.
	 */
	static Result route(String method) {
		return JacksonUtil.readResultValue(Router.routeMethods(method));
	}

	static Result route(String method, String function, String argument, String chaincodePath) {
		return JacksonUtil.readResultValue(Router.routeMethods(method, ORG, PEER, USER, function, argument, chaincodePath));
	}

	static String saveMessage(String orderId) {
		// The order is a JSON string inside the data item, hence two levels of escaping.
		// saveMessage("o1") gives an item whose content text is {"orderId":"o1","amount":"5"}.
		return "{\"tranCode\":\"SaveOrder\",\"data\":[{\"dataType\":\"Order\",\"content\":\"{\\\"orderId\\\":\\\"" + orderId
				+ "\\\",\\\"amount\\\":\\\"5\\\"}\"}]}";
	}

	static String findMessage(String name, String value) {
		// Values are spliced in unescaped, so they must hold no quotes or backslashes.
		// findMessage("orderId", "o1") gives
		// {"tranCode":"FindOrder","args":[{"name":"orderId","value":"o1"}]}.
		return "{\"tranCode\":\"FindOrder\",\"args\":[{\"name\":\"" + name + "\",\"value\":\"" + value + "\"}]}";
	}

	private static String queryChannel(String queryType, String argType, String arg) {
		Result result = route("QueryChannel", "QueryChannel",
				"{\"queryType\":\"" + queryType + "\",\"argType\":\"" + argType + "\",\"arg\":\"" + arg + "\"}", null);
		// The error list serves as the assertion message, so a failed query shows its reasons.
		assertEquals(result.getError().toString(), ResultConstants.STATE_SUCCESS, result.getResult());
		return result.getContent().toString();
	}

	private static String errorCode(Result result, int index) {
		// Throws IndexOutOfBoundsException, failing the test, when the reply has fewer than index
		// + 1 errors.
		return result.getError().get(index).getCode();
	}

	@Test
	public void t01_enrollUserForEveryOrg() {
		assertEquals(ResultConstants.STATE_SUCCESS, route("EnrollUser").getResult());
	}

	@Test
	public void t02_createChannelOnce() throws Exception {
		// An org with no orderer cannot create the channel, and the reply says so
		System.setProperty("org.Org1.orderers", "");
		// ConfigUtil applies system properties only while loading, and only to keys the file
		// already has. So the empty orderer list takes effect only once the settings are read
		// again, and only if config.properties defines org.Org1.orderers.
		Helper.clearConfig();
		try {
			Result noOrderer = route("CreateChannel");
			assertEquals(ResultConstants.STATE_FAIL, noOrderer.getResult());
			assertEquals(PropertiesUtil.getInstance().getErrId(PropertiesUtil.OtherExceptionId), errorCode(noOrderer, 0));
		} finally {
			// Cleared and rebuilt in finally, so even a failed assertion leaves the file's
			// orderers in place for the creation below and for later tests.
			System.clearProperty("org.Org1.orderers");
			Helper.clearConfig();
		}

		assertEquals(ResultConstants.STATE_SUCCESS, route("CreateChannel").getResult());
		Result again = route("CreateChannel");
		assertEquals(ResultConstants.STATE_FAIL, again.getResult());
		assertEquals(PropertiesUtil.getInstance().getErrId(PropertiesUtil.ChannelExistId), errorCode(again, 0));
	}

	@Test
	public void t03_joinEveryPeerOnce() {
		assertEquals(ResultConstants.STATE_SUCCESS, route("JoinChannel").getResult());
		Result again = route("JoinChannel");
		assertEquals(ResultConstants.STATE_FAIL, again.getResult());
		// The repeat join is expected to give two errors, the second carrying the PeerJoined id;
		// the first error is not checked.
		assertEquals(2, again.getError().size());
		assertEquals(PropertiesUtil.getInstance().getErrId(PropertiesUtil.PeerJoinedId), errorCode(again, 1));
	}

	@Test
	public void t04_installChaincodeOnEveryPeer() throws Exception {
		assertEquals(ResultConstants.STATE_SUCCESS, route("InstallChaincode").getResult());
		// The record has the form name#path#version; t14 shows the last part moving to 2 after the
		// upgrade.
		assertEquals("mycc#github.com/mycc#1", Helper.getChaincodesInfoForChannel("mychannel", "mycc", "Installed"));

		// A peer that refuses the install fails the job with its reason
		Result again = route("InstallChaincode");
		assertEquals(ResultConstants.STATE_FAIL, again.getResult());
		assertEquals(2, again.getError().size());
		assertEquals(PropertiesUtil.getInstance().getErrId(PropertiesUtil.EndorserNotEnoughId), errorCode(again, 1));
	}

	@Test
	public void t05_restoreChannelFromTheStore() throws Exception {
		Helper.clearConfig();
		// After clearConfig drops the cached setup, restoreChannel must bring the channel back
		// from stored records, initialized and holding both peers.
		SDK.restoreChannel();
		Channel channel = Helper.getChannelForOrg("mychannel", ORG, true, null);
		assertTrue(channel.isInitialized());
		assertEquals(2, channel.getPeers().size());

		// Nothing runs a chaincode that is installed but not yet instantiated
		Result notInstantiated = route("InvokeChaincode", "Invoke", saveMessage("x" + RUN), "");
		assertEquals(PropertiesUtil.getInstance().getErrId(PropertiesUtil.ChaincodeNotExistId), errorCode(notInstantiated, 0));
	}

	@Test
	public void t06_instantiateChaincode() throws Exception {
		Result result = route("InstantiateChaincode", "init", "{}", "");
		assertEquals(result.getError().toString(), ResultConstants.STATE_SUCCESS, result.getResult());
		assertEquals("mycc#github.com/mycc#1", Helper.getChaincodesInfoForChannel("mychannel", "mycc", "Instantiated"));
	}

	@Test
	public void t07_invokeThenQuery() {
		String reply = SDK.invoke(saveMessage("o" + RUN));
		// The reply itself is the assertion message. The test treats return code "00" as success
		// and "11" as failure.
		assertEquals(reply, "00", JacksonUtil.extractJsonValue(reply, "retCode"));

		Message found = ModelHelper.transferMessageToBusinessObj(SDK.query(findMessage("orderId", "o" + RUN)));
		assertEquals("00", found.getRetCode());
		assertEquals(1, found.getData().size());
		assertTrue(found.getData().get(0).getContent().contains("o" + RUN));

		Message missing = ModelHelper.transferMessageToBusinessObj(SDK.query(findMessage("orderId", "none" + RUN)));
		assertEquals("11", missing.getRetCode());
		assertEquals(1, missing.getError().size());

		// A function the chaincode refuses fails the endorsement of a query and of an invoke
		assertEquals(PropertiesUtil.getInstance().getErrId(PropertiesUtil.ProposalFailedId),
				errorCode(route("QueryChaincode", "Nothing", findMessage("orderId", "o" + RUN), ""), 0));
		Result refusedInvoke = route("InvokeChaincode", "Nothing", saveMessage("n" + RUN), "");
		assertEquals(PropertiesUtil.getInstance().getErrId(PropertiesUtil.EndorserNotEnoughId),
				errorCode(refusedInvoke, refusedInvoke.getError().size() - 1));

		// An invoke without data is refused by the chaincode and its error kept in the reply
		String refused = SDK.invoke("{\"tranCode\":\"SaveOrder\"}");
		assertEquals("11", JacksonUtil.extractJsonValue(refused, "retCode"));
		// extractErrorList gives null only when the "error" key is absent, so this checks that the
		// key is present in the reply.
		assertNotNull(JacksonUtil.extractErrorList(refused, "error"));
	}

	@Test
	public void t08_roundQueryAndTransactionStatus() {
		Result invoked = route("InvokeChaincode", "Invoke", saveMessage("r" + RUN), "");
		assertEquals(ResultConstants.STATE_SUCCESS, invoked.getResult());
		// The Result's message holds JSON with a TransactionId field, and extractJsonValue returns
		// its text.
		String txId = JacksonUtil.extractJsonValue(invoked.getMessage().toString(), "TransactionId");

		Message found = ModelHelper.transferMessageToBusinessObj(SDK.roundQuery(findMessage("orderId", "r" + RUN)));
		assertEquals("00", found.getRetCode());
		assertTrue(SDK.queryTxStatus("{\"txId\":\"" + txId + "\"}"));
		assertFalse(SDK.queryTxStatus("{\"txId\":\"unknown" + RUN + "\"}"));
	}

	@Test
	public void t09_queryChannel() {
		String info = queryChannel("ChannelInfo", "ChannelInfo", "mychannel");
		// Blocks are numbered from 0, so the height is also the number of the next block. With
		// height 5, the current hash belongs to block 4 and the next transaction lands in block 5.
		long height = Long.parseLong(JacksonUtil.extractJsonValue(info, "height"));
		String lastHash = JacksonUtil.extractJsonValue(info, "chainCurrentHash");

		String byNumber = queryChannel("BlockInfo", "BlockNumber", "1");
		assertEquals("1", JacksonUtil.extractJsonValue(byNumber, "blockNumber"));
		String byHash = queryChannel("BlockInfo", "BlockHash", lastHash);
		assertEquals(String.valueOf(height - 1), JacksonUtil.extractJsonValue(byHash, "blockNumber"));

		Result invoked = route("InvokeChaincode", "Invoke", saveMessage("q" + RUN), "");
		String txId = JacksonUtil.extractJsonValue(invoked.getMessage().toString(), "TransactionId");
		String byTx = queryChannel("BlockInfo", "TxID", txId);
		// The invoke made after the height was read is expected to land in the block numbered by
		// that old height.
		assertEquals(String.valueOf(height), JacksonUtil.extractJsonValue(byTx, "blockNumber"));
		assertEquals("true", JacksonUtil.extractJsonValue(queryChannel("TransactionInfo", "TransactionInfo", txId), "result"));

		Result unknown = route("QueryChannel", "QueryChannel", "{\"queryType\":\"Nothing\",\"argType\":\"x\",\"arg\":\"1\"}", null);
		assertEquals(ResultConstants.STATE_FAIL, unknown.getResult());
		assertEquals(PropertiesUtil.getInstance().getErrId(PropertiesUtil.ArgMissInvalidId), errorCode(unknown, 0));
	}

	@Test
	public void t10_chainDataInTheDatabase() throws Exception {
		// The period runs from today to today, and the counts below assume every block was made
		// today on the local clock.
		String today = LocalDate.now().toString();
		String period = "{\"startDate\":\"" + today + "\",\"endDate\":\"" + today + "\"}";
		// Syncs the database with the chain before the counts are taken, so its figures can match
		// the channel's.
		SDK.updateChainInfoInDB("{}");
		Channel channel = Helper.getChannelForOrg("mychannel", ORG, true, null);
		long height = channel.queryBlockchainInfo().getHeight();
		int transactions = 0;
		// Sums the envelopes of blocks 0 to height - 1 to get the transaction count the database
		// should report.
		for (long number = 0; number < height; number++) {
			transactions += channel.queryBlockByNumber(number).getEnvelopeCount();
		}

		String chainInfo = SDK.queryChainInfo(period);
		assertEquals(String.valueOf(height), JacksonUtil.extractJsonValue(chainInfo, "blockCount"));
		assertEquals(String.valueOf(transactions), JacksonUtil.extractJsonValue(chainInfo, "transactionCount"));
		// blockTimeChainMap and transTimeChainMap are JSON objects keyed by date; the inner
		// extract reads today's entry.
		assertEquals(String.valueOf(height), JacksonUtil.extractJsonValue(
				JacksonUtil.extractJsonValue(chainInfo, "blockTimeChainMap"), today));
		assertEquals(JacksonUtil.extractJsonValue(chainInfo, "transactionCount"), JacksonUtil.extractJsonValue(
				JacksonUtil.extractJsonValue(chainInfo, "transTimeChainMap"), today));
		assertEquals("3", JacksonUtil.extractJsonValue(chainInfo, "nodeCount"));
		assertEquals("1", JacksonUtil.extractJsonValue(chainInfo, "chaincodeCount"));

		// A second sync straight after the first must add no blocks and leave the block count
		// unchanged.
		assertEquals("0", JacksonUtil.extractJsonValue(SDK.updateChainInfoInDB("{}"), "addedBlocks"));
		assertEquals(String.valueOf(height), JacksonUtil.extractJsonValue(SDK.queryChainInfo(period), "blockCount"));

		String empty = SDK.queryChainInfo("{\"startDate\":\"2000-01-01\",\"endDate\":\"2000-01-02\"}");
		assertEquals("0", JacksonUtil.extractJsonValue(empty, "blockCount"));
		assertEquals("0", JacksonUtil.extractJsonValue(empty, "transactionCount"));
	}

	@Test
	public void t11_fileJobsThroughIpfs() throws Exception {
		File one = File.createTempFile("one", ".txt");
		File two = File.createTempFile("two", ".txt");
		Files.write(one.toPath(), ("first file " + RUN).getBytes());
		Files.write(two.toPath(), ("second file " + RUN).getBytes());
		FileInfo infoOne = new FileInfo();
		infoOne.setFileId("f1" + RUN);
		FileInfo infoTwo = new FileInfo();
		infoTwo.setFileId("f2" + RUN);

		// Ids and files pair by position in the two lists. fileInvoke fills each FileInfo's hash
		// and upload time in place, which the next lines read from the same objects.
		String reply = SDK.fileInvoke(saveMessage("file" + RUN), Arrays.asList(infoOne, infoTwo), Arrays.asList(one, two));
		assertEquals(reply, "00", JacksonUtil.extractJsonValue(reply, "retCode"));
		assertTrue(infoOne.getFileHash().startsWith("Qm"));
		assertNotNull(infoTwo.getUploadTime());

		assertArrayEquals(Files.readAllBytes(two.toPath()), SDK.fileQuery(findMessage("fileId", "f2" + RUN)));
		assertNull(SDK.fileQuery(findMessage("fileId", "")));

		// The comparison result is the text "true" or "false" in the content of the first data
		// item.
		Message same = ModelHelper.transferMessageToBusinessObj(SDK.fileCompareQuery(findMessage("fileId", "f1" + RUN), one));
		assertEquals("true", same.getData().get(0).getContent());
		Message changed = ModelHelper.transferMessageToBusinessObj(SDK.fileCompareQuery(findMessage("fileId", "f1" + RUN), two));
		assertEquals("false", changed.getData().get(0).getContent());

		// Checks the chosen IPFS node directly, outside the SDK's file jobs, to confirm that both
		// uploaded hashes are stored there.
		String[] node = Helper.chooseAvailableIPFSAddress();
		assertTrue(IPFSServices.compareFile(node, one, infoOne.getFileHash()));
		assertTrue(IPFSServices.getAllFileHashes(node).contains(infoTwo.getFileHash()));
	}

	@Test
	public void t12_updateChannelConfig() {
		// Each %s lands inside a JSON string. The Java literal \\\"max_message_count\\\": 10
		// becomes \"max_message_count\": 10 in the request text and "max_message_count": 10 once
		// parsed.
		String request = "{\"ordererDomainName\":\"example.com\",\"originalConfig\":\"%s\",\"updatedConfig\":\"%s\"}";
		assertEquals("Updated", SDK.updateChannelConfigs(String.format(request,
				"\\\"max_message_count\\\": 10", "\\\"max_message_count\\\": 20")));

		String notFound = SDK.updateChannelConfigs(String.format(request, "\\\"max_message_count\\\": 10", "\\\"max_message_count\\\": 30"));
		// The failed reply shows the decoded config, which now holds the new value
		String statement = JacksonUtil.extractErrorList(notFound, "error").getError().get(0).getStatement();
		assertTrue(statement, statement.startsWith("Did not find expected"));
		assertTrue(statement, statement.contains("\"max_message_count\": 20"));

		// An empty updatedConfig is expected to be refused with code "11" and a statement naming
		// that field.
		String missing = SDK.updateChannelConfigs(String.format(request, "\\\"max_message_count\\\": 20", ""));
		assertEquals("11", JacksonUtil.extractJsonValue(missing, "retCode"));
		assertTrue(JacksonUtil.extractErrorList(missing, "error").getError().get(0).getStatement().contains("'updatedConfig'"));
	}

	@Test
	public void t13_asynchronousInvokeIsLogged() throws Exception {
		// load overrides only keys that config.properties defines, so this takes effect only if
		// the file has invoke.async. customizeConfig reloads the settings so the new value is
		// read.
		System.setProperty("invoke.async", "true");
		new ConfigHelper().customizeConfig();
		try {
			// Stored per thread, so it must be set on the thread that invokes; the log is expected
			// to carry this user id.
			SessionUtil.setCurrentLoginUser("loginUser", "loginOrg");
			assertEquals("00", JacksonUtil.extractJsonValue(SDK.invoke(saveMessage("s" + RUN)), "retCode"));
			Result invoked = route("InvokeChaincode", "Invoke", saveMessage("a" + RUN), "");
			assertEquals(ResultConstants.STATE_SUCCESS, invoked.getResult());
			String txId = JacksonUtil.extractJsonValue(invoked.getMessage().toString(), "TransactionId");
			TransactionLog log = new SDKDAO().getTranscationLogById(txId);
			assertEquals("loginUser", log.getUserId());
			assertEquals("SaveOrder", log.getItemType());
			// Polls up to 60 times at 500 ms, about 30 seconds, for the asynchronous commit to
			// mark the log Success. The assertion after the loop fails if that never happens.
			for (int i = 0; i < 60 && !"Success".equals(log.getTransactionStatus()); i++) {
				Thread.sleep(500);
				log = new SDKDAO().getTranscationLogById(txId);
			}
			assertEquals("Success", log.getTransactionStatus());

			// A transaction whose log cannot be written is not sent, and the invoke fails
			SessionUtil.setCurrentLoginUser(String.format("%070d", 7), "loginOrg");
			// "%070d" of 7 is a 70-character user id, 69 zeros and a 7, whose log write the test
			// expects to be refused. No log row may then exist under the returned transaction id.
			Result unlogged = route("InvokeChaincode", "Invoke", saveMessage("u" + RUN), "");
			assertEquals(ResultConstants.STATE_FAIL, unlogged.getResult());
			assertNull(new SDKDAO().getTranscationLogById(JacksonUtil.extractJsonValue(unlogged.getMessage().toString(), "TransactionId")));
		} finally {
			// Clearing and then reloading puts invoke.async back to the file's value for the
			// following tests.
			System.clearProperty("invoke.async");
			new ConfigHelper().customizeConfig();
		}
	}

	@Test
	public void t14_upgradeChaincodeToTheNextVersion() throws Exception {
		// A null argument and the chaincode path github.com/mycc move the record's version from 1
		// to 2.
		Result result = route("UpgradeChaincode", "init", null, "github.com/mycc");
		assertEquals(result.getError().toString(), ResultConstants.STATE_SUCCESS, result.getResult());
		assertEquals("mycc#github.com/mycc#2", Helper.getChaincodesInfoForChannel("mychannel", "mycc", "Instantiated"));
		Channel channel = Helper.getChannelForOrg("mychannel", ORG, true, null);
		assertEquals("2", channel.queryInstantiatedChaincodes(channel.getPeers().iterator().next()).get(0).getVersion());
		// The order saved in t07 must still be found, so the chaincode's state survives the
		// upgrade.
		assertEquals("00", ModelHelper.transferMessageToBusinessObj(SDK.query(findMessage("orderId", "o" + RUN))).getRetCode());

		// The peer of every org endorses the upgrade
		BlockInfo block = channel.queryBlockByNumber(channel.queryBlockchainInfo().getHeight() - 1);
		// The last block, numbered height - 1, holds the upgrade; the first action of its first
		// envelope must carry two endorsements.
		assertEquals(2, ((TransactionEnvelopeInfo) block.getEnvelopeInfo(0)).getTransactionActionInfo(0).getEndorsementsCount());
	}

	@Test
	public void t15_recordsOfASecondChannel() throws Exception {
		String other = "other" + RUN;
		// A channel object made only in memory under a name unique to this run; the records below
		// are set for it directly.
		Helper.setChannel(other, Helper.getClient().newChannel(other));
		Helper.setOrgsForChannel(other, ORG);
		Helper.setChaincodesInfoForChannel(other, "cc#path#1", "Installed");
		Helper.setChaincodesInfoForChannel(other, "cc#path#1", "Instantiated");
		assertEquals(Collections.singleton(ORG), Helper.getOrgsForChannel(other));

		// With the memory cache rebuilt from the other channel, mychannel's records come from the store
		Helper.clearConfig();
		Helper.checkConfig();
		assertEquals("cc#path#1", Helper.getChaincodesInfoForChannel(other, "cc", "Installed"));
		assertEquals("cc#path#1", Helper.getChaincodesInfoForChannel(other, "cc", "Instantiated"));
		assertEquals("mycc#github.com/mycc#2", Helper.getChaincodesInfoForChannel("mychannel", "mycc", "Installed"));
		assertEquals("mycc#github.com/mycc#2", Helper.getChaincodesInfoForChannel("mychannel", "mycc", "Instantiated"));
	}
}
