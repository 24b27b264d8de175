/*
 * Runs a chaincode query on one named peer of a channel and returns its payload in a Result. It
 * resolves the client, organisation and channel through Helper and looks up the chaincode's
 * recorded path and version for the channel. It then builds a query request under the
 * organisation's peer admin identity, with a shared transient map and the configured wait time.
 * The request goes only to channel peers with the requested name. Each response sets the result's
 * state and content, while failures add coded errors.
 */
package com.caltalix.sdk.app;

import com.caltalix.model.Message.MessageFactory;
import com.caltalix.sdk.entity.Result;
import com.caltalix.sdk.entity.ResultConstants;
import com.caltalix.sdk.entity.SampleOrg;
import com.caltalix.sdk.util.ConfigUtil;
import com.caltalix.sdk.util.PropertiesUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.hyperledger.fabric.sdk.ChaincodeID;
import org.hyperledger.fabric.sdk.ChaincodeResponse;
import org.hyperledger.fabric.sdk.Channel;
import org.hyperledger.fabric.sdk.HFClient;
import org.hyperledger.fabric.sdk.Peer;
import org.hyperledger.fabric.sdk.ProposalResponse;
import org.hyperledger.fabric.sdk.QueryByChaincodeRequest;

public class QueryChaincode {

	private static Logger logger = Logger.getLogger(QueryChaincode.class);

	private static final ConfigUtil Config = ConfigUtil.getConfig();

	/**
	 * Transient map attached to every query request, built on first use. All callers share this one
	 * static instance.
	 */
	private static Map<String, byte[]> tm;

	public static Result queryChaincode(String orgName, String userName, String channelName, String peerName, String chaincodeName,
			String functionName, String[] args) throws Exception {

		// check config
		Helper.checkConfig();

		// Failure results from this method carry "{}" as content rather than the empty string.
		Result result = new Result();
        List<com.caltalix.model.Message.Error> errors = new ArrayList<com.caltalix.model.Message.Error>();
		HFClient client = Helper.getClient();
		SampleOrg org = Helper.getOrg(orgName);
		Channel channel = Helper.getChannelForOrg(channelName,orgName,false,userName);
		// Check if the channel exists
		if (channel == null) {
	        result.setResult(ResultConstants.STATE_FAIL);
	        result.setContent("{}");
	        logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.ChannelNotExistMsg, new String[] {channelName}));
	        com.caltalix.model.Message.Error error = MessageFactory.eINSTANCE.createError();
	        error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.ChannelNotExistId));
	        error.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.ChannelNotExistMsg, new String[] {channelName}));
	        errors.add(error);
	        result.setError(errors);
			return result;
		}
		// Only a chaincode recorded as "Instantiated" for this channel is found; null fails with
		// an error naming the chaincode and the peer.
		String chaincodeInfo = Helper.getChaincodesInfoForChannel(channelName, chaincodeName, "Instantiated");

		if (chaincodeInfo == null) {
	        result.setResult(ResultConstants.STATE_FAIL);
	        result.setContent("{}");
	        logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.ChaincodeNotExistMsg, new String[] {chaincodeName, peerName}));
	        com.caltalix.model.Message.Error error = MessageFactory.eINSTANCE.createError();
	        error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.ChaincodeNotExistId));
	        error.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.ChaincodeNotExistMsg, new String[] {chaincodeName, peerName}));
	        errors.add(error);
	        result.setError(errors);
			return result;
		}

		// chaincodeInfo is '#'-separated: the second field is the path, the third the version
		String chaincodePath = chaincodeInfo.split("#")[1];
		// Example: "mycc#ccpath#1.0" yields path "ccpath" and version "1.0"; the first field is
		// unused, and fewer than three fields throws ArrayIndexOutOfBoundsException.
		String chaincodeVersion = chaincodeInfo.split("#")[2];

		ChaincodeID chaincodeID = ChaincodeID.newBuilder().setName(chaincodeName).setVersion(chaincodeVersion).setPath(chaincodePath).build();
		// The query is signed with the peer admin identity; within this method userName only takes
		// part in the channel lookup.
		client.setUserContext(org.getPeerAdmin());
		logger.info("查询合约 - 开始");
		QueryByChaincodeRequest queryByChaincodeRequest = client.newQueryProposalRequest();
		queryByChaincodeRequest.setArgs(args);
		queryByChaincodeRequest.setFcn(functionName);
		queryByChaincodeRequest.setChaincodeID(chaincodeID);

		// Both values are UTF-8 bytes; once built, the map is reused unchanged by every later
		// call.
		if (tm == null) {
			tm = new HashMap<String, byte[]>();
			tm.put("HyperLedgerFabric", "QueryByChaincodeRequest:JavaSDK".getBytes(StandardCharsets.UTF_8));
			tm.put("method", "QueryByChaincodeRequest".getBytes(StandardCharsets.UTF_8));
		}
		queryByChaincodeRequest.setTransientMap(tm);
		queryByChaincodeRequest.setProposalWaitTime(Config.getProposalWaitTime());

		// Holds only peers already on the channel whose name equals peerName; a peer not on the
		// channel leaves it empty.
		Collection<Peer> targetPeers = new Vector<Peer>();

		Collection<Peer> peers = channel.getPeers();
		for (Peer p : peers) {
			if (p.getName().equals(peerName)) {
				targetPeers.add(p);
			}
		}
		Collection<ProposalResponse> queryProposals = channel.queryByChaincode(queryByChaincodeRequest, targetPeers);
		// Each response overwrites state and content while errors accumulate. If a failed response
		// comes first and a successful one from a second peer of that name comes last, the result
		// is STATE_SUCCESS with the payload and one error still listed. With no responses, the
		// Result is returned with no state or content set here.
		for (ProposalResponse proposalResponse : queryProposals) {
			if (!proposalResponse.isVerified() || proposalResponse.getStatus() != ChaincodeResponse.Status.SUCCESS) {
		        // The log line adds the peer URL to its name; the stored error statement carries
		        // the name only.
		        logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.ProposalFailedMsg, new String[] {(proposalResponse.getPeer().getName()+"(" + proposalResponse.getPeer().getUrl()+")"), String.valueOf(proposalResponse.getStatus()), proposalResponse.getMessage(), String.valueOf(proposalResponse.isVerified())}));
		        com.caltalix.model.Message.Error error = MessageFactory.eINSTANCE.createError();
		        error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.ProposalFailedId));
		        error.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.ProposalFailedMsg, new String[] {proposalResponse.getPeer().getName(), String.valueOf(proposalResponse.getStatus()), proposalResponse.getMessage(), String.valueOf(proposalResponse.isVerified()) }));
		        errors.add(error);
				result.setResult(ResultConstants.STATE_FAIL);
				result.setContent("{}");
				result.setError(errors);
			} else {
				// The peer's response payload bytes are decoded as UTF-8 and returned unchanged as
				// content.
				String payload = proposalResponse.getProposalResponse().getResponse().getPayload().toStringUtf8();
				logger.debug(String.format("从节点 %s 查询合约返回结果: %s", proposalResponse.getPeer().getName(), payload));
				result.setResult(ResultConstants.STATE_SUCCESS);
				result.setContent(payload);
				result.setError(errors);
			}
		}
		logger.info("查询合约 - 结束");
		return result;
	}
}
