/*
 * Sends a chaincode call as a transaction proposal to the channel peers whose name matches, checks
 * the endorsements, and then passes the endorsed transaction to the orderers. The orderers are
 * either awaited on the SDK's future, or, when the async setting is on, handed off through a
 * "Waiting" row in the transaction log and OrderingServices. Each outcome is reported in a Result
 * that carries a state, the chaincode payload as content, a TransactionId JSON message and a list
 * of Error entries. transactionCallback marks a log row as Success and refreshes block data
 * through ChainServices. insertMsgError merges Error entries into a JSON content string.
 */
package com.caltalix.sdk.app;

import com.caltalix.model.Message.Error;
import com.caltalix.model.Message.ErrorList;
import com.caltalix.model.Message.MessageFactory;
import com.caltalix.model.Message.MessagePackage;
import com.caltalix.sdk.entity.Result;
import com.caltalix.sdk.entity.ResultConstants;
import com.caltalix.sdk.entity.SampleOrg;
import com.caltalix.sdk.entity.TransactionLog;
import com.caltalix.sdk.sql.DAO.SDKDAO;
import com.caltalix.sdk.util.ConfigUtil;
import com.caltalix.sdk.util.JacksonUtil;
import com.caltalix.sdk.util.PropertiesUtil;
import com.caltalix.sdk.util.SessionUtil;

import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;
import org.hyperledger.fabric.sdk.BlockEvent;
import org.hyperledger.fabric.sdk.ChaincodeID;
import org.hyperledger.fabric.sdk.ChaincodeResponse;
import org.hyperledger.fabric.sdk.Channel;
import org.hyperledger.fabric.sdk.HFClient;
import org.hyperledger.fabric.sdk.Orderer;
import org.hyperledger.fabric.sdk.Peer;
import org.hyperledger.fabric.sdk.ProposalResponse;
import org.hyperledger.fabric.sdk.SDKUtils;
import org.hyperledger.fabric.sdk.TransactionProposalRequest;
import org.hyperledger.fabric.sdk.exception.TransactionEventException;

/**
 * 调用链码。
 *
 */
public class InvokeChaincode {
	private static Logger logger = Logger.getLogger(InvokeChaincode.class);
	/**
	 * Read once when the class loads; it supplies the proposal wait time, the transaction wait
	 * time in seconds, and the switch between async and sync ordering.
	 */
	private static final ConfigUtil Config = ConfigUtil.getConfig();
	/**
	 * Built on first use. The map is static, so all calls share it, and every entry in it travels
	 * with every later proposal.
	 */
	private static  Map<String, byte[]> transientMap;
	  
	

	/**
	 * 调用链码。
	 *
	 * @param orgName     组织名
	 * @param userName    用户名
	 * @param channelName 频道名
	 * @param peerName    节点名
	 * @param chaincodeName 链码名
	 * @param functionName 链码函数名
	 * @param args 调用参数
	 * @return 调用结果
	 * @throws Exception
	 */
	public static Result invokeChaincode(final String orgName, final String userName, final String channelName,
			final String peerName, final String chaincodeName , final String functionName, final String[] args) throws Exception {
		
		//检查是否就绪
		Helper.checkConfig();
		
		//的到客户端返回对象
		Result theResult = new Result();
		//创建请求异常集合
		List<com.caltalix.model.Message.Error> theErrors = new ArrayList<com.caltalix.model.Message.Error>();
		//得到客户端实例
		HFClient client = Helper.getClient();
		//得到组织
		SampleOrg sampleOrg = Helper.getOrg(orgName);
		//根据频道名称、组织名称、扩展频道信息标志、用户名
		//得到频道
		Channel channel = Helper.getChannelForOrg(channelName,orgName, false,userName);
		
		//检查频道是否存在
		if (channel == null){
			// A missing channel ends the call at once with STATE_FAIL, content "{}" and one
			// ChannelNotExist error; the message is never set on this path.
			theResult.setResult(ResultConstants.STATE_FAIL);
			theResult.setContent("{}");
			logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.ChannelNotExistMsg,
					new String[] { channelName }));
			Error e = MessageFactory.eINSTANCE.createError(); 
			e.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.ChannelNotExistId));
			e.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.ChannelNotExistMsg,
					new String[] { channelName }));
			theErrors.add(e);
			theResult.setError(theErrors);
			return theResult;
		}
		
		//获取频道上已实例化的链码路径和版本号
		String chaincodeParam = Helper.getChaincodesInfoForChannel(channelName,chaincodeName,"Instantiated");
		
		// chaincodeParam is split on '#' with the path taken from index 1 and the version from
		// index 2, for example "a#b#c" gives path "b" and version "c"; a value with fewer than
		// three parts throws ArrayIndexOutOfBoundsException out of this method.
		String theChaincodePath = null;
		String theChaincodeVersion = null;
	
		if(chaincodeParam == null){
			theResult.setResult(ResultConstants.STATE_FAIL);
			theResult.setContent("{}");
			logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.ChaincodeNotExistMsg,
					new String[] { chaincodeName,peerName }));
			Error e = MessageFactory.eINSTANCE.createError(); 
			e.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.ChaincodeNotExistId));
			e.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.ChaincodeNotExistMsg,
					new String[] { chaincodeName,peerName }));
			theErrors.add(e);
			theResult.setError(theErrors);
			return theResult;	
		}else{
			theChaincodePath = chaincodeParam.split("#")[1];
			theChaincodeVersion = chaincodeParam.split("#")[2];
			
		}
		
		
		// Stays "" unless at least one endorsement reports SUCCESS; an empty id later stops the
		// transaction from being ordered, and with several successes the id of the last one is
		// kept.
		String theTxId = "";
		
		Collection<Orderer> orderers = channel.getOrderers();
		// Only the successful responses are handed to ordering, in both the async and sync
		// branches.
		final Collection<ProposalResponse> successful = new LinkedList<>();
		final Collection<ProposalResponse> failed = new LinkedList<>();
		
		//创建链码ID
		ChaincodeID theChaincodeID = ChaincodeID.newBuilder().setName(chaincodeName)
				.setVersion(theChaincodeVersion)
				.setPath(theChaincodePath).build();
		//上下文绑定用户
		client.setUserContext(sampleOrg.getUser(userName));
		///////////////
		/// 创建交易提案请求
		TransactionProposalRequest transactionProposalRequest = client.newTransactionProposalRequest();
		transactionProposalRequest.setChaincodeID(theChaincodeID);
		transactionProposalRequest.setFcn(functionName);
		//等待提案响应超时时间
		transactionProposalRequest.setProposalWaitTime(Config.getProposalWaitTime());
		//设置参数
		transactionProposalRequest.setArgs(args);
		//设置临时数据映射
		if(transientMap==null){
			// Holds two fixed entries, and the same map instance is given to every proposal built
			// by this method.
			transientMap = new HashMap<>();
			transientMap.put("HyperLedgerFabric", "TransactionProposalRequest:JavaSDK".getBytes(StandardCharsets.UTF_8));
			transientMap.put("method", "TransactionProposalRequest".getBytes(StandardCharsets.UTF_8));
		}
		transactionProposalRequest.setTransientMap(transientMap);
		
		logger.info("发送交易提案到节点");
		//提交交易指定对应的节点
		Collection<Peer> targetPeers = new Vector<>();
		Collection<Peer> peers = channel.getPeers();
		// Target peers are chosen by exact, case-sensitive name match against peerName; if no
		// channel peer matches, the proposal is sent with an empty target collection.
		for(Peer p : peers){
			if(p.getName().equals(peerName)){
				targetPeers.add(p);
			}
		}
		//提交交易
		Collection<ProposalResponse> transactionPropResp = channel.sendTransactionProposal(transactionProposalRequest,targetPeers);
		
		for (ProposalResponse response : transactionPropResp) {
			// Every response lands in exactly one of successful or failed, so their sizes add up
			// to the total logged below.
			if (response.getStatus() == ChaincodeResponse.Status.SUCCESS) {
				logger.info(String.format("成功的交易提案反馈 Txid: %s, 来自节点 %s", response.getTransactionID(), response.getPeer().getName()));
				theTxId = response.getTransactionID();
				successful.add(response);
			} else {
				failed.add(response);
			}
		}

		////////////////////////////
		/// 检查是否所有的背书节点都有相同的返回值
		Collection<Set<ProposalResponse>> proposalConsistencySets = SDKUtils.getProposalConsistencySets(transactionPropResp);
		// Each consistency set groups responses whose results agree, so more than one set means
		// the endorsers disagree; this only adds an error and does not stop the flow, so a later
		// success can still carry it.
		if (proposalConsistencySets.size() != 1) {
			logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.ProposalInconsistentMsg,
					new String[] { String.valueOf(proposalConsistencySets.size()) }));
			Error e = MessageFactory.eINSTANCE.createError(); 
			e.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.ProposalInconsistentId));
			e.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.ProposalInconsistentMsg,
					new String[] { String.valueOf(proposalConsistencySets.size()) }));
			theErrors.add(e);
		}
		

		logger.info(String.format("收到 %d 交易提案反馈. 成功且已验证: %d . 失败: %d", transactionPropResp.size(), successful.size(), failed.size()));

		// One failed endorsement is enough to abort before ordering; the first failure's message
		// and verification flag go into the error, and any consistency error added above is
		// returned with it.
		if (failed.size() > 0) {
			ProposalResponse firstTransactionProposalResponse = failed.iterator().next();
			logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.EndorserNotEnoughMsg,
					new String[] { String.valueOf(failed.size()), firstTransactionProposalResponse.getMessage(), String.valueOf(firstTransactionProposalResponse.isVerified()) }));
			Error e = MessageFactory.eINSTANCE.createError(); 
			e.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.EndorserNotEnoughId));
			e.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.EndorserNotEnoughMsg,
					new String[] { String.valueOf(failed.size()), firstTransactionProposalResponse.getMessage(), String.valueOf(firstTransactionProposalResponse.isVerified()) }));
			theErrors.add(e);
			
			theResult.setResult(ResultConstants.STATE_FAIL);
			theResult.setContent("{}");
			theResult.setMessage("");
			theResult.setError(theErrors);
			return theResult;
		}
		logger.info("成功接收到交易提案反馈.");

		// Reaching this line means no response failed, so the first one is a success and its
		// payload is taken as the chaincode output; with no responses at all, next() throws
		// NoSuchElementException and the method exits.
		ProposalResponse resp = transactionPropResp.iterator().next();
		byte[] payload = resp.getChaincodeActionResponsePayload();  /// 链码返回的有效数据
		
		String content = "{}";
		// A null payload leaves content as "{}", so the retCode lookup below still gets a JSON
		// object.
		if (payload != null){
			content = new String(payload, "UTF-8");
		}
		
		int status = resp.getChaincodeActionResponseStatus();
		logger.info(String.format("交易返回数据: %s . 状态码: %s.", content, status));
		
		// Built by hand, for example a theTxId of "abc" gives {"TransactionId":"abc"}.
		String message = new StringBuilder().append("{").append("\"TransactionId\":")
				.append("\"").append(theTxId).append("\"").append("}").toString();		
		
		//不进入区块上链
		if (theTxId.equals("")||(!JacksonUtil.extractJsonValue(content,"retCode").equals(ResultConstants.STATE_SUCCESS))) {
			// Nothing is ordered when no id was captured or the payload's retCode differs from
			// STATE_SUCCESS. The payload's own "error" list becomes the result's errors only when
			// it is non-empty, and the errors collected in theErrors are not attached on this
			// path.
			theResult.setResult(ResultConstants.STATE_FAIL);
			theResult.setContent(content);
			theResult.setMessage(message);
			ErrorList inList = JacksonUtil.extractErrorList(content,"error");
			if(inList!=null&&inList.getError()!=null&&inList.getError().size()>0){
				theResult.setError(inList.getError());
			}
			return theResult;
		}
		//结果暂定成功，待区块链上链交易最终确认
		theResult.setResult(ResultConstants.STATE_SUCCESS);
		

		
		//请求报文参数
		// The request JSON is read from args[0], and is "" when there are no args. In the async
		// branch a failure marks the result STATE_FAIL, and its error is also appended to content.
		String jsonString = args.length > 0 ? args[0] : "";
		// Decides between the async path, which writes a log row and delegates to
		// OrderingServices, and the sync path, which waits on the SDK future.
		if(Config.getAsynInvokeSetting()){
			//异步提交交易方式
			logger.info(String.format("异步-发送交易 # %s # 到共识节点 - 开始.", theTxId));
			try{
				// The id is read back out of message, so it equals theTxId. If it is null or
				// empty, nothing is logged or ordered and the result stays STATE_SUCCESS.
				String transId = JacksonUtil.extractJsonValue(message,"TransactionId");			
				if (transId!=null&&!transId.equals("") ) {
					SDKDAO db = new SDKDAO();
					TransactionLog transactionLog = new TransactionLog();
					transactionLog.setTransactionId(transId);
					transactionLog.setTransactionStatus("Waiting");
			
					// The tranCode value fills both itemId and itemType; when it is missing or
					// empty both become "".
					String itemId = JacksonUtil.extractJsonValue(jsonString, "tranCode");
					String itemType = null;
				
					if (itemId != null && !itemId.equals("")) {
						itemType = itemId;
					} else {
						itemId = "";
						itemType = "";
					}
			
					String traceNo = JacksonUtil.extractJsonValue(jsonString, "id");
					if (traceNo == null || traceNo.equals("")) {
						traceNo = "";
					}
			
					// When userid is absent, it falls back to element 0 of the session login
					// array, but only if that array has exactly two entries; otherwise it is "".
					String userId = JacksonUtil.extractJsonValue(jsonString, "userid");
					if (userId == null || userId.equals("")) {
						userId = "";
						String[] loginUserInfo = SessionUtil.getCurrentLoginUser();
						if (loginUserInfo != null && loginUserInfo.length == 2) {
							userId = loginUserInfo[0];
						}
					}
					String orgId = JacksonUtil.extractJsonValue(jsonString, "orgid");
					// Same fallback as userid, but using element 1 of the login array as the org
					// id.
					if (orgId == null || orgId.equals("")) {
						orgId = "";
						String[] loginUserInfo = SessionUtil.getCurrentLoginUser();
						if (loginUserInfo != null && loginUserInfo.length == 2) {
							orgId = loginUserInfo[1];
						}
					}
					transactionLog.setUserId(userId);
					transactionLog.setOrgId(orgId);
					transactionLog.setItemType(itemType);
					transactionLog.setItemId(itemId);
					transactionLog.setItemContent(jsonString);
					transactionLog.setTraceNo(traceNo);
					transactionLog.setErrMsg("");
					Date date = new Date();
					// Formatting to whole seconds and parsing back with Timestamp.valueOf drops
					// milliseconds, so a time of 12:00:00.789 is stored as 12:00:00.0.
					DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					transactionLog.setUpdateTime(java.sql.Timestamp.valueOf(sdf.format(date)));
					
					// Try to insert to DB first
					int ret = db.addTranscationLog(transactionLog);
					// The row is written as "Waiting" before ordering, so the log entry exists
					// before any outcome is recorded. If the insert does not return 1, the
					// transaction is never sent and the result fails.
					if (ret == 1) {
						// Only a successful single-row insert leads to ordering, so the log row
						// always exists before OrderingServices records an outcome.
						logger.info(String.format("(数据库插入 成功) : %s", transId));
						//将回执数据写入交易日志
						String msgJson = "";
					
						// The callback JSON column is set to the empty msgJson by transaction id,
						// and the same empty msgJson is then passed to OrderingServices.
						Map<String,Object> updateTransactionLogCallbackJsonByIdMap = new HashMap<String,Object>();
						updateTransactionLogCallbackJsonByIdMap.put("callbackJson", msgJson);
						updateTransactionLogCallbackJsonByIdMap.put("transactionId", transId);
						db.updateTransactionLogCallbackJsonById(updateTransactionLogCallbackJsonByIdMap);

					
						// execute() returns a TransactionLog; a null result or a status not
						// starting with "Fail" leaves the result at STATE_SUCCESS.
						OrderingServices ordererSendTransaction = new OrderingServices(transId, orgName, userName, channelName, channel, successful, orderers,msgJson);
						TransactionLog orderTransactionResult = ordererSendTransaction.execute();
						
						//检查交易上链结果，失败时抛出异常
						if (orderTransactionResult != null && orderTransactionResult.getTransactionStatus()!=null&&orderTransactionResult.getTransactionStatus().startsWith("Fail")) {
							// Turns a failed ordering into an exception so the catch below records
							// it, with the text built as status and errMsg joined by a colon, for
							// example "Fail" and "x" give "Fail:x".
							throw new Exception(new StringBuilder().append(orderTransactionResult.getTransactionStatus()).append(":").append(orderTransactionResult.getErrMsg()).toString());
						}
					}else{
						// 插入失败
						logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.DBInsertFailMsg,
								new String[] { String.format("异步交易 %s 数据插入失败", transId) }));
						// The DB error is recorded twice: once inside content's "error" JSON
						// through insertMsgError, and once in theErrors for the Result.
						ErrorList dbErrorList = MessagePackage.eINSTANCE.getMessageFactory().createErrorList();
						List<Error> dbErrors = new ArrayList<com.caltalix.model.Message.Error>();
						Error dbError = MessageFactory.eINSTANCE.createError(); 
						dbError.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.DBInsertFailId));
						dbError.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.DBInsertFailMsg,
								new String[] { String.format("异步交易 %s 数据插入失败", transId) }));
						dbErrors.add(dbError);
						dbErrorList.getError().addAll(dbErrors);	
						content = insertMsgError(content,dbErrorList);
						theErrors.addAll(dbErrors);
						theResult.setResult(ResultConstants.STATE_FAIL);
					}
				}
			}catch(Exception e){
				// Any exception in the async path, including a failed ordering, fails the result with
				// an OtherException entry, in theErrors and inside content.
				logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.OtherExceptionMsg,
						new String[] {"交易后", e.getMessage() }));						
				// Built the same way as the DB-insert error, so callers find it in content's
				// "error" JSON as well as in the Result's errors.
				ErrorList transactionErrorList = MessagePackage.eINSTANCE.getMessageFactory().createErrorList();
				List<Error> transactionErrors = new ArrayList<com.caltalix.model.Message.Error>();
				Error transactionError = MessageFactory.eINSTANCE.createError(); 
				transactionError.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.OtherExceptionId));
				transactionError.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.OtherExceptionMsg,
								new String[] {"交易后", e.getMessage() }));
				transactionErrors.add(transactionError);
				transactionErrorList.getError().addAll(transactionErrors);	
				content = insertMsgError(content,transactionErrorList);
				theErrors.addAll(transactionErrors);
				theResult.setResult(ResultConstants.STATE_FAIL);
			}
			logger.info(String.format("异步-发送交易 # %s # 到共识节点 - 结束.", theTxId));
		}else{
			///获取结果
			logger.info(String.format("同步-发送交易 # %s # 到共识节点 - 开始.", theTxId));
			try {
				////////////////////////////
				// 向共识节点发送交易 
				channel.sendTransaction(successful, orderers).thenApply(transactionEvent -> {
					if (transactionEvent.isValid()) { // 交易事件是有效的吗？
						logger.info(String.format("完成交易, 交易ID: %s", transactionEvent.getTransactionID())); // 交易ID
						// Block data is refreshed only when the event is valid; an invalid event
						// adds a TransEventInvalid error instead.
						theResult.setResult(ResultConstants.STATE_SUCCESS);
						logger.info(String.format("调用接口更新区块及相关信息开始"));
						ChainServices.recordBlockData(orgName,userName,channelName);
						logger.info(String.format("调用接口更新区块及相关信息结束"));
					} else {
						logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.TransEventInvalidMsg));
						Error e = MessageFactory.eINSTANCE.createError(); 
						e.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.TransEventInvalidId));
						e.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.TransEventInvalidMsg));
						theErrors.add(e);
						theResult.setResult(ResultConstants.STATE_FAIL);
					}
					return null;
				}).exceptionally(e1 -> {
					// 是否出现致命失败?也就是没有提交到共识节点
					// A failure of the transaction reaches this stage wrapped by thenApply
					if (e1 instanceof CompletionException) {
						// Only one level of CompletionException is unwrapped, which is enough to
						// expose a TransactionEventException and its event for the log.
						e1 = e1.getCause();
					}
					if (e1 instanceof TransactionEventException) {
						BlockEvent.TransactionEvent te = ((TransactionEventException) e1).getTransactionEvent();
						if (te != null) {
							logger.error(String.format("交易 %s 失败: %s", te.getTransactionID(), e1.getMessage()));
						}
					}
					logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.TransEventFailedMsg,
							new String[] { e1.getClass().getName(), e1.getMessage() }));
					Error e = MessageFactory.eINSTANCE.createError(); 
					e.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.TransEventFailedId));
					e.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.TransEventFailedMsg,
							new String[] { e1.getClass().getName(), e1.getMessage() }));
					theErrors.add(e);	
					theResult.setResult(ResultConstants.STATE_FAIL);
					return null;
				}).get(Config.getTransactionWaitTime(), TimeUnit.SECONDS);  
			} catch (Exception e) {
				// A timeout or interruption from get lands here and marks the result failed
				// without adding any Error entry.
				logger.error(String.format("交易 %s 失败: %s", theTxId, e.getMessage()));
				theResult.setResult(ResultConstants.STATE_FAIL);
			}
			logger.info(String.format("同步-发送交易 # %s # 到共识节点 - 结束.", theTxId));
		}	
		
		// Both branches end here: the async path's content may already include merged errors, and
		// the message always carries the transaction id.
		theResult.setContent(content);
		theResult.setMessage(message);
		theResult.setError(theErrors);
		
		return theResult;
	}
	/**
	 * 记录单位交易日志
	 * 
	 * @param transactionId
	 * @param orgName
	 * @param userName
	 * @param channelName
	 * @param transactionLog
	 * @param msgJson
	 */
	public static void transactionCallback(String transactionId,String orgName,String userName,String channelName,TransactionLog transactionLog,String msgJson){
		// Marks the given log row Success with an empty errMsg and fills in its id when it is
		// blank, then updates the row by id. An exception from the update is logged rather than
		// thrown and leaves updateResult at 0. Block data is refreshed only when at least one row
		// was updated.
		logger.info(String.format("完成交易, 交易ID: %s", transactionId));
		transactionLog.setTransactionStatus("Success");
		transactionLog.setErrMsg("");
		if(transactionLog.getTransactionId()==null||"".equals(transactionLog.getTransactionId())){
			transactionLog.setTransactionId(transactionId);
		}
		
		int updateResult = 0;
		
		SDKDAO db = new SDKDAO();
		try {
			updateResult = db.updateTranscationLogById(transactionLog);
			if (updateResult == 0) {
				logger.error(String.format("(数据库更新 失败) : %s ，请检查日志", transactionId));
			}
		} catch (Exception e1) {
			logger.error(
					String.format("(数据库更新 失败) : %s , 请检查日志: %s", transactionId, e1.toString()));
		}
		if (updateResult != 0) {
			logger.info(String.format("(数据库更新 成功) : %s", transactionId));
			logger.info(String.format("调用接口更新区块及相关信息开始"));
			ChainServices.recordBlockData(orgName,userName,channelName);
			logger.info(String.format("调用接口更新区块及相关信息结束"));
		}
	}
	/**
	 * 拼接jsonstring 
	 * 
	 * @param inMsg
	 * @param errorList
	 * @return
	 */
	private static String insertMsgError(String inMsg,ErrorList errorList){
		// json-lib parses inMsg, so it has to be a JSON object string, such as the "{}" default
		// content.
		JSONObject jsonObject = JSONObject.fromObject(inMsg);

		ErrorList inList = JacksonUtil.extractErrorList(inMsg,
				"error");
		// When inMsg already has an "error" list, each new Error is accumulated into that key so
		// existing entries are kept. Otherwise "error" is set to the new list, which replaces any
		// non-list value stored under that key.
		if (inList != null) {
			for(com.caltalix.model.Message.Error e : errorList.getError()){
				jsonObject.accumulate("error", e);
			}
		} else {
			jsonObject.element("error", errorList.getError());
		}
		return jsonObject.toString();
		
	}

}
