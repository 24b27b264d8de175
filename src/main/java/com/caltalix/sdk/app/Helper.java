/*
 * Keeps one process-wide Hyperledger Fabric client setup in static fields and builds, caches and
 * rebuilds channels from it. setupConfig fills the org list, client and store, and checkConfig and
 * the getters refill them on demand after clearConfig has nulled them. restoreChannel adds the
 * given org's orderers and, for each configured org, its peers and matching event hubs, then
 * initializes the channel and caches it through setChannel. reconnectChannel clears everything and
 * restores again when a response shows a connection error. Separate helpers record channel orgs
 * and chaincode info and pick reachable peers or IPFS nodes.
 */
package com.caltalix.sdk.app;

import com.caltalix.sdk.entity.Result;
import com.caltalix.sdk.entity.SampleNetwork;
import com.caltalix.sdk.entity.SampleOrg;
import com.caltalix.sdk.entity.SampleStore;
import com.caltalix.sdk.entity.SampleUser;
import com.caltalix.sdk.util.ConfigHelper;
import com.caltalix.sdk.util.ConfigUtil;
import com.caltalix.sdk.util.JacksonUtil;
import com.caltalix.sdk.util.PropertiesUtil;
import com.caltalix.sdk.util.ServiceUtil;
import com.caltalix.sdk.util.Util;

import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.hyperledger.fabric.sdk.Channel;
import org.hyperledger.fabric.sdk.EventHub;
import org.hyperledger.fabric.sdk.HFClient;
import org.hyperledger.fabric.sdk.Peer;
import org.hyperledger.fabric.sdk.exception.CryptoException;
import org.hyperledger.fabric.sdk.exception.InvalidArgumentException;
import org.hyperledger.fabric.sdk.security.CryptoSuite;
import org.hyperledger.fabric_ca.sdk.HFCAClient;
import org.hyperledger.fabric_ca.sdk.RegistrationRequest;

public class Helper {

	// Logger for the class
	private static Logger logger = Logger.getLogger(Helper.class);
	// Network Name as in the configuration
	private static final String networkName = "MChainNetwork";
	// To get the values from all the configurations
	private static final ConfigUtil Config = ConfigUtil.getConfig();
	// To configure the network configurations
	private static final ConfigHelper configHelper = new ConfigHelper();
	// Objects for Network Configuration
	private static Collection<SampleOrg> Orgs;
	/**
	 * Null until setupConfig runs and again after clearConfig; getClient rebuilds it on demand
	 * through checkConfig.
	 */
	private static HFClient Client;
	/**
	 * Channel cache keyed by channel name. clearConfig shuts every channel down and nulls this
	 * map, so getChannelForOrg recreates it before any read or put.
	 */
	private static Map<String, Channel> Channels = new HashMap<String, Channel>();
	/**
	 * In-memory cache of channel name to chaincode key to full info string, filled by
	 * setChaincodesInfoForChannel and getChaincodesInfoForChannel; nulled by clearConfig and
	 * recreated lazily by those two methods.
	 */
	private static Map<String, Map<String, String>> InstalledChaincodes = new HashMap<String, Map<String, String>>();
	/**
	 * Same shape and lifecycle as InstalledChaincodes, for the instantiated type.
	 */
	private static Map<String, Map<String, String>> InstantiatedChaincodes = new HashMap<String, Map<String, String>>();
	/**
	 * Holds the network entry that checkChannel, setChannel and the channel org and chaincode
	 * methods read, so it must be set before any of them runs.
	 */
	private static SampleStore Store;

	//保存各机构节点
	private static Map<String, String> nodeLocationMap ;

	// Sets up the basic configuration for the network
	public static void setupConfig() throws NoSuchFieldException, SecurityException, IllegalArgumentException,
			IllegalAccessException, MalformedURLException, CryptoException, InvalidArgumentException,
			InstantiationException, ClassNotFoundException, NoSuchMethodException, InvocationTargetException {
		// Reset then customize; checkConfig relies on this whole method to rebuild state after
		// clearConfig.
		configHelper.clearConfig();
		configHelper.customizeConfig();
		Orgs = Config.getOrgs();
		// CA clients are attached only when the CA setting is on; setUserForOrg reads them under
		// the same check, so the two must agree.
		if (Config.getCASetting()) {
			for (SampleOrg org : Orgs) {
				org.setCAClient(HFCAClient.createNewInstance(org.getCALocation(), org.getCAProperties()));
			}
		}
		// Any earlier client and store are replaced, not reused; channels already cached in
		// Channels are left as they are.
		Client = HFClient.createNewInstance();
		Client.setCryptoSuite(CryptoSuite.Factory.getCryptoSuite());
		Store = new SampleStore();
	}

	// Resets and sets up the basic configuration again if any part of it is missing
	public static void checkConfig() throws NoSuchFieldException, SecurityException, IllegalArgumentException,
			IllegalAccessException, MalformedURLException, CryptoException, InvalidArgumentException,
			InstantiationException, ClassNotFoundException, NoSuchMethodException, InvocationTargetException {
		// Only the org list, client and store are checked; a null Channels map or chaincode cache
		// alone does not trigger a rebuild. Clearing first also shuts down any cached channels.
		if (Orgs == null || Client == null || Store == null) {
			clearConfig();
			setupConfig();
		}
	}

	// Clears the basic configuration for the network
	public static void clearConfig() throws NoSuchFieldException, SecurityException, IllegalArgumentException,
			IllegalAccessException {
		configHelper.clearConfig();

		// Every cached channel is force-shut down before the references are dropped; the null
		// check covers a second clearConfig, when Channels is already null.
		if (Channels != null && Channels.size() != 0) {
			for (Map.Entry<String, Channel> clEntry : Channels.entrySet()) {
				clEntry.getValue().shutdown(true);
			}
		}
		// nodeLocationMap is not reset here, so node choices keep using the locations read
		// earlier.
		Orgs = null;
		Client = null;
		Channels = null;
		InstalledChaincodes = null;
		InstantiatedChaincodes = null;
		Store = null;
	}

	/**
	 * Sets the org's peer admin from the crypto config files and, when a CA is in use, enrolls the
	 * CA admin and registers and enrolls the named user before adding that user to the org. The CA
	 * is contacted only for a member the store reports as not yet registered or enrolled. Without
	 * a CA the peer admin serves as both admin and user, and userName is not used.
	 */
	public static void setUserForOrg(String userName, SampleOrg org) throws Exception {
		String orgname = org.getName();
		String mspid = org.getMSPID();
		String orgDomainName = org.getDomainName();
		// The private key file is located by Util.findFileSk inside
		// <crypto>/peerOrganizations/<domain>/users/Admin@<domain>/msp/keystore, and the
		// certificate is signcerts/Admin@<domain>-cert.pem under the same msp folder; the member
		// name is the org name plus "Admin".
		SampleUser peerOrgAdmin = Store.getMember(orgname + "Admin", orgname, mspid,
				Util.findFileSk(Paths
						.get(Config.getCryptoConfigPath(), "peerOrganizations", orgDomainName,
								String.format("/users/Admin@%s/msp/keystore", orgDomainName))
						.toFile()),
				Paths.get(Config.getCryptoConfigPath(), "peerOrganizations", orgDomainName,
						String.format("/users/Admin@%s/msp/signcerts/Admin@%s-cert.pem", orgDomainName, orgDomainName))
						.toFile());
		org.setPeerAdmin(peerOrgAdmin);
		if (Config.getCASetting()) {
			HFCAClient ca = org.getCAClient();
			final String sampleOrgName = org.getName();
			// The crypto suite must be set on the CA client before the enroll and register calls
			// below.
			ca.setCryptoSuite(CryptoSuite.Factory.getCryptoSuite());
			SampleUser admin = Store.getMember(ConfigUtil.getAdminName(), sampleOrgName);
			// The admin is enrolled only when not yet enrolled, and its MSP id is set together
			// with that enrollment.
			if (!admin.isEnrolled()) {
				admin.setEnrollment(ca.enroll(admin.getName(), "adminpw"));
				admin.setMspId(mspid);
			}
			org.setAdmin(admin);
			SampleUser user = Store.getMember(userName, org.getName());

			// When the requested user is the admin name, registration and enrollment are skipped
			// and the member fetched under that name is added as it is.
			if (!userName.equals(ConfigUtil.getAdminName())) {
				if (!user.isRegistered()) {
					// Affiliation comes from the MSP id: "Org1MSP" is lowercased to "org1msp",
					// "msp" is removed to give "org1", and the result is "org1.department1".
					// Lowercasing first is what lets an upper-case "MSP" suffix be removed.
					String affiliation = mspid.toLowerCase().replace("msp", "").trim() + ".department1";

					RegistrationRequest rr = new RegistrationRequest(user.getName(), affiliation);
					// register returns the enrollment secret, kept on the user so the enroll step
					// below can use it; a user registered earlier but not enrolled relies on the
					// secret already held for it.
					user.setEnrollmentSecret(ca.register(rr, admin));
				}
				if (!user.isEnrolled()) {
					user.setEnrollment(ca.enroll(user.getName(), user.getEnrollmentSecret()));
					user.setMspId(mspid);
				}
			}
			org.addUser(user);
		} else {
			// The peer admin read from the crypto files stands in for both roles when no CA is
			// configured.
			org.setAdmin(peerOrgAdmin);
			org.addUser(peerOrgAdmin);
		}
	}


	/**
	 * Builds a channel from configuration, initializes it and caches it. Returns null without
	 * building anything when checkChannel does not find the name in the stored network.
	 * Synchronized with getChannelForOrg and reconnectChannel, so only one build or lookup runs at
	 * a time.
	 */
	public synchronized static Channel restoreChannel(String channelName, HFClient client, SampleOrg org, String userName) throws Exception {

		if(!checkChannel(channelName))
			return null;

		logger.info(String.format("恢复通道开始"));
		// With no org names configured, only the given org is used.
		String[] orgs = Config.getOrgNames();
		if (orgs == null || orgs.length == 0) {
			orgs = new String[] { org.getName() };
		}

		// setUserForOrg must run before getPeerAdmin, since it is what sets the peer admin used as
		// the user context for creating the channel.
		setUserForOrg(userName, org);
		client.setUserContext(org.getPeerAdmin());
		Channel newChannel = client.newChannel(channelName);

		// Orderers come only from the given org; the org loop below adds peers and event hubs
		// only.
		for (String orderName : org.getOrdererNames()) {

			Properties ordererProperties = Config.getOrdererProperties(orderName);

			if (ordererProperties == null) {
				ordererProperties = new Properties();
			}

			// Keepalive pings every 5 minutes with an 8 second timeout, also on idle connections;
			// each value is an array of arguments for the named Netty channel builder option.
			ordererProperties.put("grpc.NettyChannelBuilderOption.keepAliveTime",
					new Object[] { 5L, TimeUnit.MINUTES });
			ordererProperties.put("grpc.NettyChannelBuilderOption.keepAliveTimeout",
					new Object[] { 8L, TimeUnit.SECONDS });
			ordererProperties.put("grpc.NettyChannelBuilderOption.keepAliveWithoutCalls",
					new Object[] { true });

			// The configured orderer wait time is passed as a string of milliseconds.
			ordererProperties.put("ordererWaitTimeMilliSecs" , Long.toString(ConfigUtil.getOrdererWaitTime()));
			newChannel.addOrderer(client.newOrderer(orderName, org.getOrdererLocation(orderName), ordererProperties));
		}

		// Each org gets its own user and peer admin context before its peers are created.
		for(String orgName : orgs){
			SampleOrg o = getOrg(orgName);
			setUserForOrg(userName, o);
			client.setUserContext(o.getPeerAdmin());
			Set<String> peerNames = new HashSet<String>();
			// Clearing the org's peer list first keeps peers from an earlier build from piling up
			// on repeated restores.
			o.clearPeers();
			for(String peerName : o.getPeerNames()){
				String peerLocation = o.getPeerLocation(peerName);

				// Location has the form "grpc://host:port"
				boolean connectable = ServiceUtil.isHostConnectable(peerLocation.split(":")[1].replace("//", "")	, Integer.parseInt(peerLocation.split(":")[2]));
				if(!connectable){
					break;
				}

				Properties peerProperties = Config.getPeerProperties(peerName);

				if (peerProperties == null) {
					peerProperties = new Properties();
				}

				peerProperties.put("grpc.NettyChannelBuilderOption.keepAliveTime",
						new Object[] { 5L, TimeUnit.MINUTES });
				peerProperties.put("grpc.NettyChannelBuilderOption.keepAliveTimeout",
						new Object[] { 8L, TimeUnit.SECONDS });
				// Inbound gRPC messages up to 9,000,000 bytes are accepted from peers.
				peerProperties.put("grpc.NettyChannelBuilderOption.maxInboundMessageSize", 9000000);

				Peer peer = client.newPeer(peerName, peerLocation, peerProperties);

				newChannel.addPeer(peer);
				o.addPeer(peer);
				peerNames.add(peerName);
			}
			String eventHubLocation = null;
			// An event hub is added only when a peer of the same name was added above, so hubs of
			// skipped peers are left out; eventHubLocation keeps the last added one for the error
			// log.
			for(String eventHubName :  o.getEventHubNames()) {
				if(peerNames.contains(eventHubName)){

					Properties eventHubProperties = Config.getEventHubProperties(eventHubName);
					if (eventHubProperties == null) {
						eventHubProperties = new Properties();
					}
					eventHubProperties.put("grpc.NettyChannelBuilderOption.keepAliveTime",
							new Object[] { 5L, TimeUnit.MINUTES });
					eventHubProperties.put("grpc.NettyChannelBuilderOption.keepAliveTimeout",
							new Object[] { 8L, TimeUnit.SECONDS });

					eventHubLocation = o.getEventHubLocation(eventHubName);
					EventHub eventHub = client.newEventHub(eventHubName, o.getEventHubLocation(eventHubName), eventHubProperties);

					newChannel.addEventHub(eventHub);
				}
			}

			try {
				logger.info("channel连接初始化:"+orgName);

				// initialize runs once per org iteration, each time after that org's peers and
				// hubs have been added.
				newChannel.initialize();

			} catch (Exception e) {

				logger.info("blockchain orgName:"+orgName);
				logger.info("blockchain userName:"+userName);
				logger.info("blockchain eventhub location:"+eventHubLocation);
				// Only an event hub connect timeout is tolerated, for example a message ending
				// "EventHub eh0 failed to connect in 5000 ms."; any other failure is rethrown to
				// the caller.
				if(!e.toString().matches(".*EventHub .* failed to connect in [0-9]* ms.")){
					throw e;
				}
				// On that timeout the channel is shut down and rebuilt from scratch without event
				// hubs, and the org loop ends; the rebuilt channel is what gets cached below. If
				// the channel is already shut down, the loop moves on to the next org with it.
				if(!newChannel.isShutdown()){
					newChannel.shutdown(true);
					newChannel = intializeChannelWithoutEventHub(channelName, client, org, userName);
					break;
				}
			}
		}
		// setChannel stores the channel only when nothing is cached yet under this name, and
		// records the name in the stored network.
		setChannel(channelName, newChannel);

		logger.info(String.format("恢复通道结束"));

		return newChannel;
	}

	/**
	 *
	 * EventHub连接失败，则不连接EventHub，直接初始化Channel
	 */
	public static Channel intializeChannelWithoutEventHub(String channelName, HFClient client, SampleOrg org, String userName)
			throws Exception {

		// Same membership guard as restoreChannel.
		if(!checkChannel(channelName)){
			return null;
		}

		logger.info(String.format("恢复通道 - 开始"));
		String[] orgs = Config.getOrgNames();
		if (orgs == null || orgs.length == 0) {
			orgs = new String[] { org.getName() };
		}

		setUserForOrg(userName, org);
		client.setUserContext(org.getPeerAdmin());
		Channel newChannel = client.newChannel(channelName);

		// Orderer properties here omit keepAliveWithoutCalls but otherwise match restoreChannel.
		for (String orderName : org.getOrdererNames()) {

			Properties ordererProperties = Config.getOrdererProperties(orderName);
			if (ordererProperties == null) {
				ordererProperties = new Properties();
			}
			ordererProperties.put("grpc.NettyChannelBuilderOption.keepAliveTime",
					new Object[] { 5L, TimeUnit.MINUTES });
			ordererProperties.put("grpc.NettyChannelBuilderOption.keepAliveTimeout",
					new Object[] { 8L, TimeUnit.SECONDS });
			ordererProperties.put("ordererWaitTimeMilliSecs" , Long.toString(ConfigUtil.getOrdererWaitTime()));
			newChannel.addOrderer(client.newOrderer(orderName, org.getOrdererLocation(orderName), ordererProperties));
		}

		for (String orgName : orgs) {
			SampleOrg o = getOrg(orgName);
			setUserForOrg(userName, o);
			client.setUserContext(o.getPeerAdmin());
			Set<String> peerNames = new HashSet<String>();
			o.clearPeers();
			for (String peerName : o.getPeerNames()) {
				String peerLocation = o.getPeerLocation(peerName);
				boolean connectable = ServiceUtil.isHostConnectable(peerLocation.split(":")[1].replace("//", ""),
						Integer.parseInt(peerLocation.split(":")[2]));
				// As in restoreChannel, the first unreachable peer ends this org's peer loop.
				if (!connectable) {
					break;
				}

				Properties peerProperties = Config.getPeerProperties(peerName);
				if (peerProperties == null) {
					peerProperties = new Properties();
				}
				peerProperties.put("grpc.NettyChannelBuilderOption.keepAliveTime",
						new Object[] { 5L, TimeUnit.MINUTES });
				peerProperties.put("grpc.NettyChannelBuilderOption.keepAliveTimeout",
						new Object[] { 8L, TimeUnit.SECONDS });
				peerProperties.put("grpc.NettyChannelBuilderOption.maxInboundMessageSize", 9000000);
				Peer peer = client.newPeer(peerName, peerLocation, peerProperties);
				newChannel.addPeer(peer);
				o.addPeer(peer);
				peerNames.add(peerName);
			}

			// Any initialization failure is logged and rethrown; there is no further fallback
			// here.
			try {
				logger.info("channel连接初始化:"+orgName);
				newChannel.initialize();
			} catch (Exception e) {
				logger.info("blockchain orgName:"+orgName);
				logger.info("blockchain userName:"+userName);
				throw e;
			}
		}
		// Not cached here; restoreChannel caches the channel it gets back.
		return newChannel;
	}

	/**
	 * Rebuilds the channel when the response carries errors and a connection failure.
	 *
	 * @return true if the channel was reconnected
	 */
	public synchronized static boolean reconnectChannel(String res,String orgName,String userName) {
		// Only text containing "{" is parsed as JSON; anything else returns false without parsing.
		if (res != null && res.contains("{")) {
			try {
	                Result result = JacksonUtil.readResultValue(res);
	                List<com.caltalix.model.Message.Error> javaErrors = result.getError();
	                boolean hasContentError = false;

	                // Concatenation turns a null content into the text "null", which has no "{"
	                // and so skips the nested parse.
	                String content = result.getContent() + "";
	                if (content != null && content.contains("{")) {
	                	try
	                	{
		                    Map map = JacksonUtil.readValue(content, Map.class);
		                    List errors = (List)map.get("error");
		                    // A content error counts only when the "error" list is non-empty and
		                    // its first element is non-null; a failure to parse the content is
		                    // logged and treated as no content error.
		                    if (errors != null && errors.size() > 0 && errors.get(0) != null) {
		                        hasContentError = true;
		                    }
	                	}
	                	catch(Exception ex)
	                	{
	                		logger.warn(ex.toString());
	                	}
	                }

	                // 当原始错误和内容错误都为空
	                if ((javaErrors == null || javaErrors.isEmpty()) && !hasContentError) {
	                	return false;
	                }

	                try {
	                	boolean hasConnectExp = false;
		                // Connection trouble is detected by the substrings "UNAVAILABLE" or
		                // "INTERNAL" anywhere in the raw response, which match gRPC status names.
		                if (res.contains("UNAVAILABLE") || res.contains("INTERNAL")){
		                    hasConnectExp = true;
		                }

						if (hasConnectExp) {
							//1断开通道
		                    logger.info(String.format("shutdown channel start: %s",ConfigUtil.getConfig().getChannelNames()[0]));
							// Everything is cleared, shutting down all cached channels. The
							// arguments below are evaluated left to right, so Helper.getClient()
							// rebuilds the config through checkConfig before getOrg reads the
							// orgs, and then the first configured channel name is restored.
							clearConfig();
		                    logger.info(String.format("shutdown channel success: %s",ConfigUtil.getConfig().getChannelNames()[0]));

							//2重连通道
		                    logger.info(String.format("开始重连channel: %s",ConfigUtil.getConfig().getChannelNames()[0]));
							restoreChannel(ConfigUtil.getConfig().getChannelNames()[0], Helper.getClient(), Helper.getOrg(orgName), userName);
		                    logger.info(String.format("重连成功channel: %s",ConfigUtil.getConfig().getChannelNames()[0]));
						}
						// True whenever a connection substring was found and restoreChannel did
						// not throw, even if it returned null.
						return hasConnectExp;
					} catch (Exception e) {
						// A failure during clear or restore ends in false, as does a JSON read
						// failure caught by the outer handler.
						e.printStackTrace();
						return false;
					}
			} catch (Exception e) {
		                logger.warn("有连接异常时reconnectChannel警告：" + e.toString());
		                return false;
			}
        }
		return false;
	}
	

	/**
	 * A channel name counts as known only when the store's network entry already lists it;
	 * restoreChannel and the org and chaincode methods gate on this, and setChannel is what adds
	 * names.
	 */
	public static boolean checkChannel(String channelName) throws Exception{
		
		SampleNetwork sampleNetwork = Helper.Store.getNetwork(networkName);
		Set<String>  channelNames = sampleNetwork.getChannels();

		return channelNames.contains(channelName);
	}

	//List of the Commonly used Getter and Setter Methods to access the data
	public static HFClient getClient() throws NoSuchFieldException, SecurityException, IllegalArgumentException,
		IllegalAccessException, MalformedURLException, CryptoException, InvalidArgumentException,
		InstantiationException, ClassNotFoundException, NoSuchMethodException, InvocationTargetException {

		 // Rebuilds through checkConfig when the client was cleared; getOrgs and getOrg do the
		 // same for the org list.
		 if(Helper.Client == null) {
			 checkConfig();
		 }
		return Helper.Client;
	}

	public static Collection<SampleOrg> getOrgs() throws NoSuchFieldException, SecurityException,
			IllegalArgumentException, IllegalAccessException, MalformedURLException, CryptoException,
			InvalidArgumentException, InstantiationException, ClassNotFoundException, NoSuchMethodException,
			InvocationTargetException {
			if(Helper.Orgs == null) {
				checkConfig();
			}
		return Helper.Orgs;
	}

	public static SampleOrg getOrg(String orgName) throws NoSuchFieldException, SecurityException,
			IllegalArgumentException, IllegalAccessException, MalformedURLException, CryptoException,
			InvalidArgumentException, InstantiationException, ClassNotFoundException, NoSuchMethodException,
			InvocationTargetException {
			if(Helper.Orgs == null) {
				checkConfig();
			}
		SampleOrg targetOrg = null;
		// Exact name match, first match wins; when none matches, the lookup falls back to
		// ConfigUtil.getSDKOrg.
		for (SampleOrg org : Helper.Orgs) {
			if (org.getName().equals(orgName)) {
				targetOrg = org;
				break;
			}
		}
		return targetOrg != null ? targetOrg : ConfigUtil.getSDKOrg(orgName);
	}



	/**
	 * With forCheck true, only the cache is read and null means not cached; orgName and userName
	 * are then unused. Otherwise a missing channel is restored and cached. Synchronized like
	 * restoreChannel and reconnectChannel, so a caller waits for a restore or reconnect under way
	 * and then gets its channel.
	 */
	public synchronized static Channel getChannelForOrg(String channelName,String orgName,boolean forCheck, String userName) throws Exception {

		// Channels is null after clearConfig; recreating it here lets setChannel put into it
		// afterwards.
		if(Helper.Channels == null) {
			Helper.Channels = new HashMap<String, Channel>();
		}
		if(forCheck) {
			return Helper.Channels.get(channelName);
		}else {
			// Otherwise restoreChannel builds the channel and caches it through setChannel, which
			// calls back into this method on the same thread; that works because the class lock is
			// reentrant.
			return Helper.Channels.get(channelName) != null ? Helper.Channels.get(channelName) : 
				restoreChannel(channelName, getClient(), getOrg(orgName), userName);
		}
	}

	public static void setChannel(String channelName, Channel channel) throws Exception {

		// forCheck true keeps this a pure cache read, so setChannel never triggers a restore; an
		// existing entry is kept and the new channel is not stored.
		if(getChannelForOrg(channelName,null,true,null) == null) {
			Helper.Channels.put(channelName, channel);
		
			SampleNetwork sampleNetwork = Helper.Store.getNetwork(networkName);
			
			Set<String> channelNames = sampleNetwork.getChannels();
			if(!channelNames.contains(channelName)) {
				channelNames.add(channelName);
			}
			sampleNetwork.setChannels(channelNames);
		}
	}
	
	/**
	 * Adds orgName to the channel's org set in the stored network, only for channels checkChannel
	 * knows; an unknown channel is ignored and a name already in the set leaves it unchanged.
	 */
	public static void setOrgsForChannel(String channelName,String orgName) throws Exception {

		if(checkChannel(channelName)) {
			
			SampleNetwork sampleNetwork = Helper.Store.getNetwork(networkName);
			Map<String,Set<String>> channelOrgsMap = sampleNetwork.getChannelOrgsMap();
			
			Set<String> orgNames = new HashSet<>();
			
			// With a non-empty set, the loop finds the channel's entry and adds the org; an absent
			// or empty set is replaced by a new set holding only this org. The break right after
			// remove and put avoids continuing to iterate a map changed during the loop.
			if(channelOrgsMap.containsKey(channelName) && channelOrgsMap.get(channelName).size() > 0) {
				for(Map.Entry<String, Set<String>> channelOrgs : channelOrgsMap.entrySet()) {	
					String channelKey = channelOrgs.getKey();
					Set<String> orgsVal = channelOrgs.getValue(); 
					if(channelKey.equals(channelName) && !orgsVal.contains(orgName)) {
						orgsVal.add(orgName);
						channelOrgsMap.remove(channelKey);
						channelOrgsMap.put(channelKey, orgsVal);
						break;
					}
				}
				
			}else {
				orgNames.add(orgName);
				channelOrgsMap.put(channelName, orgNames);
			}
			sampleNetwork.setChannelOrgsMap(channelOrgsMap);
			
		}
	}
	
	/**
	 * Returns the stored set for the channel, or a new empty set when the channel is unknown or
	 * has no entry.
	 */
	public static Set<String> getOrgsForChannel(String channelName) throws Exception {

		
		Set<String> orgNames = new HashSet<>();
		
		if(checkChannel(channelName)) {
			
			SampleNetwork sampleNetwork = Helper.Store.getNetwork(networkName);
			Map<String,Set<String>> channelOrgsMap = sampleNetwork.getChannelOrgsMap();
			
			for(Map.Entry<String, Set<String>> channelOrgs : channelOrgsMap.entrySet()) {
				
				String channelKey = channelOrgs.getKey();
				Set<String> orgsVal = channelOrgs.getValue();
				
				if(channelKey.equals(channelName)) {
					orgNames = orgsVal;
					break;
				}
			}
		}
		return orgNames;
	}
	
	
	/**
	 * Records chaincodeInfo under the text before its first "#": "mycc#1.0" goes in as key "mycc"
	 * with the full text as value. type "Installed", compared exactly, updates the installed maps;
	 * any other value updates the instantiated maps. Both the stored network map and the in-memory
	 * cache are updated, an existing key is overwritten so the last call wins, and an unknown
	 * channel is ignored.
	 */
	public static void setChaincodesInfoForChannel(String channelName,String chaincodeInfo,String type) throws Exception {

		if(checkChannel(channelName)) {
			
			SampleNetwork sampleNetwork = Helper.Store.getNetwork(networkName);
			
			Map<String,Map<String,String>> channelInstalledChaincodesInfoMap = sampleNetwork.getChannelInstalledChaincodesInfoMap();
			Map<String,Map<String,String>> channelInstantiatedChaincodesInfoMap = sampleNetwork.getChannelInstantiatedChaincodesInfoMap();
			
			Map<String,String> chaincodeInfoMap = new HashMap<String,String>();
			
			if(type.equals("Installed")) {
			
				if(channelInstalledChaincodesInfoMap.containsKey(channelName) && channelInstalledChaincodesInfoMap.get(channelName).size() > 0) {		
					// Both branches end in the same state, the key mapped to the new info in the
					// channel's existing map; the remove before put in the else branch does not
					// change the result.
					if(!channelInstalledChaincodesInfoMap.get(channelName).containsKey(chaincodeInfo.split("#")[0])) {
						chaincodeInfoMap = channelInstalledChaincodesInfoMap.get(channelName);
						chaincodeInfoMap.put(chaincodeInfo.split("#")[0], chaincodeInfo);
						channelInstalledChaincodesInfoMap.remove(channelName);
						channelInstalledChaincodesInfoMap.put(channelName, chaincodeInfoMap); 			
					}else {
						chaincodeInfoMap = channelInstalledChaincodesInfoMap.get(channelName);
						chaincodeInfoMap.remove(chaincodeInfo.split("#")[0]);
						chaincodeInfoMap.put(chaincodeInfo.split("#")[0], chaincodeInfo);
						channelInstalledChaincodesInfoMap.remove(channelName);
						channelInstalledChaincodesInfoMap.put(channelName, chaincodeInfoMap);
					}
				}else {
					chaincodeInfoMap.put(chaincodeInfo.split("#")[0], chaincodeInfo);
					channelInstalledChaincodesInfoMap.put(channelName, chaincodeInfoMap);
				}		
				
				// The cache may have been nulled by clearConfig, so it is recreated before use.
				if(Helper.InstalledChaincodes == null) {
					Helper.InstalledChaincodes = new HashMap<String,Map<String,String>>();
				}
				
				if(Helper.InstalledChaincodes.containsKey(channelName) && Helper.InstalledChaincodes.get(channelName).size() > 0) {
					if(!Helper.InstalledChaincodes.get(channelName).containsKey(chaincodeInfo.split("#")[0])) {
						chaincodeInfoMap = Helper.InstalledChaincodes.get(channelName);
						chaincodeInfoMap.put(chaincodeInfo.split("#")[0], chaincodeInfo);
						Helper.InstalledChaincodes.remove(channelName);
						Helper.InstalledChaincodes.put(channelName, chaincodeInfoMap); 			
					}else {
						chaincodeInfoMap = Helper.InstalledChaincodes.get(channelName);
						chaincodeInfoMap.remove(chaincodeInfo.split("#")[0]);
						chaincodeInfoMap.put(chaincodeInfo.split("#")[0], chaincodeInfo);
						Helper.InstalledChaincodes.remove(channelName);
						Helper.InstalledChaincodes.put(channelName, chaincodeInfoMap);
					}
				}else {
					// chaincodeInfoMap still refers to the map used for the network entry above,
					// so when the cache has no entry yet it stores that same map object.
					chaincodeInfoMap.put(chaincodeInfo.split("#")[0], chaincodeInfo);
					Helper.InstalledChaincodes.put(channelName, chaincodeInfoMap);
				}
				
			}else {
				
				// Same steps as the installed branch, applied to the instantiated maps.
				if(channelInstantiatedChaincodesInfoMap.containsKey(channelName) && channelInstantiatedChaincodesInfoMap.get(channelName).size() > 0) {
					if(!channelInstantiatedChaincodesInfoMap.get(channelName).containsKey(chaincodeInfo.split("#")[0])) {
						chaincodeInfoMap = channelInstantiatedChaincodesInfoMap.get(channelName);
						chaincodeInfoMap.put(chaincodeInfo.split("#")[0], chaincodeInfo);
						channelInstantiatedChaincodesInfoMap.remove(channelName);
						channelInstantiatedChaincodesInfoMap.put(channelName, chaincodeInfoMap); 			
					}else {
						chaincodeInfoMap = channelInstantiatedChaincodesInfoMap.get(channelName);
						chaincodeInfoMap.remove(chaincodeInfo.split("#")[0]);
						chaincodeInfoMap.put(chaincodeInfo.split("#")[0], chaincodeInfo);
						channelInstantiatedChaincodesInfoMap.remove(channelName);
						channelInstantiatedChaincodesInfoMap.put(channelName, chaincodeInfoMap);
					}
				}else {
					chaincodeInfoMap.put(chaincodeInfo.split("#")[0], chaincodeInfo);
					channelInstantiatedChaincodesInfoMap.put(channelName, chaincodeInfoMap);
				}

				if(Helper.InstantiatedChaincodes == null) {
					Helper.InstantiatedChaincodes = new HashMap<String,Map<String,String>>();
				}

				if(Helper.InstantiatedChaincodes.containsKey(channelName) && Helper.InstantiatedChaincodes.get(channelName).size() > 0) {
					if(!Helper.InstantiatedChaincodes.get(channelName).containsKey(chaincodeInfo.split("#")[0])) {
						chaincodeInfoMap = Helper.InstantiatedChaincodes.get(channelName);
						chaincodeInfoMap.put(chaincodeInfo.split("#")[0], chaincodeInfo);
						Helper.InstantiatedChaincodes.remove(channelName);
						Helper.InstantiatedChaincodes.put(channelName, chaincodeInfoMap); 			
					}else {
						chaincodeInfoMap = Helper.InstantiatedChaincodes.get(channelName);
						chaincodeInfoMap.remove(chaincodeInfo.split("#")[0]);
						chaincodeInfoMap.put(chaincodeInfo.split("#")[0], chaincodeInfo);
						Helper.InstantiatedChaincodes.remove(channelName);
						Helper.InstantiatedChaincodes.put(channelName, chaincodeInfoMap);
					}
				}else {
					chaincodeInfoMap.put(chaincodeInfo.split("#")[0], chaincodeInfo);
					Helper.InstantiatedChaincodes.put(channelName, chaincodeInfoMap);
				}
			}
			
			// Both maps are written back, though only the one for the given type changed.
			sampleNetwork.setChannelInstalledChaincodesInfoMap(channelInstalledChaincodesInfoMap);
			sampleNetwork.setChannelInstantiatedChaincodesInfoMap(channelInstantiatedChaincodesInfoMap);			
		}
	}
		
	
	/**
	 * Looks up info for chaincodeName in the in-memory cache first, then in the stored network
	 * map. A network hit is copied into the cache, replacing any cached map for that channel with
	 * one holding only this chaincode. Returns null for an unknown channel, a type other than
	 * "Installed" or "Instantiated", or a name found in neither place.
	 */
	public static String getChaincodesInfoForChannel(String channelName,String chaincodeName,String type) throws Exception {

		String chaincodeInfo = null;
		if(checkChannel(channelName)) {
			
			if(type.equals("Installed") && Helper.InstalledChaincodes != null && Helper.InstalledChaincodes.containsKey(channelName) &&
					Helper.InstalledChaincodes.get(channelName).size() > 0 && Helper.InstalledChaincodes.get(channelName)
					.containsKey(chaincodeName)) {
				chaincodeInfo = Helper.InstalledChaincodes.get(channelName).get(chaincodeName);
			}else if(type.equals("Instantiated") && Helper.InstantiatedChaincodes != null && Helper.InstantiatedChaincodes.containsKey(channelName) &&
					Helper.InstantiatedChaincodes.get(channelName).size() > 0 && Helper.InstantiatedChaincodes.get(channelName)
					.containsKey(chaincodeName)) {
				chaincodeInfo = Helper.InstantiatedChaincodes.get(channelName).get(chaincodeName);
			}else {
				
				SampleNetwork sampleNetwork = Helper.Store.getNetwork(networkName);
				
				Map<String,Map<String,String>> channelInstalledChaincodesInfoMap = sampleNetwork.getChannelInstalledChaincodesInfoMap();
				Map<String,Map<String,String>> channelInstantiatedChaincodesInfoMap = sampleNetwork.getChannelInstantiatedChaincodesInfoMap();
				
				Map<String,String> chaincodeInfoMap = new HashMap<String,String>();

				if(type.equals("Installed") && channelInstalledChaincodesInfoMap != null && channelInstalledChaincodesInfoMap.containsKey(channelName) &&
					channelInstalledChaincodesInfoMap.get(channelName).size() > 0 && channelInstalledChaincodesInfoMap
						.get(channelName).containsKey(chaincodeName)) {
					
					chaincodeInfo = channelInstalledChaincodesInfoMap.get(channelName).get(chaincodeName);
					
					if(Helper.InstalledChaincodes == null) {
						Helper.InstalledChaincodes = new HashMap<String,Map<String,String>>();
					}
					
					// The cache key is recomputed from the info text before "#", which equals
					// chaincodeName when the info was recorded by setChaincodesInfoForChannel.
					chaincodeInfoMap.put(chaincodeInfo.split("#")[0], chaincodeInfo);
					Helper.InstalledChaincodes.put(channelName, chaincodeInfoMap);

				}else if(type.equals("Instantiated") && channelInstantiatedChaincodesInfoMap != null && channelInstantiatedChaincodesInfoMap.containsKey(channelName) &&
						channelInstantiatedChaincodesInfoMap.get(channelName).size() > 0 && channelInstantiatedChaincodesInfoMap
							.get(channelName).containsKey(chaincodeName)) {
					
					chaincodeInfo = channelInstantiatedChaincodesInfoMap.get(channelName).get(chaincodeName);
					if(Helper.InstantiatedChaincodes == null) {
						Helper.InstantiatedChaincodes = new HashMap<String,Map<String,String>>();
					}
					
					chaincodeInfoMap.put(chaincodeInfo.split("#")[0], chaincodeInfo);
					Helper.InstantiatedChaincodes.put(channelName, chaincodeInfoMap);
				}

			}	
		}
		
		return chaincodeInfo;		
	}
	
	//This Method helps to choose a random IPFS address from the given list
	public static String[] chooseAvailableIPFSAddress() {
		//Load properties file with host and port information for IPFS
        String[] IPFSAddresses = PropertiesUtil.getInstance().getIPFSAddress(); // format for each entry  in this array is in the form "IP:PORT"
        String chosenIPFSAddressIP = "";
        String chosenIPFSAddressPort = "";
        //Choose one from the list randomly
        int totalAddressCount = IPFSAddresses.length;
        Random r = new Random();
        // A random entry is tried first; an empty address list makes nextInt(0) throw
        // IllegalArgumentException.
        String IPFSAddress = IPFSAddresses[r.nextInt(totalAddressCount)];
        logger.debug("IP:PORT <-> " + IPFSAddress);
        //Check for node reachability by calling isHostConnectable utility function
        if(!ServiceUtil.isHostConnectable(IPFSAddress.split(":")[0], Integer.parseInt(IPFSAddress.split(":")[1]))){
            // When the random pick is unreachable, the list is scanned in order, including the
            // entry just tried, and the first reachable one is taken; when none answers, both
            // parts stay empty strings. Example: "host:5001" splits into "host" and "5001".
            for(String otherIPFSAddress : IPFSAddresses){
                if(ServiceUtil.isHostConnectable(otherIPFSAddress.split(":")[0], Integer.parseInt(otherIPFSAddress.split(":")[1]))){
                    chosenIPFSAddressIP = otherIPFSAddress.split(":")[0];
                    chosenIPFSAddressPort = otherIPFSAddress.split(":")[1];
                    break;
                }
            }
        }else{
            chosenIPFSAddressIP = IPFSAddress.split(":")[0];
            chosenIPFSAddressPort = IPFSAddress.split(":")[1];
        }
        logger.debug(String.format("chosenIPFSAddressIP: %s ; chosenIPFSAddressPort: %s" , chosenIPFSAddressIP, chosenIPFSAddressPort));
        //Return the selected IP address and the port
        return new String[] {chosenIPFSAddressIP, chosenIPFSAddressPort};
    }

    /**
     * Returns the shared map itself; it stays null until chooseAvailableOrgPeer or
     * isNodeConnectable builds it.
     */
    public static  Map<String,String> getNodeLocationMap(){
		return nodeLocationMap;
	}

	//This method helps to choose a pre-defined org organization peer randomly
	public static String[] chooseAvailableOrgPeerAndUser() {
		// Read from the configurations
		String[] orgPeer = new String[2]; // will hold org name and peer name
		// A random configured org, then a random peer of that org; an empty org or peer array
		// makes nextInt throw.
		String [] orgNames = ConfigUtil.getConfig().getOrgNames();
		int totalOrgCount = orgNames.length;
		//Choose one organization randomly from the list of orgs
		Random rand = new Random();
		String orgName = orgNames[rand.nextInt(totalOrgCount)];

		// Choose a peer randomly
		String[] peerNames = ConfigUtil.getConfig().getPeerNames().get(orgName); // array of peer names
		int totalPeerCount = peerNames.length;
		Random peerRand = new Random();
		String peerName = ConfigUtil.getConfig().getPeerNames().get(orgName)[peerRand.nextInt(totalPeerCount)]; // gives one peer name randomly

		try{
			// On a failure orgPeer keeps its two null entries, and the user lookup and result then
			// use those null names.
			orgPeer = chooseAvailableOrgPeer(orgName, peerName);
			logger.info(String.format("最終选择的机构: %s , 节点： %s" , orgPeer[0], orgPeer[1]));
		}catch (Exception e){
			logger.error(String.format("选择可用区块链节点时异常 : %s" , e.getMessage()),e);
		}
		// The executing user is looked up per chosen org from the properties.
		String userName = PropertiesUtil.getInstance().getUserNameByOrgName(orgPeer[0]);

		// The node location is shown only when the location map has been built.
		String blockchainNodeStr = orgPeer[0] + " - " + orgPeer[1] + " (" + (nodeLocationMap != null ? nodeLocationMap.get(orgPeer[1]) : "") +")";
		logger.info(String.format("选择的区块链节点为 : %s. 执行用户为 : %s" , blockchainNodeStr, userName));

		// Return a combination of the chosen org name, peer name and user name
		return new String[] {orgPeer[0], orgPeer[1], userName};
	}


	//This method chooses a reachable peer, preferring the given org and peer
	public static String[] chooseAvailableOrgPeer(String preferredOrgName,String preferredPeerName) throws NoSuchFieldException, SecurityException,
			IllegalArgumentException, IllegalAccessException, MalformedURLException, CryptoException,
			InvalidArgumentException, InstantiationException, ClassNotFoundException, NoSuchMethodException,
			InvocationTargetException {
		// To hold the org name and peer name
		String chosenOrgName = "";
		String chosenPeerName = "";
        // The location map is built when null, and rebuilt when its entry count differs from the
        // number of orgs; it holds one entry per peer plus the first org's orderers, keyed by node
        // name.
        if (nodeLocationMap == null || (nodeLocationMap != null && getOrgs() != null && nodeLocationMap.size() != getOrgs().size())){
			nodeLocationMap = new HashMap<String,String>();

			for (SampleOrg org : getOrgs()) {
				String orgName = org.getName();
				Set<String> peerNames = org.getPeerNames();
				for(String peerName : peerNames) {
					String peerLocation = org.getPeerLocation(peerName);
					peerLocation = peerLocation.replaceAll("grpc://", "").replaceAll("grpcs://", "");
					logger.debug(String.format("orgName: %s peerName: %s peerLocation: %s",orgName,peerName,peerLocation));
					nodeLocationMap.put(peerName,peerLocation);
				}
			}
			// Orderers are taken from the first org only
    		for (SampleOrg org : getOrgs()) {
				Set<String> ordererNames = org.getOrdererNames();
				for(String ordererName : ordererNames) {
					String ordererLocation = org.getOrdererLocation(ordererName);

					ordererLocation = ordererLocation.replaceAll("grpc://", "").replaceAll("grpcs://", "");
					logger.debug(String.format("ordererName: %s ordererLocation: %s",ordererName,ordererLocation));
					nodeLocationMap.put(ordererName,ordererLocation);
				}
				break;
			}
		}

		logger.debug("IP:PORT <-> " + nodeLocationMap.get(preferredPeerName));

		// The preferred peer is tried first; if it does not answer, the preferred org's configured
		// peers are tried in order and the first reachable one is taken.
		if(!ServiceUtil.isHostConnectable(nodeLocationMap.get(preferredPeerName).split(":")[0], Integer.parseInt(nodeLocationMap.get(preferredPeerName).split(":")[1]))){
			for(String peerName : ConfigUtil.getConfig().getPeerNames().get(preferredOrgName)){
				String peerLocation = nodeLocationMap.get(peerName);
				if(ServiceUtil.isHostConnectable(peerLocation.split(":")[0], Integer.parseInt(peerLocation.split(":")[1]))){
					chosenOrgName = preferredOrgName;
					chosenPeerName = peerName;
					break;
				}
			}
        }else{
            chosenOrgName = preferredOrgName;
            chosenPeerName = preferredPeerName;
        }
		// Both names are still empty only when no peer of the preferred org answered; then every
		// other org's peers are tried. The break ends only the inner loop, so a later org with a
		// reachable peer replaces an earlier choice, and the result stays two empty strings when
		// nothing answers.
		if("".equals(chosenOrgName) && "".equals(chosenPeerName)){
            for(String orgName : ConfigUtil.getConfig().getOrgNames()) {
                if(orgName.equals(preferredOrgName))
                    continue;
                for (String peerName : ConfigUtil.getConfig().getPeerNames().get(orgName)) {
                    String peerLocation = nodeLocationMap.get(peerName);
                    if(ServiceUtil.isHostConnectable(peerLocation.split(":")[0], Integer.parseInt(peerLocation.split(":")[1]))){
                        chosenOrgName = orgName;
                        chosenPeerName = peerName;
                        break;
                    }
                }
            }
        }
		logger.debug(String.format("ChosenOrgName: %s ; ChosenPeerName: %s" , chosenOrgName, chosenPeerName));
		// Return a combination of org and peer names
		return new String[] {chosenOrgName, chosenPeerName};
	}


	//This method helps to check whether a node is accessible
	public static boolean isNodeConnectable(String preferredNodeName) throws InstantiationException, ClassNotFoundException, NoSuchMethodException, InvocationTargetException {
		boolean connectable = false;
		// The map is built only when it is null and is not refreshed here. A failure while reading
		// orgs is logged and leaves it null, to be built again by the next call.
		if (nodeLocationMap == null){
			nodeLocationMap = new HashMap<String,String>();
			try{
				for (SampleOrg org : getOrgs()) {
					String orgName = org.getName();
					Set<String> peerNames = org.getPeerNames();
					for(String peerName : peerNames) {
						String peerLocation = org.getPeerLocation(peerName);
						peerLocation = peerLocation.replaceAll("grpc://", "").replaceAll("grpcs://", "");
						logger.debug(String.format("orgName: %s peerName: %s peerLocation: %s",orgName,peerName,peerLocation));
						nodeLocationMap.put(peerName,peerLocation);
					}
				}
				// Orderers are taken from the first org only
				for (SampleOrg org : getOrgs()) {
					Set<String> ordererNames = org.getOrdererNames();
					for(String ordererName : ordererNames) {
						String ordererLocation = org.getOrdererLocation(ordererName);

						ordererLocation = ordererLocation.replaceAll("grpc://", "").replaceAll("grpcs://", "");
						logger.debug(String.format("ordererName: %s ordererLocation: %s",ordererName,ordererLocation));
						nodeLocationMap.put(ordererName,ordererLocation);
					}
					break;
				}
			}catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException | MalformedURLException | CryptoException | InvalidArgumentException e) {
				logger.error(String.format("获取节点列表异常 : %s" , e.getMessage()));
				nodeLocationMap = null;
			}
		}
        // The node's "host:port" entry, for a peer or a first-org orderer, is split and checked;
        // true only when that host answers on that port.
        if(ServiceUtil.isHostConnectable(nodeLocationMap.get(preferredNodeName).split(":")[0],Integer.parseInt(nodeLocationMap.get(preferredNodeName).split(":")[1])))
			connectable = true;
        return connectable;
    }
}
