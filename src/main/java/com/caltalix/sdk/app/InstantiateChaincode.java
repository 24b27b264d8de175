/*
 * Instantiates a chaincode that is already recorded as installed on a channel, and reports the
 * outcome as a Result holding a state and a list of Error entries. The public method works in this
 * order: it resolves the client, org and channel through Helper, reads the stored chaincode info,
 * and builds an instantiation proposal whose endorsement policy comes from a YAML file. It then
 * sends that proposal to selected peers, forwards the successful endorsements to the orderers, and
 * blocks until the transaction event arrives. After a valid transaction it records the chaincode
 * as "Instantiated" through Helper. resolvePolicyFile keeps policy file names inside the
 * configured policy directory.
 */
package com.caltalix.sdk.app;

import com.caltalix.model.Message.Error;
import com.caltalix.model.Message.MessageFactory;
import com.caltalix.sdk.entity.Result;
import com.caltalix.sdk.entity.ResultConstants;
import com.caltalix.sdk.entity.SampleOrg;
import com.caltalix.sdk.util.ConfigUtil;
import com.caltalix.sdk.util.PropertiesUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.hyperledger.fabric.sdk.BlockEvent;
import org.hyperledger.fabric.sdk.ChaincodeEndorsementPolicy;
import org.hyperledger.fabric.sdk.ChaincodeID;
import org.hyperledger.fabric.sdk.ChaincodeResponse;
import org.hyperledger.fabric.sdk.Channel;
import org.hyperledger.fabric.sdk.HFClient;
import org.hyperledger.fabric.sdk.InstantiateProposalRequest;
import org.hyperledger.fabric.sdk.Orderer;
import org.hyperledger.fabric.sdk.Peer;
import org.hyperledger.fabric.sdk.ProposalResponse;
import org.hyperledger.fabric.sdk.exception.TransactionEventException;

public class InstantiateChaincode {
	private static Logger logger = Logger.getLogger(InstantiateChaincode.class);
	private static final ConfigUtil Config = ConfigUtil.getConfig();
	/**
	 * Read once when the class loads; it is the base directory that resolvePolicyFile confines
	 * policy files to.
	 */
	private static final String POLICY_PATH = PropertiesUtil.getInstance()
			.getPolicyPath();

	private static final boolean useSpecifiedPeers = true;

	/**
	 * Returns a failed Result without throwing when the channel or the installed chaincode info is
	 * missing. Configuration and policy-file errors propagate as exceptions. Waiting too long for
	 * the transaction also throws: the get call raises TimeoutException, so no Result is returned.
	 */
	public static Result instantiateChaincode(String orgName, String userName,
			String channelName, String peerName, String chaincodeName,
			String functionName, String[] args, String policyFileName)
			throws Exception {
		Helper.checkConfig();

		// 创建返回结果
		Result result = new Result();
		List<Error> errors = new ArrayList<>();

		HFClient client = Helper.getClient();
		SampleOrg org = Helper.getOrg(orgName);
		Helper.setUserForOrg(userName, org);

		// 获取当前的channel
		Channel channel = Helper.getChannelForOrg(channelName, orgName, false,
				userName);
		if (channel == null) {
			result.setResult(ResultConstants.STATE_FAIL);
			result.setContent("");

			logger.error(PropertiesUtil.getInstance().getErrMsg(
					PropertiesUtil.ChannelNotExistMsg, channelName));
			Error error = MessageFactory.eINSTANCE.createError();
			error.setCode(PropertiesUtil.getInstance().getErrId(
					PropertiesUtil.ChannelNotExistId));
			error.setStatement(PropertiesUtil.getInstance().getErrMsg(
					PropertiesUtil.ChannelNotExistMsg, channelName));
			errors.add(error);

			result.setError(errors);

			return result;
		}

		// A null result means no "Installed" entry exists for this chaincode name on the channel.
		String chaincodeInfo = Helper.getChaincodesInfoForChannel(channelName,
				chaincodeName, "Installed");
		if (chaincodeInfo == null) {
			result.setResult(ResultConstants.STATE_FAIL);
			result.setContent("");

			logger.error(PropertiesUtil.getInstance().getErrMsg(
					PropertiesUtil.ChaincodeNotExistMsg, chaincodeName,
					peerName));
			Error error = MessageFactory.eINSTANCE.createError();
			error.setCode(PropertiesUtil.getInstance().getErrId(
					PropertiesUtil.ChaincodeNotExistId));
			error.setStatement(PropertiesUtil.getInstance().getErrMsg(
					PropertiesUtil.ChaincodeNotExistMsg, chaincodeName,
					peerName));
			errors.add(error);

			result.setError(errors);

			return result;
		}
		// The stored info has the form name#path#version. Fewer than three parts throws
		// ArrayIndexOutOfBoundsException. The success branch below writes the same format back.
		String chaincodePath = chaincodeInfo.split("#")[1];
		String chaincodeVersion = chaincodeInfo.split("#")[2];

		Collection<Orderer> orderers = channel.getOrderers();
		Collection<ProposalResponse> responses;
		Collection<ProposalResponse> successful = new LinkedList<>();
		Collection<ProposalResponse> failed = new LinkedList<>();

		// The version and path come from the stored installed info, so the chaincode is
		// instantiated at whatever version was last recorded there.
		ChaincodeID chaincodeID = ChaincodeID.newBuilder().setName(chaincodeName)
				.setVersion(chaincodeVersion).setPath(chaincodePath).build();

		// The client's user context is switched to the org's peer admin before the request is
		// created, so the proposal is made under that identity.
		client.setUserContext(org.getPeerAdmin());

		InstantiateProposalRequest instantiateProposalRequest = client.newInstantiationProposalRequest();
		instantiateProposalRequest.setProposalWaitTime(Config.getProposalWaitTime());
		instantiateProposalRequest.setChaincodeID(chaincodeID);
		instantiateProposalRequest.setFcn(functionName);
		instantiateProposalRequest.setArgs(args);
		// Fabric passes transient map entries to the chaincode's init call but does not store them
		// in the transaction written to the ledger.
		Map<String, byte[]> tm = new HashMap<>();
		tm.put("HyperLedgerFabric",
				"InstantiateProposalRequest:JavaSDK".getBytes(StandardCharsets.UTF_8));
		tm.put("method", "InstantiateProposalRequest".getBytes(StandardCharsets.UTF_8));
		instantiateProposalRequest.setTransientMap(tm);

		// 设置背书策略
		ChaincodeEndorsementPolicy chaincodeEndorsementPolicy = new ChaincodeEndorsementPolicy();
		// An IllegalArgumentException is thrown if the name escapes the policy directory; a parse
		// or read failure from fromYamlFile also propagates.
		chaincodeEndorsementPolicy.fromYamlFile(resolvePolicyFile(policyFileName));
		instantiateProposalRequest
				.setChaincodeEndorsementPolicy(chaincodeEndorsementPolicy);

		logger.info("发送初始化合约提案请求到指定节点");
		Set<Peer> peerForInstantiate = new HashSet<>();
		// 按每组织节点数分组，每组取第一个节点
		int peerPerOrg = channel.getPeers().size()
				/ ConfigUtil.getConfig().getOrgNames().length;
		// Traced with 6 peers and 2 orgs (peerPerOrg 3): peers 1 and 4 are chosen, and the count
		// goes 2, 1, then resets to 3. With peerPerOrg 1, the count hits 0 each time, so every
		// peer is chosen. With fewer peers than orgs (peerPerOrg 0), only the first peer is
		// chosen, because the count then goes negative and never returns to 0. Which peer is first
		// depends on the iteration order of getPeers.
		int count = peerPerOrg;
		for (Peer p : channel.getPeers()) {
			if (count == peerPerOrg) {
				peerForInstantiate.add(p);
				count--;
			} else if (count == 1) {
				count = peerPerOrg;
			} else {
				count--;
			}
			if (count == 0) {
				count = peerPerOrg;
			}
		}
		responses = channel.sendInstantiationProposal(
				instantiateProposalRequest, peerForInstantiate);

		for (ProposalResponse response : responses) {
			// A response counts as successful only if its signature verified and its status is
			// SUCCESS; anything else goes to failed.
			if (response.isVerified()
					&& response.getStatus() == ChaincodeResponse.Status.SUCCESS) {
				successful.add(response);
				logger.info(String.format(
						"成功的初始化提案反馈 Txid: %s, 来自节点 %s",
						response.getTransactionID(), response.getPeer()
								.getName()));
			} else {
				failed.add(response);
			}
		}
		logger.info(String.format("收到 %d 初始化提案反馈. 成功且已验证: %d . 失败: %d",
				responses.size(), successful.size(), failed.size()));

		// Failed endorsements add an error but do not stop the flow: the successful ones are still
		// sent to the orderers.
		if (failed.size() > 0) { // 如果初始化提案时，返回结果中部分节点失败，则记录错误
			ProposalResponse firstResponse = failed.iterator().next();

			logger.error(PropertiesUtil.getInstance().getErrMsg(
					PropertiesUtil.EndorserNotEnoughMsg, String.valueOf(failed.size()),
					firstResponse.getMessage(),
					String.valueOf(firstResponse.isVerified())));
			Error error = MessageFactory.eINSTANCE.createError();
			error.setCode(PropertiesUtil.getInstance().getErrId(
					PropertiesUtil.EndorserNotEnoughId));
			error.setStatement(PropertiesUtil.getInstance().getErrMsg(
					PropertiesUtil.EndorserNotEnoughMsg, String.valueOf(failed.size()),
					firstResponse.getMessage(),
					String.valueOf(firstResponse.isVerified())));
			errors.add(error);
		}

		logger.info(String.format("发送初始化合约交易到共识节点 - 开始"));

		// Each path through the future sets the result state; both thenApply and exceptionally
		// return null because only their side effects on result and errors matter. get waits at
		// most getTransactionWaitTime seconds.
		channel.sendTransaction(successful, orderers)
				.thenApply(transactionEvent -> {

					if (transactionEvent.isValid()) {
						logger.info(String.format("完成初始化交易, 交易ID: %s",
								transactionEvent.getTransactionID()));
						result.setResult(ResultConstants.STATE_SUCCESS);
					} else {
						logger.error(PropertiesUtil.getInstance().getErrMsg(
								PropertiesUtil.TransEventInvalidMsg));
						Error error = MessageFactory.eINSTANCE.createError();
						error.setCode(PropertiesUtil.getInstance().getErrId(
								PropertiesUtil.TransEventInvalidId));
						error.setStatement(PropertiesUtil.getInstance()
								.getErrMsg(PropertiesUtil.TransEventInvalidMsg));
						errors.add(error);

						result.setResult(ResultConstants.STATE_FAIL);
					}

					return null;
				}).exceptionally(e -> {
					// A failure of the transaction reaches this stage wrapped by thenApply
					if (e instanceof CompletionException) {
						e = e.getCause();
					}
					// The transaction ID is logged only when the exception carries a transaction
					// event.
					if (e instanceof TransactionEventException) {
						BlockEvent.TransactionEvent te = ((TransactionEventException) e)
								.getTransactionEvent();
						if (te != null) {
							logger.error(String.format("交易 %s 失败: %s",
									te.getTransactionID(), e.getMessage()));
						}
					}
					logger.error(PropertiesUtil.getInstance().getErrMsg(
							PropertiesUtil.TransEventFailedMsg, e.getClass()
									.getName(), e.getMessage()));
					Error error = MessageFactory.eINSTANCE.createError();
					error.setCode(PropertiesUtil.getInstance().getErrId(
							PropertiesUtil.TransEventFailedId));
					error.setStatement(PropertiesUtil.getInstance().getErrMsg(
							PropertiesUtil.TransEventFailedMsg, e.getClass()
									.getName(), e.getMessage()));
					errors.add(error);

					result.setResult(ResultConstants.STATE_FAIL);

					return null;
				}).get(Config.getTransactionWaitTime(), TimeUnit.SECONDS);

		// Content is always empty here. The errors list can hold an endorsement error even when
		// the state is success.
		result.setContent("");
		result.setError(errors);

		// getResult is non-null at this point because every completion path above sets it.
		if (result.getResult().equals(ResultConstants.STATE_SUCCESS)) {
			// Rebuilds the name#path#version format read earlier, so later reads of the
			// "Instantiated" entry can split it the same way.
			chaincodeInfo = chaincodeName + "#" + chaincodePath + "#"
					+ chaincodeVersion;
			Helper.setChaincodesInfoForChannel(channelName, chaincodeInfo,
					"Instantiated");
		}

		logger.info(String.format("发送初始化合约交易到共识节点 - 结束"));

		return result;
	}

	/**
	 * Both paths are canonicalized, which resolves ".." segments, before the prefix check. For
	 * example, with base "/p" and name "../x.yaml", the name resolves to "/x.yaml", which does not
	 * start with "/p" and is rejected. Path.startsWith compares whole name elements, so
	 * "/p2/a.yaml" does not match the base "/p".
	 */
	private static File resolvePolicyFile(String policyFileName)
			throws java.io.IOException {
		File baseDir = new File(POLICY_PATH + "/").getCanonicalFile();
		File policyFile = new File(POLICY_PATH + "/" + policyFileName)
				.getCanonicalFile();
		if (!policyFile.toPath().startsWith(baseDir.toPath())) {
			throw new IllegalArgumentException("Invalid policy file name: "
					+ policyFileName);
		}
		return policyFile;
	}

}
