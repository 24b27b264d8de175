/*
 * Answers one of three kinds of ledger query on a named channel and returns the answer as a Result
 * whose content is a JSON string. queryChannel resolves the org's channel through Helper, then
 * switches on queryType and, for block queries, on argType. It calls the Fabric Channel query
 * methods and copies block numbers and hex-encoded hashes into SampleBlock or SampleChannel before
 * serializing them with JacksonUtil. An unknown channel, queryType or argType gives a STATE_FAIL
 * result with content "{}" and one Error whose code and text come from PropertiesUtil. Exceptions
 * thrown by the Fabric queries or by parsing arg are not caught and leave the method.
 */
package com.caltalix.sdk.app;

import com.caltalix.model.Message.Error;
import com.caltalix.model.Message.MessageFactory;
import com.caltalix.sdk.entity.Result;
import com.caltalix.sdk.entity.ResultConstants;
import com.caltalix.sdk.entity.SampleBlock;
import com.caltalix.sdk.entity.SampleChannel;
import com.caltalix.sdk.entity.SampleOrg;
import com.caltalix.sdk.util.ConfigUtil;
import com.caltalix.sdk.util.JacksonUtil;
import com.caltalix.sdk.util.PropertiesUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;
import org.hyperledger.fabric.sdk.BlockInfo;
import org.hyperledger.fabric.sdk.BlockchainInfo;
import org.hyperledger.fabric.sdk.Channel;
import org.hyperledger.fabric.sdk.TransactionInfo;

/**
 * 
 * 查询区块链相关信息的方法
 */
public class QueryChannel {
	private static Logger logger = Logger.getLogger(QueryChannel.class);
	private static final ConfigUtil Config = ConfigUtil.getConfig();

	/**
	 * 查询通道
	 * 
	 * @param orgName
	 *            组织名称必填
	 * @param userName
	 *            用户名称必填
	 * @param channelName
	 *            通道名称必填
	 * @param peerName
	 *            peer节点名称必填
	 * @param queryType
	 *            查询类型必填
	 * @param argType
	 *            查询参数类型必填
	 * @param arg
	 *            查询参数值必填
	 * @return
	 * @throws Exception
	 */
	public static Result queryChannel(String orgName, String userName, String channelName, String peerName,
			String queryType, String argType, String arg) throws Exception {
		Helper.checkConfig();
		Result result = new Result();
		// This list starts empty and is attached to the result on every return path, so a
		// successful result carries an empty list rather than none.
		List<Error> errors = new ArrayList<>();
		// org is only read by the ChannelInfo branch, to look up the peer location.
		SampleOrg org = Helper.getOrg(orgName);
		// A null channel ends the call here with the ChannelNotExist error, its message filled in
		// with channelName, before any query is made.
		Channel channel = Helper.getChannelForOrg(channelName, orgName, false, userName);
		if (channel == null) {
			result.setResult(ResultConstants.STATE_FAIL);
			result.setContent("{}");
			logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.ChannelNotExistMsg, new String[] { channelName }));
			Error error = MessageFactory.eINSTANCE.createError();
			error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.ChannelNotExistId));
			error.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.ChannelNotExistMsg, new String[] { channelName }));
			errors.add(error);
			result.setError(errors);
			return result;
		}
		// A null queryType makes this string switch throw NullPointerException instead of reaching
		// the default error branch.
		switch (queryType) {
		case "BlockInfo":
			// argType decides how arg is read: as a decimal block number, as hex text of a block
			// hash, or as a transaction ID.
			switch (argType) {
			case "BlockNumber":
				// Long.parseLong turns, e.g., "12" into block 12; non-numeric text throws
				// NumberFormatException, which leaves the method instead of becoming a fail
				// Result.
				BlockInfo returnedBlock = channel.queryBlockByNumber(Long.parseLong(arg));
				String blockNumber = String.valueOf(returnedBlock.getBlockNumber());
				// The block's own hash is not worked out in this branch, so currentHash is
				// serialized as an empty string; only the BlockHash branch fills it.
				String currentHash = "";
				// Hex.encodeHexString writes two lowercase hex characters per byte, e.g. bytes
				// 0x0a 0xff become "0aff", the same form the BlockHash branch decodes.
				String previousHash = Hex.encodeHexString(returnedBlock.getPreviousHash());
				String dataHash = Hex.encodeHexString(returnedBlock.getDataHash());

				logger.debug(String.format(
						"QueryBlockByNumber returned correct block with blockNumber: %s ; currentHash: %s ; previous_hash: %s ; data_hash: %s",
						blockNumber, currentHash, previousHash, dataHash));

				SampleBlock sb = new SampleBlock();
				sb.setBlockNumber(blockNumber);
				sb.setCurrentHash(currentHash);
				sb.setPreviousHash(previousHash);
				sb.setDataHash(dataHash);

				// The result is marked as a success only after serialization returns, so a
				// serialization exception leaves no half-filled success result.
				result.setContent(JacksonUtil.toJSon(sb));
				result.setResult(ResultConstants.STATE_SUCCESS);
				result.setError(errors);
				return result;
			case "BlockHash":
				/** queryByHash **/
				// arg is the hex text the other block queries give, so it is hex-decoded to the hash bytes.
				byte[] hashQuery = Hex.decodeHex(arg.toCharArray());
				// Hex.decodeHex above throws DecoderException for odd-length or non-hex text
				// before this query is made.
				returnedBlock = channel.queryBlockByHash(hashQuery);
				blockNumber = String.valueOf(returnedBlock.getBlockNumber());
				previousHash = Hex.encodeHexString(returnedBlock.getPreviousHash());
				dataHash = Hex.encodeHexString(returnedBlock.getDataHash());

				logger.debug(String.format(
						"QueryBlockByHash returned block with blockNumber: %s ; currentHash: %s ; previous_hash: %s ; data_hash: %s",
						blockNumber, arg, previousHash, dataHash));

				sb = new SampleBlock();
				sb.setBlockNumber(blockNumber);
				// The caller's text is echoed unchanged as currentHash, so upper-case hex input
				// stays upper-case in the JSON.
				sb.setCurrentHash(arg);
				sb.setPreviousHash(previousHash);
				sb.setDataHash(dataHash);

				result.setContent(JacksonUtil.toJSon(sb));
				result.setResult(ResultConstants.STATE_SUCCESS);
				result.setError(errors);
				return result;
			case "TxID":
				/** queryByTransactionID **/
				returnedBlock = channel.queryBlockByTransactionID(arg);
				// The block found is the one that holds the transaction, and it is reported with
				// the same fields as a lookup by number.
				blockNumber = String.valueOf(returnedBlock.getBlockNumber());
				currentHash = "";
				previousHash = Hex.encodeHexString(returnedBlock.getPreviousHash());
				dataHash = Hex.encodeHexString(returnedBlock.getDataHash());

				logger.debug(String.format(
						"QueryBlockByTxID returned block with blockNumber: %s ; currentHash: %s ; previous_hash: %s ; data_hash: %s",
						blockNumber, currentHash, previousHash, dataHash));

				sb = new SampleBlock();
				sb.setBlockNumber(blockNumber);
				sb.setCurrentHash(currentHash);
				sb.setPreviousHash(previousHash);
				sb.setDataHash(dataHash);

				result.setContent(JacksonUtil.toJSon(sb));
				result.setResult(ResultConstants.STATE_SUCCESS);
				result.setError(errors);
				return result;
			default:
				// Any argType other than the three names handled above ends here, with the
				// ArgMissInvalid error naming "argType".
				result.setResult(ResultConstants.STATE_FAIL);
				result.setContent("{}");
				logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.ArgMissInvalidMsg, new String[] { "argType" }));
				Error error = MessageFactory.eINSTANCE.createError();
				error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.ArgMissInvalidId));
				error.setStatement(
						PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.ArgMissInvalidMsg, new String[] { "argType" }));
				errors.add(error);
				result.setError(errors);
				return result;
			}
		// Every path of the inner switch returns, so control never falls through from the
		// BlockInfo case into this one.
		case "ChannelInfo":
			/** ledger height **/
			BlockchainInfo channelInfo = channel.queryBlockchainInfo();
			logger.debug(String.format("Channel info for %s: ", channelName));
			logger.debug(String.format("Channel height: %s", channelInfo.getHeight()));
			// The ledger's latest and previous block hashes are hex-encoded in the same way as the
			// block queries encode theirs.
			String chainCurrentHash = Hex.encodeHexString(channelInfo.getCurrentBlockHash());
			String chainPreviousHash = Hex.encodeHexString(channelInfo.getPreviousBlockHash());
			logger.debug(String.format("Chain current block hash: %s", chainCurrentHash));
			logger.debug(String.format("Chainl previous block hash: %s", chainPreviousHash));
			SampleChannel sc = new SampleChannel();
			sc.setChannelName(channelName);
			sc.setHeight(channelInfo.getHeight());
			sc.setChainCurrentHash(chainCurrentHash);
			sc.setChainPreviousHash(chainPreviousHash);
			String peerLocation = org.getPeerLocation(peerName).replace("grpcs://", "").replace("grpc://", "");
			sc.setPeerLocation(peerLocation);
			result.setContent(JacksonUtil.toJSon(sc));
			result.setResult(ResultConstants.STATE_SUCCESS);
			result.setError(errors);
			return result;
		case "TransactionInfo":
			String content = "";
			TransactionInfo txInfo = channel.queryTransactionByID(arg);
			logger.info(String.format("TransactionInfo txID: %s ; validation code: %s", txInfo.getTransactionID(),
					txInfo.getValidationCode().getNumber()));
			// Validation code 0 is Fabric's VALID code, so only that value yields "true"; the
			// query itself worked, so the result is a success either way.
			if (txInfo.getValidationCode().getNumber() == 0) {
				content = "{\"result\":\"true\"}";
			} else {
				content = "{\"result\":\"false\"}";
			}
			result.setContent(content);
			result.setResult(ResultConstants.STATE_SUCCESS);
			result.setError(errors);
			return result;
		default:
			// Any queryType other than the three names handled above ends here, with the
			// ArgMissInvalid error naming "queryType".
			result.setResult(ResultConstants.STATE_FAIL);
			result.setContent("{}");
			logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.ArgMissInvalidMsg, new String[] { "queryType" }));
			Error error = MessageFactory.eINSTANCE.createError();
			error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.ArgMissInvalidId));
			error.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.ArgMissInvalidMsg, new String[] { "queryType" }));
			errors.add(error);
			result.setError(errors);
			return result;
		}
	}
}
