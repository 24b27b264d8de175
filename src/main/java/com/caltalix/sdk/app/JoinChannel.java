/*
 * Joins one named peer of an organisation to an existing channel and reports the outcome as a
 * Result holding a state, empty content and a list of coded errors. It loads the client,
 * organisation and channel through Helper. It fails if the channel is missing or already lists a
 * peer of that name, and otherwise looks the name up among the organisation's configured peers. On
 * a match it builds the peer with gRPC keep-alive settings, joins it, attaches an event hub of the
 * same name when one is configured, initialises the channel and records the organisation against
 * it.
 */
package com.caltalix.sdk.app;

import com.caltalix.model.Message.MessageFactory;
import com.caltalix.sdk.entity.Result;
import com.caltalix.sdk.entity.ResultConstants;
import com.caltalix.sdk.entity.SampleOrg;
import com.caltalix.sdk.util.ConfigUtil;
import com.caltalix.sdk.util.PropertiesUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.hyperledger.fabric.sdk.Channel;
import org.hyperledger.fabric.sdk.EventHub;
import org.hyperledger.fabric.sdk.HFClient;
import org.hyperledger.fabric.sdk.Peer;

public class JoinChannel {

	private static Logger logger = Logger.getLogger(JoinChannel.class);

	private static final ConfigUtil Config = ConfigUtil.getConfig();

	public static Result joinChannel(String orgName, String userName, String channelName, String peerName)
			throws Exception {
		// check config
		Helper.checkConfig();

		// Set only when the requested name is found among the organisation's configured peer
		// names; while it stays false, the PeerNotExist error is built after the loop.
		boolean matched = false;
		Result result = new Result();
        // On success this list is attached empty, so callers get an empty list rather than null.
        List<com.caltalix.model.Message.Error> errors = new ArrayList<com.caltalix.model.Message.Error>();
		// Create client
		HFClient client = Helper.getClient();
		// Get orgnization
		SampleOrg org = Helper.getOrg(orgName);
		// Set user context
		Helper.setUserForOrg(userName, org);
		// Get channel
		Channel channel = Helper.getChannelForOrg(channelName, orgName, false, userName);
		// Check if the channel exists
		if (channel == null) {
	        result.setResult(ResultConstants.STATE_FAIL);
	        result.setContent("");
	        logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.ChannelNotExistMsg, new String[] {channelName}));
	        com.caltalix.model.Message.Error error = MessageFactory.eINSTANCE.createError();
	        error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.ChannelNotExistId));
	        error.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.ChannelNotExistMsg, new String[] {channelName}));
	        errors.add(error);
	        result.setError(errors);
			return result;
		}
		// Fail if the peer has already joined the channel
		Collection<Peer> peers = channel.getPeers();
		// Names are compared exactly, so a peer already on the channel under the same name ends
		// the call before any join request is sent.
		for (Peer p : peers) {
			if (p.getName().equals(peerName)) {
		        result.setResult(ResultConstants.STATE_FAIL);
		        result.setContent("");
		        logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.PeerJoinedMsg, new String[] {peerName, channelName}));
		        com.caltalix.model.Message.Error error = MessageFactory.eINSTANCE.createError();
		        error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.PeerJoinedId));
		        error.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.PeerJoinedMsg, new String[] {peerName, channelName}));
		        errors.add(error);
		        result.setError(errors);
				return result;
			}
		}
		for (String pName : org.getPeerNames()) {
			if (pName.equals(peerName)) {
				matched = true;
				// The client switches to the organisation's peer admin identity before the join,
				// replacing the user context used for the lookups above.
				client.setUserContext(org.getPeerAdmin());
				String peerLocation = org.getPeerLocation(pName);
				Properties peerProperties = Config.getPeerProperties(pName);
				if (peerProperties == null) {
					peerProperties = new Properties();
				}

                // Each key names a Netty channel builder method that the Fabric SDK calls with the
                // given arguments: a ping every 5 minutes, a drop after 8 seconds without reply,
                // and inbound messages of up to 9000000 bytes.
                peerProperties.put("grpc.NettyChannelBuilderOption.keepAliveTime", new Object[] {5L, TimeUnit.MINUTES});
                peerProperties.put("grpc.NettyChannelBuilderOption.keepAliveTimeout", new Object[] {8L, TimeUnit.SECONDS});
                peerProperties.put("grpc.NettyChannelBuilderOption.maxInboundMessageSize", 9000000);
				Peer peer = client.newPeer(pName, peerLocation, peerProperties);
				
				channel.joinPeer(peer);
				logger.info(String.format("节点 %s 加入通道 %s", pName, channelName));
				// Keeps the organisation's own peer list in step with the channel, so later
				// lookups through the organisation see the joined peer.
				org.addPeer(peer);
				for (String eventHubName : org.getEventHubNames()) {

					// A hub is attached only when its configured name equals the peer name;
					// otherwise the channel is initialised without a new hub.
					if (eventHubName.equals(peerName)) {
						Properties eventHubProperties = Config.getEventHubProperties(eventHubName);
	                    eventHubProperties.put("grpc.NettyChannelBuilderOption.keepAliveTime", new Object[] {5L, TimeUnit.MINUTES});
	                    eventHubProperties.put("grpc.NettyChannelBuilderOption.keepAliveTimeout", new Object[] {8L, TimeUnit.SECONDS});
	                    
						EventHub eventHub = client.newEventHub(eventHubName, org.getEventHubLocation(eventHubName),
								eventHubProperties);
						channel.addEventHub(eventHub);
					}
				}
				channel.initialize();
				Helper.setOrgsForChannel(channelName, orgName);
				result.setResult(ResultConstants.STATE_SUCCESS);
				result.setContent("");
				result.setError(errors);
			}
		}
		// Reached when the name is absent from the organisation's configured peers, for example a
		// peer that belongs to another organisation.
		if (!matched) {
	        result.setResult(ResultConstants.STATE_FAIL);
	        result.setContent("");
	        logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.PeerNotExistMsg, new String[] {peerName}));
	        com.caltalix.model.Message.Error error = MessageFactory.eINSTANCE.createError();
	        error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.PeerNotExistId));
	        error.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.PeerNotExistMsg, new String[] {peerName}));
	        errors.add(error);
	        result.setError(errors);
		}
		return result;
	}
}
