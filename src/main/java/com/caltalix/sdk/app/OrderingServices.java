/*
 * Submits an already endorsed transaction to the ordering service and tracks its outcome in a
 * TransactionLog shared with asynchronous handlers. The constructor captures everything one
 * submission needs. execute sends the transaction, returns the log straight away and leaves
 * completion to a success callback, a failure callback and a pool task that waits 30 seconds on a
 * latch. A valid commit goes to InvokeChaincode.transactionCallback; any failure marks the log
 * "Fail" with a message and writes it to the transaction log table by id.
 */
package com.caltalix.sdk.app;

import com.caltalix.SDK;
import com.caltalix.sdk.entity.TransactionLog;
import com.caltalix.sdk.sql.DAO.SDKDAO;
import com.caltalix.sdk.util.ExecutorsUtil;
import com.caltalix.sdk.util.JacksonUtil;
import com.caltalix.sdk.util.PropertiesUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.hyperledger.fabric.sdk.BlockEvent;
import org.hyperledger.fabric.sdk.Channel;
import org.hyperledger.fabric.sdk.Orderer;
import org.hyperledger.fabric.sdk.ProposalResponse;
import org.hyperledger.fabric.sdk.exception.TransactionEventException;

public class OrderingServices {

	private static Logger logger = Logger.getLogger(OrderingServices.class);

	/**
	 * Serves both as the key for database updates of the log and as the txId sent when the status
	 * has to be queried directly.
	 */
	private String transcationId;

	private String orgName;

	private String userName;

	private String channelName;

	private Channel channel;

	private Collection<ProposalResponse> successful;

	private Collection<Orderer> orderers;

	private String msgJson;

	public OrderingServices(String transcationId, String orgName, String userName, String channelName, Channel channel, Collection<ProposalResponse> successful, Collection<Orderer> orderers, String msgJson) {
		this.transcationId = transcationId;
		this.orgName = orgName;
		this.userName = userName;
		this.channelName = channelName;
		this.channel = channel;
		this.successful = successful;
		this.orderers = orderers;
		this.msgJson = msgJson;
	}

	/**
	 * Returns before the transaction commits; a caller holding the log may later see its status
	 * and error message set from another thread.
	 */
	public TransactionLog execute() {

		TransactionLog transactionLog = new TransactionLog();
		SDKDAO db = new SDKDAO();

		transactionLog.setTransactionId(transcationId);

		logger.info("sendtrasaction to orderers - start");
		CompletableFuture<BlockEvent.TransactionEvent> completableFuture = null;
		try {
			/* Send transaction proposal to ordering services */
			completableFuture = channel.sendTransaction(successful, orderers);
		} catch (Exception e) {
			logger.error(String.format("交易 %s 失败: %s", transcationId, e.getMessage()));
	        transactionLog.setTransactionStatus("Fail");
	        transactionLog.setErrMsg(e.getMessage());

	        int updateResult = 0;
	        // The status was set to "Fail" just above, so on this path the update always runs.
	        if (transactionLog.getTransactionStatus() != null && transactionLog.getTransactionStatus().startsWith("Fail")) {
				try {
					//  更新队列流水表
					updateResult = db.updateTranscationLogById(transactionLog);
			        // Zero rows means no log row matched the id; this is only logged, not raised.
			        if (updateResult == 0) {
			        	logger.info(String.format("(数据库插入 失败) : %s , 请检查日志", transcationId));
			        }
				} catch (Exception ue) {
					logger.info(String.format("(数据库插入 失败) : %s , 请检查日志: ", transcationId) + ue.getLocalizedMessage());
				}

	        }
	        return transactionLog;
		}

		// A count of one: whichever callback fires first releases the watcher, which otherwise
		// times out after 30 seconds.
		CountDownLatch submitOrderSuccessCallbackLatch = new CountDownLatch(1);

		/* Process after order service */
		completableFuture.thenApply(transactionEvent -> {
			// Counted down before any other work, so the watcher stops waiting even if the work
			// below throws.
			submitOrderSuccessCallbackLatch.countDown();
			logger.info("sendtransaction callback");
			// An event can arrive for a transaction that failed commit validation; that case is
			// recorded as a failure instead of reaching the success callback.
			if (transactionEvent.isValid()) {
				InvokeChaincode.transactionCallback(transcationId, orgName, userName, channelName, transactionLog, msgJson);
			} else {
				logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.TransEventInvalidMsg));
		        transactionLog.setTransactionStatus("Fail");
		        transactionLog.setErrMsg(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.TransEventInvalidMsg));
		        int updateResult = 0;
		        if (transactionLog.getTransactionStatus() != null && transactionLog.getTransactionStatus().startsWith("Fail")) {
					try {
						//  更新队列流水表
						updateResult = db.updateTranscationLogById(transactionLog);
				        if (updateResult == 0) {
				        	logger.info(String.format("(数据库插入 失败) : %s ，请检查日志", transcationId));
				        }
					} catch (Exception e) {
						logger.info(String.format("(数据库插入 失败) : %s ，请检查日志: %s", transcationId, e.toString()));
						e.printStackTrace();
					}

		        }
			}
			return null;
		});
		// On the sent transaction itself: only a failed transaction, not a failing success callback, comes here
		completableFuture.exceptionally(e -> {
			submitOrderSuccessCallbackLatch.countDown();
			logger.info("sendtrasaction to orderers - fail");
			if (e instanceof TransactionEventException) {
				// The exception may carry the transaction event, whose id is logged alongside the
				// locally held id.
				BlockEvent.TransactionEvent te = ((TransactionEventException) e).getTransactionEvent();
				if (te != null) {
					logger.error(String.format("交易 %s 失败: %s", te.getTransactionID(), e.getMessage()));
				}
			}
			logger.error(String.format("交易 %s 失败: %s", transcationId, e.getMessage()));
	        transactionLog.setTransactionStatus("Fail");
	        transactionLog.setErrMsg(e.getMessage());
	        int updateResult = 0;
	        if (transactionLog.getTransactionStatus() != null && transactionLog.getTransactionStatus().startsWith("Fail")) {
				try {
					//  更新队列流水表
					updateResult = db.updateTranscationLogById(transactionLog);
			        if (updateResult == 0) {
			        	logger.info(String.format("(数据库插入 失败) : %s , 请检查日志", transcationId));
			        }
				} catch (Exception e1) {
					logger.info(String.format("(数据库插入 失败) : %s , 请检查日志: %s", transcationId, e1.toString()));
				}

	        }
			return null;
		});
		logger.info("sendtrasaction to orderers - finish");

        // 获取线程池ExecutorService
        ExecutorService executorService = ExecutorsUtil.getInstance();
        // The cast requires ExecutorsUtil to supply a ThreadPoolExecutor; the active count is only
        // logged.
        int activeCount =((ThreadPoolExecutor) executorService).getActiveCount();
        logger.info(String.format("当前线程数 : %s", activeCount));
        // 执行新任务（新线程）...
        Thread statusWatcher = new Thread() {
			public void run() {
				try {
					// Without a callback within 30 seconds, query the transaction status directly
					if (!submitOrderSuccessCallbackLatch.await(30, TimeUnit.SECONDS)) {
						Map<String, Object> reqMsgMap = new HashMap<String, Object>();

				        reqMsgMap.put("txId", transcationId);
				        String reqMsg = JacksonUtil.toJSon(reqMsgMap);
						// The request is JSON of the form {"txId": id}; a true answer counts as a
						// committed transaction and takes the same success callback.
						boolean txExist = SDK.queryTxStatus(reqMsg);
						if (txExist) {
							InvokeChaincode.transactionCallback(transcationId, orgName, userName, channelName, transactionLog, msgJson);
						} else {
					        logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.TransEventInvalidMsg));
					        transactionLog.setTransactionStatus("Fail");
					        transactionLog.setErrMsg(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.TransEventInvalidMsg));
					        int updateResult = 0;
					        if (transactionLog.getTransactionStatus() != null && transactionLog.getTransactionStatus().startsWith("Fail")) {
								try {
									//  更新队列流水表
									updateResult = db.updateTranscationLogById(transactionLog);
							        if (updateResult == 0) {
							        	logger.info(String.format("(数据库更新 失败) : %s , 请检查日志", transcationId));
							        }
								} catch (Exception e) {
									logger.info(String.format("(数据库更新 失败) : %s , 请检查日志: %s", transcationId, e.toString()));
								}

					        }
						}

					}
				} catch (InterruptedException e) {
					logger.error(String.format("InterruptedException: %s", e.toString()));
				}

			};
		};
		executorService.execute(statusWatcher);


        int updateResult = 0;
        // Runs only if a handler has already marked this shared log failed by the time execution
        // gets here, for example a callback run synchronously on an already completed future.
        if (transactionLog.getTransactionStatus() != null && transactionLog.getTransactionStatus().startsWith("Fail")) {
			try {
				//  更新队列流水表
				updateResult = db.updateTranscationLogById(transactionLog);

			} catch (Exception ue) {
				logger.info(String.format("(数据库插入 失败) : %s , 请检查日志: %s", transcationId, ue.getLocalizedMessage()));
			}

	        if (updateResult == 0) {
	        	logger.info(String.format("(数据库插入 失败) : %s , 请检查日志", transcationId));
	        }
        }

		return transactionLog;
	}
}
