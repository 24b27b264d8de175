/*
 * Installs chaincode on one named peer of an organization. installChaincode checks the
 * configuration, binds the user and returns a channel-not-exist failure when Helper finds no
 * channel for the org. Otherwise it builds an install proposal under the org's peer admin,
 * packaging GOPATH/src/<chaincodePath> as a tar.gz stream. It sends the proposal to the matching
 * peer and sorts the responses by status. Any failed response yields STATE_FAIL with an endorser
 * error built from the first failure. Otherwise the chaincode is recorded for the channel in
 * Helper as name#path#version with the state "Installed".
 */
package com.caltalix.sdk.app;

import com.caltalix.model.Message.Error;
import com.caltalix.model.Message.MessageFactory;
import com.caltalix.sdk.entity.Result;
import com.caltalix.sdk.entity.ResultConstants;
import com.caltalix.sdk.entity.SampleOrg;
import com.caltalix.sdk.util.ConfigUtil;
import com.caltalix.sdk.util.PropertiesUtil;
import com.caltalix.sdk.util.Util;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hyperledger.fabric.sdk.ChaincodeID;
import org.hyperledger.fabric.sdk.ChaincodeResponse;
import org.hyperledger.fabric.sdk.Channel;
import org.hyperledger.fabric.sdk.HFClient;
import org.hyperledger.fabric.sdk.InstallProposalRequest;
import org.hyperledger.fabric.sdk.Peer;
import org.hyperledger.fabric.sdk.ProposalResponse;
import org.hyperledger.fabric.sdk.SDKUtils;

public class InstallChaincode {
	
	private static Logger logger =  Logger.getLogger(InstallChaincode.class);
	private static final ConfigUtil Config = ConfigUtil.getConfig();
	/**
	 * Root of a Go workspace; chaincode source is read from its src subfolder.
	 */
	private static final String GO_PATH = PropertiesUtil.getInstance().getGoPath();
	/**
	 * Chooses between sending a tar.gz stream built here and letting the SDK read the source
	 * folder directly.
	 */
	private static final boolean installFromInputstream = true; //install a chaincode from input stream
	
	public static Result installChaincode(String orgName, String userName, String channelName, 
			String peerName, String chaincodeName, String chaincodePath, String chaincodeVersion) throws Exception {
		
    	Helper.checkConfig();
    	
        Result result = new Result();
        List<Error> errors = new ArrayList<Error>();

    	HFClient client = Helper.getClient();
    	SampleOrg MyOrg = Helper.getOrg(orgName);
    	
    	Helper.setUserForOrg(userName, MyOrg);
    	// A null channel ends the call with a coded error before any proposal is built or sent.
    	Channel channel = Helper.getChannelForOrg(channelName, orgName, false, userName);
        if(channel == null)
        {
    		result.setResult(ResultConstants.STATE_FAIL);
    		result.setContent("");
    		
    		logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.ChannelNotExistMsg, new String[] {channelName}));
    		Error err = MessageFactory.eINSTANCE.createError();
    		err.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.ChannelNotExistId));
    		err.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.ChannelNotExistMsg, new String[] {channelName}));
    		errors.add(err);
    		result.setError(errors);
    		return result;
        }
    	
        logger.info(String.format("为通道安装合约: %s", channelName));

        Collection<ProposalResponse> responses;
        Collection<ProposalResponse> successful = new LinkedList<>();
        Collection<ProposalResponse> failed = new LinkedList<>();

        //Create install proposal request
        ChaincodeID chaincodeID = ChaincodeID.newBuilder().setName(chaincodeName)
                .setVersion(chaincodeVersion)
                .setPath(chaincodePath).build();

        // The install proposal is signed as the org's peer admin, not as the user bound above.
        client.setUserContext(MyOrg.getPeerAdmin());
        logger.info("创建安装合约提案");

        InstallProposalRequest installProposalRequest = client.newInstallProposalRequest();
        installProposalRequest.setChaincodeID(chaincodeID);

        // The path is resolved and checked before packaging, so an escaping chaincodePath throws
        // IllegalArgumentException and nothing is sent.
        Path chaincodeDir = resolveChaincodeDir(chaincodePath);

        if (installFromInputstream) {
            // Archive entries are placed under src/<chaincodePath>, the Go workspace layout the
            // peer expects inside the package.
            installProposalRequest.setChaincodeInputStream(Util.generateTarGzInputStream(chaincodeDir.toFile(), Paths.get("src", chaincodePath).toString()));
        } else {
            installProposalRequest.setChaincodeSourceLocation(chaincodeDir.toFile());
        }

        installProposalRequest.setChaincodeVersion(chaincodeVersion);

        logger.info("发送安装合约提案");
        int numInstallProposal = 0;

        Set<Peer> peersFromOrg = MyOrg.getPeers();
        Set<Peer> peerForInstall = new HashSet<Peer>();
        // Only the first peer of the org whose name equals peerName is targeted; if none matches,
        // the target set stays empty.
        for(Peer p : peersFromOrg)
        {
        	if(p.getName().equals(peerName))
        	{
        		peerForInstall.add(p);
        		break;
        	}
        }
        numInstallProposal = numInstallProposal + 1;
        responses = client.sendInstallProposal(installProposalRequest, peerForInstall);
        // Responses are classified by status alone; the verification flag only appears in the
        // error text.
        for (ProposalResponse response : responses) {
            if (response.getStatus() == ChaincodeResponse.Status.SUCCESS) {
		        logger.info(String.format("成功的安装提案反馈 Txid: %s, 来自节点 %s", response.getTransactionID(), response.getPeer().getName()));
                successful.add(response);
            } else {
                failed.add(response);
            }
        }
        SDKUtils.getProposalConsistencySets(responses);
        logger.info(String.format("收到 %d 安装提案反馈. 成功且已验证: %d . 失败: %d", numInstallProposal, successful.size(), failed.size()));
        // A single failed response makes the whole install fail; the error text holds the failure
        // count plus the first failure's message and verification flag.
        if (failed.size() > 0) {

            ProposalResponse first = failed.iterator().next();
            logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.EndorserNotEnoughMsg, new String[] {String.valueOf(failed.size()), first.getMessage(), String.valueOf(first.isVerified())}));	
    		Error err = MessageFactory.eINSTANCE.createError();
    		err.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.EndorserNotEnoughId));
    		err.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.EndorserNotEnoughMsg, new String[] {String.valueOf(failed.size()), first.getMessage(), String.valueOf(first.isVerified())}));
    		errors.add(err);
    		result.setResult(ResultConstants.STATE_FAIL);
    		result.setContent("");
    		result.setError(errors);
        }
        else
        {
        	// For example, name "mycc", path "example/cc" and version "1.0" give
        	// "mycc#example/cc#1.0".
        	String chaincodeInfo = chaincodeName+"#"+chaincodePath+"#"+chaincodeVersion;
        	Helper.setChaincodesInfoForChannel(channelName, chaincodeInfo, "Installed");  //set installed chaincode name
    		result.setResult(ResultConstants.STATE_SUCCESS);
    		result.setContent("");
    		result.setError(errors);
        }
        
        return result;
    }

    /**
     * Both paths are made absolute and normalized before comparing, so "../other" resolves to
     * GO_PATH/other, which does not start with GO_PATH/src and is rejected.
     */
    private static Path resolveChaincodeDir(String chaincodePath) {
        Path base = Paths.get(GO_PATH, "src").toAbsolutePath().normalize();
        Path dir = Paths.get(GO_PATH, "src", chaincodePath).toAbsolutePath().normalize();
        if (!dir.startsWith(base)) {
            throw new IllegalArgumentException(String.format("chaincode path outside of source folder: %s", chaincodePath));
        }
        return dir;
    }

}
