/*
 * Upgrades a chaincode on a Fabric channel and reports the outcome as a Result holding a list of
 * Error entries; most failures return a failed Result rather than throwing. It reads the highest
 * installed and instantiated version of the chaincode on one named peer and picks the next integer
 * version. It installs that version on every channel peer through InstallChaincode, sends an
 * upgrade proposal to a subset of peers, then submits the successful endorsements to the orderers.
 * The errors list is shared with the transaction callbacks. The chaincode is recorded through
 * Helper as Installed before the transaction and as Instantiated only once the Result reads
 * success.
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
import org.hyperledger.fabric.protos.peer.Query.ChaincodeInfo;
import org.hyperledger.fabric.sdk.BlockEvent;
import org.hyperledger.fabric.sdk.ChaincodeEndorsementPolicy;
import org.hyperledger.fabric.sdk.ChaincodeID;
import org.hyperledger.fabric.sdk.ChaincodeResponse;
import org.hyperledger.fabric.sdk.Channel;
import org.hyperledger.fabric.sdk.HFClient;
import org.hyperledger.fabric.sdk.Orderer;
import org.hyperledger.fabric.sdk.Peer;
import org.hyperledger.fabric.sdk.ProposalResponse;
import org.hyperledger.fabric.sdk.SDKUtils;
import org.hyperledger.fabric.sdk.UpgradeProposalRequest;
import org.hyperledger.fabric.sdk.exception.TransactionEventException;

/**
 * 更新智能合约
 * 
 */

public class UpgradeChaincode {
	
	private static Logger logger = Logger.getLogger(UpgradeChaincode.class);
	/**
	 * Supplies the proposal wait time and the transaction wait time, in seconds, used below.
	 */
	private static final ConfigUtil Config = ConfigUtil.getConfig();
	/**
	 * Base folder for endorsement policy files, read once when the class loads; policyFileName is
	 * resolved against it.
	 */
	private static final String POLICY_PATH=PropertiesUtil.getInstance().getPolicyPath();
	// 是否指定节点
    private static final boolean useSpecifiedPeers = true;

	/**
	 * 更新智能合约
	 * 
	 * @param orgName 组织名称
	 * @param userName 用户名称
	 * @param channelName 通道名称
	 * @param peerName 节点名称
	 * @param chaincodeName 智能合约名称
	 * @param chaincodePath 智能合约路径
	 * @param functionName 初始化智能合约使用的方法名称
	 * @param args 初始化参数
	 * @param policyFileName 背书策略文件名称
	 * @return result 执行结果
	 * @throws Exception
	 */
    public static Result upgradeChaincode(final String orgName, final String userName,
    		final String channelName, final String peerName, final String chaincodeName,
    		final String chaincodePath, final String functionName, String[] args,
    		final String policyFileName) throws Exception {
    Helper.checkConfig();
    Result result=new Result();
    List<Error> errors=new ArrayList<>();
    
    HFClient client = Helper.getClient();
    
    SampleOrg org = Helper.getOrg(orgName);
    Helper.setUserForOrg(userName, org);
    
    Channel channel = Helper.getChannelForOrg(channelName, orgName, false, userName);
	// A missing channel returns a failed Result with one ChannelNotExist error, before anything is
	// installed.
	if(channel == null){
		result.setResult(ResultConstants.STATE_FAIL);
	    result.setContent("");
	    logger.error(PropertiesUtil.getInstance().getErrMsg(
	    		PropertiesUtil.ChannelNotExistMsg, new String[]{channelName}));
		Error error=MessageFactory.eINSTANCE.createError();
		error.setCode(PropertiesUtil.getInstance().getErrId(
				PropertiesUtil.ChannelNotExistId));
	    error.setStatement(PropertiesUtil.getInstance().getErrMsg(
	    		PropertiesUtil.ChannelNotExistMsg, new String[]{channelName}));
		errors.add(error);
		result.setError(errors);
		return result;
	}

    // The peer admin becomes the client's user context for the queries, installs and proposals
    // that follow.
    client.setUserContext(org.getPeerAdmin());
 
	// "-1" is a sentinel below any real version, so the first matching entry always replaces it.
	// Still reading "-1" after the scans means no entry matched.
	String installedChaincodeVersion = "-1";
	String instantiatedChaincodeVersion = "-1";
	
    Collection<Peer> peers = channel.getPeers();
    List<ChaincodeInfo> installedChaincodeInfos = new ArrayList<>();
    List<ChaincodeInfo> instantiatedChaincodeInfos = new ArrayList<>();
    // Only the peer whose name equals peerName is queried. If none matches, both lists stay empty
    // and the method fails below with ChaincodeNotExist. If several peers share that name, the
    // last one's lists are kept.
    for (Peer p : peers) {
    	if (p.getName().equals(peerName)) {
    		installedChaincodeInfos = client.queryInstalledChaincodes(p);
    		instantiatedChaincodeInfos = channel.queryInstantiatedChaincodes(p);
    	}
    }
    
    // Versions are compared as integers, so this keeps the highest; e.g. entries "1", "3", "2"
    // leave "3". A non-numeric version makes parseInt throw NumberFormatException out of the
    // method.
    for (ChaincodeInfo chaincodeInfo : installedChaincodeInfos) {
    	if (chaincodeInfo.getName().equals(chaincodeName) &&
    		(Integer.parseInt(chaincodeInfo.getVersion())>Integer.parseInt(installedChaincodeVersion))) {
        	installedChaincodeVersion = chaincodeInfo.getVersion();
    	}
    }
    logger.debug(String.format("在节点 %s 上最近一次安装合约 %s 版本号: %s", peerName, chaincodeName, 
    		installedChaincodeVersion));
    
    // Same maximum scan, over the chaincodes instantiated on the channel as seen by that peer.
    for (ChaincodeInfo chaincodeInfo : instantiatedChaincodeInfos) {
    	if (chaincodeInfo.getName().equals(chaincodeName) &&
    		(Integer.parseInt(chaincodeInfo.getVersion())>Integer.parseInt(instantiatedChaincodeVersion))) {
        	instantiatedChaincodeVersion = chaincodeInfo.getVersion();
    	} 
    }
    logger.debug(String.format("在节点 %s 上最近一次初始化合约 %s 版本号: %s", peerName, chaincodeName, 
    		instantiatedChaincodeVersion));
    
    // The upgrade needs the chaincode to be both installed and instantiated on the named peer;
    // otherwise a ChaincodeNotExist error is returned.
    if ("-1".equals(installedChaincodeVersion) || "-1".equals(instantiatedChaincodeVersion)) {
    	result.setResult(ResultConstants.STATE_FAIL);
	    result.setContent("");
    	logger.error(PropertiesUtil.getInstance().getErrMsg(
    	    		PropertiesUtil.ChaincodeNotExistMsg, new String[]{chaincodeName, peerName}));
    		Error error=MessageFactory.eINSTANCE.createError();
    		error.setCode(PropertiesUtil.getInstance().getErrId(
    				PropertiesUtil.ChaincodeNotExistId));
    	    error.setStatement(PropertiesUtil.getInstance().getErrMsg(
    	    		PropertiesUtil.ChaincodeNotExistMsg, new String[]{chaincodeName, peerName}));
    		errors.add(error);
    		result.setError(errors);
    		return result;
	}
    // The new version is one past the larger of the two; e.g. installed 4 and instantiated 3 give
    // "5", and both at 3 give "4".
    String chaincodeVersion = String.valueOf((Integer.parseInt(instantiatedChaincodeVersion)>=Integer.parseInt(installedChaincodeVersion)) ? 
    		(Integer.parseInt(instantiatedChaincodeVersion) + 1) : (Integer.parseInt(installedChaincodeVersion) + 1));
    
    Collection<Orderer> orderers = channel.getOrderers();
    Collection<ProposalResponse> responses;
    Collection<ProposalResponse> successful = new LinkedList<>();
    Collection<ProposalResponse> failed = new LinkedList<>();
            
    // Carries the new version and is reused for the upgrade proposal, so it matches what is
    // installed below.
    ChaincodeID chaincodeID = ChaincodeID.newBuilder().setName(chaincodeName)
        .setVersion(chaincodeVersion)                                
        .setPath(chaincodePath).build();
    
    Collection<Peer> peersForChannel = channel.getPeers();
    
    for (Peer peer : peersForChannel){
    	String oName="";
    	// A peer's org is the first org from Helper.getOrgs whose peer names contain it; if none
    	// does, oName stays "" and is passed on unchanged.
    	for(SampleOrg o:Helper.getOrgs()){
    		if(o.getPeerNames().contains(peer.getName())){
    			oName=o.getName();
    			break;
    		}
    	}
    	// The first failed install returns ChaincodeInstallFailed at once. Peers handled earlier
    	// keep the new version installed and no upgrade proposal is sent.
    	Result installResult=InstallChaincode.installChaincode(oName,userName,
    			channelName,peer.getName(),
    			chaincodeName,chaincodePath, chaincodeVersion );
    	
    	if(!installResult.getResult().equals(ResultConstants.STATE_SUCCESS)){
    		result.setResult(ResultConstants.STATE_FAIL);
    	    result.setContent("");
    	    logger.error(PropertiesUtil.getInstance().getErrMsg(
    	    		PropertiesUtil.ChaincodeInstallFailedMsg, new String[]{chaincodeName, peer.getName()}));
    		Error error=MessageFactory.eINSTANCE.createError();
    		error.setCode(PropertiesUtil.getInstance().getErrId(
    				PropertiesUtil.ChaincodeInstallFailedId));
    	    error.setStatement(PropertiesUtil.getInstance().getErrMsg(
    	    		PropertiesUtil.ChaincodeInstallFailedMsg, new String[]{chaincodeName, peer.getName()}));
    		errors.add(error);
    		result.setError(errors);
    		return result;
    	}
    } //全部节点安装成功
		
		UpgradeProposalRequest upgradeProposalRequest = client.newUpgradeProposalRequest();
	        upgradeProposalRequest.setChaincodeID(chaincodeID);
	        upgradeProposalRequest.setProposalWaitTime(Config.getProposalWaitTime());
	        upgradeProposalRequest.setFcn(functionName); // 初始化合约的方法名称
	        upgradeProposalRequest.setArgs(args); //输入初始化参数
	        
	        //设置背书策略
	        ChaincodeEndorsementPolicy chaincodeEndorsementPolicy = new ChaincodeEndorsementPolicy();
	        // Both paths are made canonical, which resolves ".." segments, before the prefix
	        // check. A name that resolves outside POLICY_PATH throws IllegalArgumentException
	        // rather than returning a Result.
	        File policyDir = new File(POLICY_PATH + "/").getCanonicalFile();
	        File policyFile = new File(POLICY_PATH + "/" + policyFileName).getCanonicalFile();
	        if (!policyFile.toPath().startsWith(policyDir.toPath())) {
	        	throw new IllegalArgumentException("Policy file is outside the policy folder: " + policyFileName);
	        }
	        chaincodeEndorsementPolicy.fromYamlFile(policyFile);
	        
	        upgradeProposalRequest.setChaincodeEndorsementPolicy(chaincodeEndorsementPolicy);

	        // Transient map entries go to the endorsers with the proposal but are not written into
	        // the transaction; this request always carries the one fixed entry.
	        Map<String, byte[]> tmap = new HashMap<>();
	        tmap.put("test", "data".getBytes());        
	        upgradeProposalRequest.setTransientMap(tmap);
	        logger.info("发送更新合约提案请求到指定节点");
	        
	        // 每个组织只取第一个节点发送提案
	        Set<Peer> peerForUpgrade=new HashSet<>();
	        // Integer quotient of channel peers by configured org names; e.g. 4 peers and 2 orgs
	        // give 2. No org names at all would throw ArithmeticException.
	        int peerPerOrg=(channel.getPeers().size()/ConfigUtil.getConfig().getOrgNames().length);
	        int count=peerPerOrg;
	        // Takes the first peer, then every peerPerOrg-th peer in iteration order. With
	        // peerPerOrg 2 and peers p1..p4: p1 is added (count 1), p2 resets count to 2, p3 is
	        // added, p4 resets, giving p1 and p3. With peerPerOrg 1 every peer is added. With 0
	        // (fewer peers than orgs) only the first peer is added, because count goes negative
	        // and never resets. Which peer stands for an org depends on the order
	        // channel.getPeers() iterates.
	        for (Peer p : channel.getPeers() ){
	        	if(count==peerPerOrg){
	        		peerForUpgrade.add(p);
	        		--count;
	        	} else if(count==1){
	        		count=peerPerOrg;
	        	}else {
	        		--count;
	        	}
	        	if(count==0){
	        		count=peerPerOrg;
	        	}
	        }
	        
	        responses = channel.sendUpgradeProposal(upgradeProposalRequest, peerForUpgrade); 
	        
	        successful.clear();
	        failed.clear();
	        
	        // Splits responses by status. Only the successful ones are sent to the orderers later.
	        for (ProposalResponse response : responses) {
	            if (response.getStatus() == ChaincodeResponse.Status.SUCCESS) {
					logger.info(String.format("成功的更新提案反馈 Txid: %s, 来自节点 %s", response.getTransactionID(),
							response.getPeer().getName()));
	                successful.add(response);
	            } else {
	                failed.add(response);
	            }
	        }
	        
	        // The SDK groups responses that carry identical proposal results. Anything other than
	        // one group, including zero responses, records a ProposalInconsistent error, but
	        // processing still goes on to send the transaction.
	        Collection<Set<ProposalResponse>> proposalConsistencySets = SDKUtils.getProposalConsistencySets(responses);
			if (proposalConsistencySets.size() != 1) {
				logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.ProposalInconsistentMsg, new String[] { String.valueOf(proposalConsistencySets.size()) }));
				Error error = MessageFactory.eINSTANCE.createError();
				error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.ProposalInconsistentId));
				error.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.ProposalInconsistentMsg, new String[] { String.valueOf(proposalConsistencySets.size()) }));
				errors.add(error);
			}
	        logger.info(String.format("收到 %d 更新提案反馈. 成功且已验证: %d . 失败: %d", channel.getPeers().size(),
	                successful.size(), failed.size()));
	        
	        // Only the count, plus the first failure's message and verification flag, go into the
	        // EndorserNotEnough error.
	        if (failed.size() > 0) {
                ProposalResponse first = failed.iterator().next();
				logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.EndorserNotEnoughMsg, new String[] { String.valueOf(failed.size()), first.getMessage(), String.valueOf(first.isVerified()) }));
				Error error = MessageFactory.eINSTANCE.createError();
				error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.EndorserNotEnoughId));
				error.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.EndorserNotEnoughMsg, new String[] { String.valueOf(failed.size()), first.getMessage(), String.valueOf(first.isVerified()) }));
				errors.add(error);
	        }

			// Recorded form is name#path#version, e.g. "cc#path/cc#5".
			String chaincodeInfo = chaincodeName + "#" + chaincodePath + "#" + chaincodeVersion;
			
			// Marked Installed before the transaction is sent, and it stays so if the transaction
			// fails or times out.
			Helper.setChaincodesInfoForChannel(channelName, chaincodeInfo, "Installed");
	        logger.info(String.format("发送更新合约交易到共识节点 - 开始"));
			// Both callbacks write into result and errors. get() blocks on the chained future, so
			// they have finished before the lines below read them. Waiting longer than the transaction
			// wait time (seconds) throws TimeoutException out of this method.
			channel.sendTransaction(successful, orderers).thenApply(transactionEvent -> {

				// Only a valid transaction event sets success. This is the single path that leads
				// to the Instantiated record below.
				if (transactionEvent.isValid()) {
					logger.info(String.format("完成初始化交易, 交易ID: %s", transactionEvent.getTransactionID()));
					result.setResult(ResultConstants.STATE_SUCCESS);
				}else{
					logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.TransEventInvalidMsg));
					Error error = MessageFactory.eINSTANCE.createError();
					error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.TransEventInvalidId));
					error.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.TransEventInvalidMsg));
					errors.add(error);
					result.setResult(ResultConstants.STATE_FAIL);
				}
				return null;
			}).exceptionally(e -> {
				// A failure of the transaction reaches this stage wrapped by thenApply
				if (e instanceof CompletionException) {
					// The cause is unwrapped so the type check and the logged class name refer to
					// the real failure.
					e = e.getCause();
				}
				// When the exception carries the transaction event, its ID is logged as well. The
				// error entry below is added in every case.
				if (e instanceof TransactionEventException) {
					BlockEvent.TransactionEvent te = ((TransactionEventException) e).getTransactionEvent();
					if (te != null) {
						logger.error(String.format("交易 %s 失败: %s", te.getTransactionID(), e.getMessage()));
					}
				}
				logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.TransEventFailedMsg, new String[] { e.getClass().getName(), e.getMessage() }));
				Error error = MessageFactory.eINSTANCE.createError();
				error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.TransEventFailedId));
				error.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.TransEventFailedMsg, new String[] { e.getClass().getName(), e.getMessage() }));
				errors.add(error);
				result.setResult(ResultConstants.STATE_FAIL);
                return null;
            }).get(Config.getTransactionWaitTime(), TimeUnit.SECONDS);
	
			// Errors are attached even on success, so a successful Result can still carry the
			// consistency or endorsement errors recorded earlier.
			result.setContent("");
			result.setError(errors);
			
			// Read after get() has returned, so the callback's setting is visible here.
			if (result.getResult().equals(ResultConstants.STATE_SUCCESS)) {
				chaincodeInfo = chaincodeName + "#" + chaincodePath + "#" + chaincodeVersion;			
				// Overwrites the record for this channel with the same chaincode string, now
				// marked Instantiated.
				Helper.setChaincodesInfoForChannel(channelName, chaincodeInfo, "Instantiated");
			}
	        logger.info(String.format("发送更新合约交易到共识节点 - 结束"));
	        return result; 
    }

}
