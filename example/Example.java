/*
 * Drives the SDK end to end as a calling application would, printing each job's reply as "job =>
 * reply". It sets the login user first, then sets up the network through Router: enroll, create
 * and join the channel, install and instantiate the chaincode. Next it saves an order and reads it
 * back three ways, then looks up the invoke's transaction id and asks for that transaction's
 * status. After that it stores two temp files and compares them against the stored record, and
 * finally exercises the chain-info, channel-config, restore, query and upgrade jobs.
 */
import com.caltalix.SDK;
import com.caltalix.model.FileInfo.FileInfo;
import com.caltalix.sdk.app.Router;
import com.caltalix.sdk.util.JacksonUtil;
import com.caltalix.sdk.util.SessionUtil;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Arrays;

/**
 * The calling application's part: sets the network up through Router, then calls each SDK job
 * once and prints what comes back. Run it with example/run.sh against the started services.
 */
public class Example {
	/**
	 * Every route() call uses this one org, peer and admin user.
	 */
	static final String ORG = "Org1", PEER = "peer0.org1.example.com", USER = "Org1Admin";

	static void print(String job, Object reply) {
		System.out.println(job + " => " + reply);
	}

	/**
	 * Fills in the fixed org, peer and user so each call names only the job, chaincode function,
	 * JSON argument and chaincode path.
	 */
	static String route(String method, String function, String argument, String chaincodePath) {
		return Router.routeMethods(method, ORG, PEER, USER, function, argument, chaincodePath);
	}

	public static void main(String[] args) throws Exception {
		// Sets the session user before any job runs.
		SessionUtil.setCurrentLoginUser("exampleUser", "exampleOrg");
		for (String job : new String[] { "EnrollUser", "CreateChannel", "JoinChannel", "InstallChaincode" }) {
			print(job, Router.routeMethods(job));
		}
		print("InstantiateChaincode", route("InstantiateChaincode", "init", "{}", ""));

		// The content of the data item is itself JSON, so its quotes are escaped twice: once for
		// this Java literal and once inside the outer JSON.
		String save = "{\"tranCode\":\"SaveOrder\",\"data\":[{\"dataType\":\"Order\",\"content\":\"{\\\"orderId\\\":\\\"o1\\\"}\"}]}";
		String find = "{\"tranCode\":\"FindOrder\",\"args\":[{\"name\":\"orderId\",\"value\":\"o1\"}]}";
		print("invoke", SDK.invoke(save));
		print("query", SDK.query(find));
		print("roundQuery", SDK.roundQuery(find));
		String invoked = route("InvokeChaincode", "Invoke", save, "");
		// Invokes again through Router so the reply carries a TransactionId in its message, which
		// is pulled out to build the status query.
		String txId = JacksonUtil.extractJsonValue(JacksonUtil.readResultValue(invoked).getMessage().toString(), "TransactionId");
		print("queryTxStatus", SDK.queryTxStatus("{\"txId\":\"" + txId + "\"}"));

		File one = File.createTempFile("one", ".txt"), two = File.createTempFile("two", ".txt");
		Files.write(one.toPath(), "first file".getBytes());
		Files.write(two.toPath(), "second file".getBytes());
		FileInfo infoOne = new FileInfo(), infoTwo = new FileInfo();
		infoOne.setFileId("file1");
		infoTwo.setFileId("file2");
		// The two lists pair up by position, so file1 is stored with the "first file" file and
		// file2 with the second.
		print("fileInvoke", SDK.fileInvoke(save, Arrays.asList(infoOne, infoTwo), Arrays.asList(one, two)));
		String findFile = "{\"args\":[{\"name\":\"fileId\",\"value\":\"file1\"}]}";
		print("fileQuery", new String(SDK.fileQuery(findFile)));
		// findFile looks up file1, which holds the contents of one, so the first compare matches
		// and the second, against two, does not.
		print("fileCompareQuery (same file)", SDK.fileCompareQuery(findFile, one));
		print("fileCompareQuery (changed file)", SDK.fileCompareQuery(findFile, two));

		print("updateChainInfoInDB", SDK.updateChainInfoInDB("{}"));
		String today = LocalDate.now().toString();
		// Both ends are today's date, so only today's blocks and transactions are counted.
		print("queryChainInfo", SDK.queryChainInfo("{\"startDate\":\"" + today + "\",\"endDate\":\"" + today + "\"}"));
		print("updateChannelConfigs", SDK.updateChannelConfigs("{\"ordererDomainName\":\"example.com\","
				+ "\"originalConfig\":\"\\\"max_message_count\\\": 10\",\"updatedConfig\":\"\\\"max_message_count\\\": 20\"}"));
		// restoreChannel returns nothing, so a fixed "done" is printed.
		SDK.restoreChannel();
		print("restoreChannel", "done");
		print("QueryChannel", route("QueryChannel", "QueryChannel",
				"{\"queryType\":\"ChannelInfo\",\"argType\":\"ChannelInfo\",\"arg\":\"mychannel\"}", null));
		print("UpgradeChaincode", route("UpgradeChaincode", "init", null, "github.com/mycc"));
	}
}
