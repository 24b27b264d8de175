/*
 * Creates a Fabric channel for an organization and records it with Helper. createChannel checks
 * the configuration, looks up the client and org, and binds the named user to the org. If Helper
 * already knows a channel of that name, it returns a STATE_FAIL Result carrying a coded error.
 * Otherwise constructChannel builds an orderer for each of the org's orderer names and submits the
 * channel transaction file, signed by the org's peer admin, through the first orderer. It then
 * attaches the remaining orderers, and the new Channel is stored through Helper.setChannel.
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
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.hyperledger.fabric.sdk.Channel;
import org.hyperledger.fabric.sdk.ChannelConfiguration;
import org.hyperledger.fabric.sdk.HFClient;
import org.hyperledger.fabric.sdk.Orderer;
import org.hyperledger.fabric.sdk.exception.CryptoException;
import org.hyperledger.fabric.sdk.exception.InvalidArgumentException;
import org.hyperledger.fabric.sdk.exception.ProposalException;
import org.hyperledger.fabric.sdk.exception.TransactionException;

public class CreateChannel {
	
	private static Logger logger =  Logger.getLogger(CreateChannel.class);
	private static final ConfigUtil Config = ConfigUtil.getConfig();
	/**
	 * Base folder for artifacts; channel transactions are read from its channel subfolder as
	 * <channelName>.tx.
	 */
	private static final String ARTIFACTS_PATH = PropertiesUtil.getInstance().getArtifactsPath();
	
    /**
     * Only the duplicate-name case becomes a STATE_FAIL Result; exceptions thrown by
     * constructChannel propagate to the caller.
     */
    public static Result createChannel(String orgName, String userName, String channelName) throws Exception {
    	
    	Helper.checkConfig();
    	
        Result result = new Result();
        List<Error> errors = new ArrayList<Error>();
    	
    	Channel mychannel = null;
    	HFClient client = Helper.getClient();
    	SampleOrg MyOrg = Helper.getOrg(orgName);
    	
    	Helper.setUserForOrg(userName, MyOrg);
    	
    	// The duplicate check runs before any network call, so an existing name never reaches an
    	// orderer.
    	if(Helper.checkChannel(channelName))
    	{
    		result.setResult(ResultConstants.STATE_FAIL);
    		result.setContent("");

    		logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.ChannelExistMsg, new String[] {channelName}));
    		
    		Error err = MessageFactory.eINSTANCE.createError();
    		err.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.ChannelExistId));
    		err.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.ChannelExistMsg, new String[] {channelName}));
    		errors.add(err);
    		result.setError(errors);
    		return result;
    	}
    	
    	mychannel = constructChannel(channelName, client, MyOrg);
    		
    	if(mychannel != null)
    	{
    		result.setResult(ResultConstants.STATE_SUCCESS);
    		result.setContent("");
    		result.setError(errors);
    		// Storing the channel under its name is what makes a later checkChannel with the same
    		// name report it as existing.
    		Helper.setChannel(channelName, mychannel);  //set created channel block 
    	}
    	
        return result;
    }
    
    public static Channel constructChannel(String channelName, HFClient client, SampleOrg org) throws InvalidArgumentException, IOException,
    		TransactionException, ProposalException, NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException, CryptoException
    {        
        logger.info(String.format("构建通道: %s", channelName));

        // The peer admin must be the user context before orderers and the channel are created,
        // because the SDK signs requests with the current context.
        client.setUserContext(org.getPeerAdmin());

        Collection<Orderer> orderers = new LinkedList<>();

        for (String orderName : org.getOrdererNames()) {
            logger.info(String.format("OrderName: %s", orderName));
            logger.info(String.format("OrdererLocation: %s", org.getOrdererLocation(orderName)));

            // Properties are loaded per orderer name and then amended; the keepAlive entries are
            // {amount, unit} pairs that the SDK passes to the matching Netty channel builder
            // option.
            Properties ordererProperties = Config.getOrdererProperties(orderName);

            //keepAlive settings for the orderer connection.
            ordererProperties.put("grpc.NettyChannelBuilderOption.keepAliveTime", new Object[] {5L, TimeUnit.MINUTES});
            ordererProperties.put("grpc.NettyChannelBuilderOption.keepAliveTimeout", new Object[] {8L, TimeUnit.SECONDS});

            //Setting ordererWaitTimeMilliSecs to ConfigUtil.getOrdererWaitTime()
            ordererProperties.put("ordererWaitTimeMilliSecs", Long.toString(ConfigUtil.getOrdererWaitTime()));

            orderers.add(client.newOrderer(orderName, org.getOrdererLocation(orderName), ordererProperties));
        }

        //just pick the first orderer in the list to create the channel.

        Orderer anOrderer = orderers.iterator().next();
        // If the org has no orderer names, iterator().next() throws NoSuchElementException.
        // Removing the chosen orderer keeps it from being added a second time in the loop below.
        orderers.remove(anOrderer);

        logger.info(String.format("OrderName: %s", anOrderer.getName()));

        // Both paths are normalized before the prefix check, so a name such as "../x" resolves to
        // ARTIFACTS_PATH/x.tx, fails startsWith(channelDir) and is rejected.
        Path channelDir = new File(ARTIFACTS_PATH+"/channel/").toPath().toAbsolutePath().normalize();
        Path channelTx = new File(ARTIFACTS_PATH+"/channel/" + channelName + ".tx").toPath().toAbsolutePath().normalize();
        if (!channelTx.startsWith(channelDir)) {
            throw new IllegalArgumentException(String.format("channel configuration outside of channel folder: %s", channelName));
        }
        ChannelConfiguration channelConfiguration = new ChannelConfiguration(channelTx.toFile());
        
        //the channel configuration is signed by the org's peer admin
        Channel newChannel = client.newChannel(channelName, anOrderer, channelConfiguration, client.getChannelConfigurationSignature(channelConfiguration, org.getPeerAdmin()));

        logger.info(String.format("通道创建: %s", channelName));

        // With a single orderer this list is empty and the loop does nothing.
        for (Orderer orderer : orderers) { //add remaining orderers if any.
            newChannel.addOrderer(orderer);
        }

        logger.info(String.format("完成通道初始化: %s", channelName));
        
        return newChannel;
    }

}
