/*
 * Changes a channel's configuration by text substitution, working through an HTTP configtxlator
 * service on port 7059. The current config bytes are decoded to JSON, originalConfig is replaced
 * by updatedConfig in that text, and the result is encoded back. The service then computes the
 * update bytes from the old and new configs. The update is signed with an orderer admin identity
 * loaded from the crypto-config directory and submitted through the channel; the config is then
 * fetched and decoded again so the change can be checked in the log. A non-200 status from any of
 * the first three requests returns a STATE_FAIL Result with code "SDK-CONFIG", and one HTTP client
 * serves all requests and is closed before every return.
 */
package com.caltalix.sdk.app;

import com.caltalix.model.Message.Error;
import com.caltalix.model.Message.MessageFactory;
import com.caltalix.sdk.entity.Result;
import com.caltalix.sdk.entity.ResultConstants;
import com.caltalix.sdk.entity.SampleOrg;
import com.caltalix.sdk.entity.SampleStore;
import com.caltalix.sdk.entity.SampleUser;
import com.caltalix.sdk.util.ConfigUtil;
import com.caltalix.sdk.util.Util;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.hyperledger.fabric.sdk.Channel;
import org.hyperledger.fabric.sdk.HFClient;
import org.hyperledger.fabric.sdk.UpdateChannelConfiguration;

/**
 * 更新通道相关信息的方法
 */
public class UpdateChannelConfig {
	private static Logger logger = Logger.getLogger(UpdateChannelConfig.class);
	private static final ConfigUtil Config = ConfigUtil.getConfig();

	/**
	 * 更新通道
	 * 
	 * @param orgName
	 *            组织名称必填
	 * @param userName
	 *            用户名称必填
	 * @param channelName
	 *            通道名称必填
	 * @param ordererDomainName
	 *            排序机构名称
	 * @param originalConfig
	 *            配置文件内容必填
	 * @param updatedConfig
	 *            更新配置文件内容必填
	 * @return
	 * @throws Exception
	 */
	public static Result updateChannelConfig(String orgName, String userName, String channelName,
			String ordererDomainName, String originalConfig, String updatedConfig) throws Exception {
		Helper.checkConfig();
		Result result = new Result();
		List<Error> errors = new ArrayList<>();
		// This client signs the update later, after its user context has been switched to the
		// orderer admin.
		HFClient client = Helper.getClient();
		SampleOrg org = Helper.getOrg(orgName);
		Helper.setUserForOrg(userName, org);
		Channel channel = Helper.getChannelForOrg(channelName, orgName, false, userName);
		/**
		 * 1. Decode the current channel config
		 */
		String address = "localhost";
		// An empty CLI address keeps "localhost"; the service is always reached over plain http on
		// port 7059.
		if (!"".equals(ConfigUtil.getCliAddress())) {
			address = ConfigUtil.getCliAddress();
		}

		// These original protobuf bytes are reused in step 3 as the "original" part of the compute
		// request, so they must be read before any change is made.
		byte[] channelConfigurationBytes = channel.getChannelConfigurationBytes();
		// Closed before each return, which also releases the connections of unread responses
		CloseableHttpClient httpclient = HttpClients.createDefault();
		HttpPost httppost = new HttpPost(
				new StringBuilder("http://").append(address).append(":7059/protolator/decode/common.Config").toString());
		httppost.setEntity(new ByteArrayEntity(channelConfigurationBytes));
		HttpResponse response = httpclient.execute(httppost);
		int statuscode = response.getStatusLine().getStatusCode();

		// Any status other than 200, e.g. 500, stops the method before the response body is read.
		if (200 != statuscode) {
			result.setResult(ResultConstants.STATE_FAIL);
			result.setContent("{}");
			logger.error(String.format("Got %s status for decoding current channel config bytes", statuscode));
			Error error = MessageFactory.eINSTANCE.createError();
			error.setCode("SDK-CONFIG");
			error.setStatement(String.format("Got %s status for decoding current channel config bytes", statuscode));
			errors.add(error);
			result.setError(errors);
			httpclient.close();
			return result;
		}

		logger.info(String.format("Got %s status for decoding current channel config bytes", statuscode));

		String responseAsString = EntityUtils.toString(response.getEntity());
		// originalConfig must appear literally in the decoded JSON text, spacing and key order
		// included; otherwise the replace below would change nothing, so the method stops here
		// instead.
		if (!responseAsString.contains(originalConfig)) {
			result.setResult(ResultConstants.STATE_FAIL);
			result.setContent("{}");
			logger.error(String.format("Did not find expected '%s', in: %s", originalConfig, responseAsString));
			Error error = MessageFactory.eINSTANCE.createError();
			error.setCode("SDK-CONFIG");
			error.setStatement(String.format("Did not find expected '%s', in: %s", originalConfig, responseAsString));
			errors.add(error);
			result.setError(errors);
			httpclient.close();
			return result;
		}
		logger.info(String.format("Channel original config string: %s", responseAsString));
		/**
		 * 2. Modify the decoded current channel config
		 */
		String updateString = responseAsString.replace(originalConfig, updatedConfig);

		/**
		 * 3. Encode the new desired channel config
		 */
		httppost = new HttpPost(
				new StringBuilder("http://").append(address).append(":7059/protolator/encode/common.Config").toString());
		// updateString has every occurrence of originalConfig replaced, since String.replace is
		// not limited to the first match, and that whole text is sent for encoding.
		httppost.setEntity(new StringEntity(updateString));

		response = httpclient.execute(httppost);
		statuscode = response.getStatusLine().getStatusCode();

		if (200 != statuscode) {
			result.setResult(ResultConstants.STATE_FAIL);
			result.setContent("{}");
			logger.error(String.format("Got %s status for encoding the new desired channel config bytes", statuscode));
			Error error = MessageFactory.eINSTANCE.createError();
			error.setCode("SDK-CONFIG");
			error.setStatement(String.format("Got %s status for encoding the new desired channel config bytes", statuscode));
			errors.add(error);
			result.setError(errors);
			httpclient.close();
			return result;
		}

		logger.info(String.format("Got %s status for encoding the new desired channel config bytes", statuscode));

		// These are the encoded bytes of the edited config, sent below as the "updated" part.
		byte[] newConfigBytes = EntityUtils.toByteArray(response.getEntity());

		/*
		 * Compute the config update from the original and the updated config
		 */
		httppost = new HttpPost(new StringBuilder("http://").append(address)
				.append(":7059/configtxlator/compute/update-from-configs").toString());

		// The form has three parts: "original" and "updated" are binary file parts, and "channel"
		// is the channel name as bytes in the platform's default charset.
		HttpEntity multipartEntity = MultipartEntityBuilder.create()
				.setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
				.addBinaryBody("original", channelConfigurationBytes, ContentType.APPLICATION_OCTET_STREAM,
						"originalFakeFilename")
				.addBinaryBody("updated", newConfigBytes, ContentType.APPLICATION_OCTET_STREAM, "updatedFakeFilename")
				.addBinaryBody("channel", channel.getName().getBytes()).build();
		httppost.setEntity(multipartEntity);

		response = httpclient.execute(httppost);
		statuscode = response.getStatusLine().getStatusCode();

		if (200 != statuscode) {
			result.setResult(ResultConstants.STATE_FAIL);
			result.setContent("{}");
			logger.error(String.format("Got %s status for updated config bytes needed for updateChannelConfiguration ", statuscode));
			Error error = MessageFactory.eINSTANCE.createError();
			error.setCode("SDK-CONFIG");
			error.setStatement(String.format("Got %s status for updated config bytes needed for updateChannelConfiguration ", statuscode));
			errors.add(error);
			result.setError(errors);
			httpclient.close();
			return result;
		}

		logger.info(String.format("Got %s status for updated config bytes needed for updateChannelConfiguration ", statuscode));

		// The computed config update bytes are the only input to UpdateChannelConfiguration below.
		byte[] updateBytes = EntityUtils.toByteArray(response.getEntity());

		/**
		 * 4. Create an update envelope, sign and call
		 * channel.updateChannelConfiguration()
		 */
		UpdateChannelConfiguration updateChannelConfiguration = new UpdateChannelConfiguration(updateBytes);
		SampleStore Store = new SampleStore();
		String orgname = org.getName();
		// A null or empty orderer domain gets the fixed default.
		String domainName = (ordererDomainName == null || "".equals(ordererDomainName)) ? "ibm.com" : ordererDomainName;
		// The key comes from the keystore directory through Util.findFileSk and the certificate
		// from signcerts, under users/Admin@<domain>/msp; e.g. domain d gives
		// signcerts/Admin@d-cert.pem. The member name is the org name plus "OrderAdmin", and the
		// MSP ID is fixed as "OrdererMSP".
		SampleUser ordererAdmin = Store.getMember(orgname + "OrderAdmin", orgname, "OrdererMSP",
				Util.findFileSk(Paths
						.get(Config.getCryptoConfigPath(), "ordererOrganizations", domainName,
								String.format("/users/Admin@%s/msp/keystore", domainName))
						.toFile()),
				Paths.get(Config.getCryptoConfigPath(), "ordererOrganizations", domainName,
						String.format("/users/Admin@%s/msp/signcerts/Admin@%s-cert.pem", domainName, domainName))
						.toFile());
		// The client's user context is switched to the orderer admin before signing and is not set
		// back within this method.
		client.setUserContext(ordererAdmin);
		// The update is submitted with exactly one signature, made by the orderer admin.
		channel.updateChannelConfiguration(updateChannelConfiguration,
				client.getUpdateChannelConfigurationSignature(updateChannelConfiguration, ordererAdmin));

		// The config is read again after the update and decoded through the same endpoint, so the
		// two string checks below can look at the new state.
		byte[] modChannelBytes = channel.getChannelConfigurationBytes();
		httppost = new HttpPost(
				new StringBuilder("http://").append(address).append(":7059/protolator/decode/common.Config").toString());
		httppost.setEntity(new ByteArrayEntity(modChannelBytes));
		response = httpclient.execute(httppost);
		statuscode = response.getStatusLine().getStatusCode();

		responseAsString = EntityUtils.toString(response.getEntity());
		logger.info(String.format("Channel updated config string: %s", responseAsString));
		// Both checks only log and never change the outcome; if updatedConfig contains
		// originalConfig as a substring, the second check logs every time.
		if (!responseAsString.contains(updatedConfig)) {
			logger.error(String.format("Did not find updated expected '%s', in: %s", updatedConfig, responseAsString));
		}
		if (responseAsString.contains(originalConfig)) {
			logger.error(String.format("Found original '%s', when it was not expected in: %s", originalConfig, responseAsString));
		}
		// On success no error list is attached, and the content is "{}".
		result.setResult(ResultConstants.STATE_SUCCESS);
		result.setContent("{}");
		httpclient.close();
		return result;
	}
}
