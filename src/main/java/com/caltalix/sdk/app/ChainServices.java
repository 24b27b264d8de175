/*
 * Mirrors a Fabric channel into the database and reports on it. recordBlockData asks the channel
 * for its height and walks only the blocks the database does not yet count. For each block it
 * first stores each envelope as a Transaction, with its Actions through recordTransaction, then
 * stores the Block row. queryChainInfo reads those rows back with date filters and adds a node
 * list built from the org settings in Helper, not from the database. The two methods share no
 * state apart from the database; each opens its own SDKDAO.
 */
package com.caltalix.sdk.app;

import com.caltalix.model.Message.Error;
import com.caltalix.model.Message.MessageFactory;
import com.caltalix.sdk.entity.Action;
import com.caltalix.sdk.entity.Block;
import com.caltalix.sdk.entity.ChainInfo;
import com.caltalix.sdk.entity.ChainInfoParameters;
import com.caltalix.sdk.entity.NodeInfo;
import com.caltalix.sdk.entity.Result;
import com.caltalix.sdk.entity.ResultConstants;
import com.caltalix.sdk.entity.SampleOrg;
import com.caltalix.sdk.entity.Transaction;
import com.caltalix.sdk.sql.DAO.SDKDAO;
import com.caltalix.sdk.util.JacksonUtil;
import com.caltalix.sdk.util.PropertiesUtil;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;
import org.hyperledger.fabric.sdk.BlockInfo;
import org.hyperledger.fabric.sdk.BlockInfo.EnvelopeInfo;
import org.hyperledger.fabric.sdk.BlockInfo.TransactionEnvelopeInfo;
import org.hyperledger.fabric.sdk.Channel;
import org.hyperledger.fabric.sdk.SDKUtils;

/**
 * Copies a channel's blocks, transactions and actions into the database and reads them back as a
 * ChainInfo.
 */
public class ChainServices {
	private static Logger logger = Logger.getLogger(ChainServices.class);

	/**
	 * Stores every block of the channel that the database lacks, with its transactions and their
	 * actions. Failures are reported in the Result, not thrown.
	 */
	public static Result recordBlockData(String orgName, String userName, String channelName) {
		// Returned in both outcomes: on success the content is {"addedBlocks":n}, on failure "{}"
		// plus one error.
		Result result = new Result();
		try {
			Channel channel = Helper.getChannelForOrg(channelName, orgName, false, userName);
			SDKDAO db = new SDKDAO();
			// The height is the number of blocks on the channel, so the highest block number is
			// height - 1.
			long height = channel.queryBlockchainInfo().getHeight();
			// Blocks are stored in order from 0, so those below the stored count are there already
			Map<String, Object> searchMap = new HashMap<String, Object>();
			searchMap.put("channelName", channelName);
			int added = 0;
			// Starts at the stored count for this channel. For example, with 5 blocks stored and a
			// height of 8, it fetches blocks 5, 6 and 7. With nothing new, the loop body never
			// runs and added stays 0.
			for (long number = db.getBlockListCount(searchMap); number < height; number++) {
				BlockInfo blockInfo = channel.queryBlockByNumber(number);
				// The block hash is computed locally from the block number, previous hash and data
				// hash, then hex-encoded; it is the key used for duplicate checks.
				String blockHash = Hex.encodeHexString(SDKUtils.calculateBlockHash(Helper.getClient(), number,
						blockInfo.getPreviousHash(), blockInfo.getDataHash()));
				// A block already stored under this hash is skipped entirely, including its
				// transactions.
				if (db.getBlockCountByHash(blockHash) != 0) {
					continue;
				}
				Timestamp createTime = null;
				for (EnvelopeInfo envelope : blockInfo.getEnvelopeInfos()) {
					createTime = new Timestamp(envelope.getTimestamp().getTime());
					// Transactions and actions are written before the block row. If a later step
					// throws, they remain while the block does not, and a rerun starts again from
					// the same stored block count.
					recordTransaction(db, channelName, blockHash, number, envelope);
				}
				Block block = new Block();
				block.setBlockHash(blockHash);
				block.setChannelName(channelName);
				block.setBlockNumber(number);
				block.setPreviousHash(Hex.encodeHexString(blockInfo.getPreviousHash()));
				block.setDataHash(Hex.encodeHexString(blockInfo.getDataHash()));
				block.setTransactionCount(blockInfo.getEnvelopeCount());
				block.setCreateTime(createTime != null ? createTime : new Timestamp(System.currentTimeMillis()));
				// addBlock's return value is summed, so added counts the rows the DAO reports, not
				// the loop passes.
				added += db.addBlock(block);
			}
			logger.info(String.format("通道 %s 新增区块: %s", channelName, added));
			result.setResult(ResultConstants.STATE_SUCCESS);
			result.setContent("{\"addedBlocks\":" + added + "}");
		} catch (Exception e) {
			logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.OtherExceptionMsg, "recordBlockData", e.toString()));
			Error error = MessageFactory.eINSTANCE.createError();
			error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.OtherExceptionId));
			error.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.OtherExceptionMsg, "recordBlockData", e.toString()));
			result.getError().add(error);
			result.setResult(ResultConstants.STATE_FAIL);
			result.setContent("{}");
		}
		return result;
	}

	/**
	 * Writes one envelope as a Transaction row and, for endorser transactions, one Action row per
	 * action. Exceptions propagate to recordBlockData.
	 */
	private static void recordTransaction(SDKDAO db, String channelName, String blockHash, long number,
			EnvelopeInfo envelope) throws Exception {
		String transactionId = envelope.getTransactionID();
		// An envelope with no id, or with an id already stored, is skipped whole; its actions are
		// not checked either.
		if (transactionId == null || transactionId.equals("") || db.getTransactionCountById(transactionId) != 0) {
			return;
		}
		Transaction transaction = new Transaction();
		transaction.setTransactionId(transactionId);
		transaction.setChannelName(channelName);
		transaction.setBlockHash(blockHash);
		transaction.setBlockNumber(number);
		// Stores the envelope type as its enum constant name.
		transaction.setTransactionType(envelope.getType().name());
		transaction.setValidationCode(envelope.getValidationCode());
		transaction.setCreatorMspId(envelope.getCreator().getMspid());
		transaction.setCreateTime(new Timestamp(envelope.getTimestamp().getTime()));
		db.addTransaction(transaction);
		// Only TransactionEnvelopeInfo carries action details, so other envelope types get a
		// transaction row and nothing more.
		if (!(envelope instanceof TransactionEnvelopeInfo)) {
			return;
		}
		int index = 0;
		for (TransactionEnvelopeInfo.TransactionActionInfo info : ((TransactionEnvelopeInfo) envelope)
				.getTransactionActionInfos()) {
			// The action id is the transaction id plus the action's position, for example "abc-0"
			// and "abc-1". The index advances even for skipped actions, so ids always match
			// positions.
			String id = transactionId + "-" + index++;
			if (db.getActionCountById(id) != 0) {
				continue;
			}
			Action action = new Action();
			action.setId(id);
			action.setTransactionId(transactionId);
			action.setChaincodeName(info.getChaincodeIDName());
			action.setChaincodeVersion(info.getChaincodeIDVersion());
			action.setStatus(info.getResponseStatus());
			byte[] payload = info.getProposalResponsePayload();
			// The proposal response payload is decoded as UTF-8 text; a null payload stays null.
			action.setPayload(payload == null ? null : new String(payload, StandardCharsets.UTF_8));
			db.addAction(action);
		}
	}

	/**
	 * The channel's ChainInfo from the database for the dates of the parameters: the block,
	 * transaction, node and chaincode counts, the block list and the blocks and transactions per day.
	 */
	public static Result queryChainInfo(String channelName, ChainInfoParameters parameters) throws Exception {
		Result result = new Result();
		SDKDAO db = new SDKDAO();
		Map<String, Object> searchMap = new HashMap<String, Object>();
		searchMap.put("channelName", channelName);
		// With null parameters, no dates are put in the map, so the DAO filters by channel name
		// alone.
		if (parameters != null) {
			searchMap.put("startDate", parameters.getStartDate());
			searchMap.put("endDate", parameters.getEndDate());
		}
		ChainInfo chainInfo = new ChainInfo();
		chainInfo.setBlockCount(db.getBlockListCount(searchMap));
		chainInfo.setTransactionCount(db.getTransactionListCount(searchMap));
		chainInfo.setBlockList(db.getBlockList(searchMap));
		chainInfo.setBlockTimeChainMap(countsByDay(db.getBlockListCountByDuration(searchMap)));
		chainInfo.setTransTimeChainMap(countsByDay(db.getTransactionListCountByDuration(searchMap)));

		// The chaincodes that the channel's transactions ran, less lscc that deploys them
		Set<String> chaincodeNames = new HashSet<String>();
		// Names are collected in a set, so each chaincode counts once however many actions ran it.
		// Actions with no chaincode name are ignored.
		for (Action action : db.getActionList(searchMap)) {
			if (action.getChaincodeName() != null && !action.getChaincodeName().equals("lscc")) {
				chaincodeNames.add(action.getChaincodeName());
			}
		}
		chainInfo.setChaincodeCount(chaincodeNames.size());

		List<NodeInfo> nodeInfoList = new ArrayList<NodeInfo>();
		Set<String> ordererNames = new HashSet<String>();
		// Nodes come from the org settings, not the chain. Peers are listed under every org that
		// names them.
		for (SampleOrg org : Helper.getOrgs()) {
			for (String peerName : org.getPeerNames()) {
				nodeInfoList.add(nodeInfo(org.getName(), peerName, "peer", org.getPeerLocation(peerName)));
			}
			for (String ordererName : org.getOrdererNames()) {
				// Set.add returns false for a name already seen, so an orderer listed by several
				// orgs appears once, under the first such org.
				if (ordererNames.add(ordererName)) {
					nodeInfoList.add(nodeInfo(org.getName(), ordererName, "orderer", org.getOrdererLocation(ordererName)));
				}
			}
		}
		chainInfo.setNodeInfoList(nodeInfoList);
		// The node count is the size of the list after orderers are de-duplicated.
		chainInfo.setNodeCount(nodeInfoList.size());

		result.setResult(ResultConstants.STATE_SUCCESS);
		result.setContent(JacksonUtil.toJSon(chainInfo));
		return result;
	}

	private static NodeInfo nodeInfo(String orgName, String nodeName, String nodeType, String location) {
		NodeInfo nodeInfo = new NodeInfo();
		nodeInfo.setOrgName(orgName);
		nodeInfo.setNodeName(nodeName);
		nodeInfo.setNodeType(nodeType);
		nodeInfo.setNodeLocation(location);
		return nodeInfo;
	}

	// Rows of "day" and "total" into day -> count, in day order
	private static Map<String, Integer> countsByDay(List<? extends Map<String, ?>> rows) {
		Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		for (Map<String, ?> row : rows) {
			// Keys and counts pass through String.valueOf. Entries keep the order of the DAO rows,
			// and a later row with the same day replaces the earlier count. A missing "total"
			// becomes the text "null" and makes Integer.valueOf throw.
			counts.put(String.valueOf(row.get("day")), Integer.valueOf(String.valueOf(row.get("total"))));
		}
		return counts;
	}
}
