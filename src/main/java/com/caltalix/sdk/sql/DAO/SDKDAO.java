/*
 * Stores and reads key-value entries, transaction logs, blocks, transactions and actions through
 * MyBatis mapped statements. Each method opens its own session from DBUtil, runs one statement
 * whose id is the SDKMapper namespace plus a statement name, and closes the session in a finally
 * block. No session or transaction spans two calls. Reads end with a forced rollback and writes
 * end with a forced commit, so several writes made through this class never succeed or fail
 * together.
 */
package com.caltalix.sdk.sql.DAO;

import com.caltalix.sdk.entity.Action;
import com.caltalix.sdk.entity.Block;
import com.caltalix.sdk.entity.KeyValueStore;
import com.caltalix.sdk.entity.Transaction;
import com.caltalix.sdk.entity.TransactionLog;
import com.caltalix.sdk.util.DBUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;

public class SDKDAO{
	/**
	 * Returns the value stored for storeKey, or null when no row matches; selectOne throws if the
	 * query yields more than one row.
	 */
	public String getStoreByKey(String storeKey) throws Exception {
		SqlSession sqlSession = DBUtil.getInstance().getSession();
		// MyBatis looks up the mapped statement by this full id, and an id that no loaded mapping
		// defines makes the call throw before any query runs.
		String statement = "com.caltalix.sdk.sql.mapper.SDKMapper." + "selectStoreByKey";
		String storeValue = null;
		try {
			storeValue = sqlSession.selectOne(statement, storeKey);
			// Forcing the rollback ends the read's transaction even though the session made no
			// changes, so nothing from the read is kept.
			sqlSession.rollback(true);
		} finally {
			// Closing in finally releases the session even when the query throws, and the
			// exception still reaches the caller.
			sqlSession.close();
		}
		return storeValue ;
	}
	/**
	 * Returns the row count the insert reports, for example 1 for one new entry.
	 */
	public int addStore(KeyValueStore storeBean) throws Exception {
		SqlSession sqlSession = DBUtil.getInstance().getSession();
		String statement = "com.caltalix.sdk.sql.mapper.SDKMapper." + "insertStore";
		int rst = 0;

		Map<String, KeyValueStore> map = new HashMap<String, KeyValueStore>();

		// The bean is wrapped under the key storeBean, so the mapped statement must address its
		// fields as storeBean.property; updateStore uses the same key.
		map.put("storeBean", storeBean);
		try {
			rst = sqlSession.insert(statement, map);
			// Force makes MyBatis commit whether or not it marked the session dirty; if the insert
			// throws, this line is skipped and nothing is committed here.
			sqlSession.commit(true);
		} finally {
			sqlSession.close();
		}
		return rst;
	}
	/**
	 * Returns the affected row count, which is 0 when no stored entry matches the bean.
	 */
	public int updateStore(KeyValueStore storeBean) throws Exception{
		SqlSession sqlSession = DBUtil.getInstance().getSession();
		String statement = "com.caltalix.sdk.sql.mapper.SDKMapper." + "updateStore";
		int rst = 0;
		Map<String, KeyValueStore> map = new HashMap<String, KeyValueStore>();
		map.put("storeBean", storeBean);
		try {
			rst = sqlSession.update(statement, map);
			sqlSession.commit(true);
		} finally {
			sqlSession.close();
		}
		return rst;
	}
	/**
	 * 根据交易日志ID获取交易日志对象
	 *
	 * @param transcationId
	 * @return
	 * @throws Exception
	 */
	public TransactionLog getTranscationLogById(String transcationId) throws Exception {
		SqlSession sqlSession = DBUtil.getInstance().getSession();
		String statement = "com.caltalix.sdk.sql.mapper.SDKMapper." + "selectTransactionLogById";
		TransactionLog transBean = null;
		try {
			// Yields null when no log has this id.
			transBean = sqlSession.selectOne(statement, transcationId);
			sqlSession.rollback(true);
		} finally {
			sqlSession.close();
		}
		return transBean;
	}

	/**
	 * 新增交易日志对象
	 *
	 * @param transactionLog
	 * @return
	 * @throws Exception
	 */
	public int addTranscationLog(TransactionLog transactionLog) throws Exception {
		SqlSession sqlSession = DBUtil.getInstance().getSession();
		String statement = "com.caltalix.sdk.sql.mapper.SDKMapper." + "insertTransactionLog";
		int rst = 0;

		try {
			// The log object itself is the parameter, so the statement reads its properties
			// directly, unlike the transBean wrapper used by updateTranscationLogById.
			rst = sqlSession.insert(statement, transactionLog);
			sqlSession.commit(true);
		} finally {
			sqlSession.close();
		}
		return rst;
	}

	/**
	 * 根据交易流水号更新回调的json
	 *
	 * @param map
	 * @return
	 * @throws Exception
	 */
	public int updateTransactionLogCallbackJsonById(Map<String, Object> map) throws Exception {
		SqlSession sqlSession = DBUtil.getInstance().getSession();
		String statement = "com.caltalix.sdk.sql.mapper.SDKMapper." + "updateTransactionLogCallbackJsonById";
		int rst = 0;

		try {
			// The caller's map goes to the statement unchanged, so its keys must match that
			// statement's placeholders; the result is the affected row count.
			rst = sqlSession.insert(statement, map);
			sqlSession.commit(true);
		} finally {
			sqlSession.close();
		}
		return rst;
	}

	/**
	 * 根据交易日志ID更新交易日志表对象
	 *
	 * @param transactionLog
	 * @return
	 * @throws Exception
	 */
	public int updateTranscationLogById(TransactionLog transactionLog) throws Exception {
		SqlSession sqlSession = DBUtil.getInstance().getSession();
		String statement = "com.caltalix.sdk.sql.mapper.SDKMapper." + "updateTransactionLogById";
		int rst = 0;
		Map<String, TransactionLog> map = new HashMap<String, TransactionLog>();
		// Wrapped under transBean, so the statement addresses fields as transBean.property; the
		// count is 0 when no log carries the given id.
		map.put("transBean", transactionLog);
		try {
			rst = sqlSession.update(statement, map);
			sqlSession.commit(true);
		} finally {
			sqlSession.close();
		}
		return rst;
	}

	/**
	 * 根据交易日志ID删除交易日志
	 *
	 * @param transcationId
	 * @return
	 * @throws Exception
	 */
	public int deleteTranscationLogById(String transcationId) throws Exception {
		SqlSession sqlSession = DBUtil.getInstance().getSession();
		String statement = "com.caltalix.sdk.sql.mapper.SDKMapper." + "deleteTransactioLognById";
		int rst = 0;
		try {
			// Returns the number of rows removed, 0 when no log has this id.
			rst = sqlSession.delete(statement, transcationId);
			sqlSession.commit(true);
		} finally {
			sqlSession.close();
		}
		return rst;
	}

	/**
	 * 根据blockHash获取Block数量
	 *
	 * @param blockHash
	 * @return
	 * @throws Exception
	 */
	public int getBlockCountByHash(String blockHash) throws Exception {
		SqlSession sqlSession = DBUtil.getInstance().getSession();
		String statement = "com.caltalix.sdk.sql.mapper.SDKMapper." + "selectBlockCountByHash";
		int rst = 0;
		try {
			// The scalar count from the query is unboxed into int; 0 means no block with this hash
			// is stored.
			rst = sqlSession.selectOne(statement, blockHash);
			sqlSession.rollback(true);
		} finally {
			sqlSession.close();
		}
		return rst;
	}

	/**
	 * 根据BlockHash获取区块对象
	 *
	 * @param blockHash
	 * @return
	 * @throws Exception
	 */
	public Block getBlockByHash(String blockHash) throws Exception {
		SqlSession sqlSession = DBUtil.getInstance().getSession();
		String statement = "com.caltalix.sdk.sql.mapper.SDKMapper." + "selectBlockByHash";
		Block block = null;
		try {
			// null when no block has this hash.
			block = sqlSession.selectOne(statement, blockHash);
			sqlSession.rollback(true);
		} finally {
			sqlSession.close();
		}
		return block;
	}


	public int getBlockListCount(Map<String, Object> searchMap) throws Exception {
		SqlSession sqlSession = DBUtil.getInstance().getSession();
		String statement = "com.caltalix.sdk.sql.mapper.SDKMapper." + "selectBlockListCount";
		int rst = 0;
		try {
			// The keys of searchMap must match the parameters the mapped count query uses.
			rst = sqlSession.selectOne(statement, searchMap);
			sqlSession.rollback(true);
		} finally {
			sqlSession.close();
		}
		return rst;
	}

	/**
	 * 根据日期查询时间段内的每天的区块数量
	 *
	 * @param searchMap
	 * @return
	 * @throws Exception
	 */
	public List<Map<String,String>> getBlockListCountByDuration(Map<String, Object> searchMap) throws Exception {
		SqlSession sqlSession = DBUtil.getInstance().getSession();
		String statement = "com.caltalix.sdk.sql.mapper.SDKMapper." + "selectBlockListCountByDuration";
		List<Map<String,String>> blockTimeChainMapList = null;
		try {
			// Each row comes back as a map keyed by the query's column labels; selectList returns
			// an empty list, not null, when there are no rows.
			blockTimeChainMapList = sqlSession.selectList(statement, searchMap);
			sqlSession.rollback(true);
		} finally {
			sqlSession.close();
		}
		return blockTimeChainMapList;
	}

	/**
	 * 根据查询条件查询区块列表
	 * @param searchMap
	 * @return
	 * @throws Exception
	 */
	public List<Block> getBlockList(Map<String, Object> searchMap) throws Exception {
		SqlSession sqlSession = DBUtil.getInstance().getSession();
		String statement = "com.caltalix.sdk.sql.mapper.SDKMapper." + "selectBlockList";
		List<Block> list = new ArrayList<Block>();
		try {
			// The list from selectList replaces the preallocated one and is empty when nothing
			// matches.
			list = sqlSession.selectList(statement, searchMap);
			sqlSession.rollback(true);
		} finally {
			sqlSession.close();
		}
		return list;
	}
	/**
	 * 根据区块新增区块信息
	 *
	 * @param block
	 * @return
	 * @throws Exception
	 */
	public int addBlock(Block block) throws Exception {
		SqlSession sqlSession = DBUtil.getInstance().getSession();
		String statement = "com.caltalix.sdk.sql.mapper.SDKMapper." + "insertBlock";
		int rst = 0;
		try {
			// The block is passed as is, so the insert reads its properties directly.
			rst = sqlSession.insert(statement, block);
			sqlSession.commit(true);
		} finally {
			sqlSession.close();
		}
		return rst;
	}

	/**
	 * 根据交易ID查询交易的数量
	 * @param transactionId
	 * @return
	 * @throws Exception
	 */
	public int getTransactionCountById(String transactionId) throws Exception {
		SqlSession sqlSession = DBUtil.getInstance().getSession();
		String statement = "com.caltalix.sdk.sql.mapper.SDKMapper." + "selectTransactionCountById";
		int rst = 0;
		try {
			// A result of 0 means no transaction with this id is stored.
			rst = sqlSession.selectOne(statement, transactionId);
			sqlSession.rollback(true);
		} finally {
			sqlSession.close();
		}
		return rst;
	}

	/**
	 * 根据交易ID获取交易对象
	 *
	 * @param transactionId
	 * @return
	 * @throws Exception
	 */
	public Transaction getTransactionById(String transactionId) throws Exception {
		SqlSession sqlSession = DBUtil.getInstance().getSession();
		String statement = "com.caltalix.sdk.sql.mapper.SDKMapper." + "selectTransactionById";
		Transaction transaction = null;
		try {
			// null when no transaction has this id; more than one match makes selectOne throw.
			transaction = sqlSession.selectOne(statement, transactionId);
			sqlSession.rollback(true);
		} finally {
			sqlSession.close();
		}
		return transaction;
	}

	/**
	 * 根据查询条件查询交易的数量
	 * @param searchMap
	 * @return
	 * @throws Exception
	 */
	public int getTransactionListCount(Map<String, Object> searchMap) throws Exception {
		SqlSession sqlSession = DBUtil.getInstance().getSession();
		String statement = "com.caltalix.sdk.sql.mapper.SDKMapper." + "selectTransactionListCount";
		int rst = 0;
		try {
			// Counts the transactions matching the filters in searchMap, whose keys must match the
			// query's parameters.
			rst = sqlSession.selectOne(statement, searchMap);
			sqlSession.rollback(true);
		} finally {
			sqlSession.close();
		}
		return rst;
	}

	/**
	 * 根据日期查询时间段内的每天的交易数量
	 *
	 * @param searchMap
	 * @return
	 * @throws Exception
	 */
	public List<Map<String, String>> getTransactionListCountByDuration(Map<String, Object> searchMap) throws Exception {
		SqlSession sqlSession = DBUtil.getInstance().getSession();
		String statement = "com.caltalix.sdk.sql.mapper.SDKMapper." + "selectTransactionListCountByDuration";
		List<Map<String, String>> transTimeChainMapList = null;
		try {
			// One map per result row, keyed by column label; an empty list when there are no rows.
			transTimeChainMapList = sqlSession.selectList(statement, searchMap);
			sqlSession.rollback(true);
		} finally {
			sqlSession.close();
		}
		return transTimeChainMapList;
	}

	/**
	 * 根据查询条件查询交易列表
	 *
	 * @param searchMap
	 * @return
	 * @throws Exception
	 */
	public List<Transaction> getTransactionList(Map<String, Object> searchMap) throws Exception {
		SqlSession sqlSession = DBUtil.getInstance().getSession();
		String statement = "com.caltalix.sdk.sql.mapper.SDKMapper." + "selectTransactionList";
		List<Transaction> list = new ArrayList<Transaction>();
		try {
			// Replaces the preallocated list and is empty when no transaction matches.
			list = sqlSession.selectList(statement, searchMap);
			sqlSession.rollback(true);
		} finally {
			sqlSession.close();
		}
		return list;
	}

	/**
	 * 新增交易信息
	 *
	 * @param transaction
	 * @return
	 * @throws Exception
	 */
	public int addTransaction(Transaction transaction) throws Exception {
		SqlSession sqlSession = DBUtil.getInstance().getSession();
		String statement = "com.caltalix.sdk.sql.mapper.SDKMapper." + "insertTransaction";
		int rst = 0;
		try {
			// Returns the inserted row count; a failure skips the commit.
			rst = sqlSession.insert(statement, transaction);
			sqlSession.commit(true);
		} finally {
			sqlSession.close();
		}
		return rst;
	}

	/**
	 * 根据ID查询流水数量
	 * @param id
	 * @return
	 * @throws Exception
	 */
	public int getActionCountById(String id) throws Exception {
		SqlSession sqlSession = DBUtil.getInstance().getSession();
		String statement = "com.caltalix.sdk.sql.mapper.SDKMapper." + "selectActionCountById";
		int rst = 0;
		try {
			// A result of 0 means no action with this id is stored.
			rst = sqlSession.selectOne(statement, id);
			sqlSession.rollback(true);
		} finally {
			sqlSession.close();
		}
		return rst;
	}

	/**
	 * 根据ID获取流水
	 *
	 * @param id
	 * @return
	 * @throws Exception
	 */
	public Action getActionById(String id) throws Exception {
		SqlSession sqlSession = DBUtil.getInstance().getSession();
		String statement = "com.caltalix.sdk.sql.mapper.SDKMapper." + "selectActionById";
		Action action = null;
		try {
			// null when no action has this id.
			action = sqlSession.selectOne(statement, id);
			sqlSession.rollback(true);
		} finally {
			sqlSession.close();
		}
		return action;
	}

	/**
	 * 根据查询条件查询流水数量
	 * @param searchMap
	 * @return
	 * @throws Exception
	 */
	public int getActionListCount(Map<String, Object> searchMap) throws Exception {
		SqlSession sqlSession = DBUtil.getInstance().getSession();
		String statement = "com.caltalix.sdk.sql.mapper.SDKMapper." + "selectActionListCount";
		int rst = 0;
		try {
			// Counts the actions matching the filters in searchMap.
			rst = sqlSession.selectOne(statement, searchMap);
			sqlSession.rollback(true);
		} finally {
			sqlSession.close();
		}
		return rst;
	}

	/**
	 * 根据查询条件查询流水列表
	 * @param searchMap
	 * @return
	 * @throws Exception
	 */
	public List<Action> getActionList(Map<String, Object> searchMap) throws Exception {
		SqlSession sqlSession = DBUtil.getInstance().getSession();
		String statement = "com.caltalix.sdk.sql.mapper.SDKMapper." + "selectActionList";
		List<Action> list = new ArrayList<Action>();
		try {
			// The list is empty when no action matches the filters.
			list = sqlSession.selectList(statement, searchMap);
			sqlSession.rollback(true);
		} finally {
			sqlSession.close();
		}
		return list;
	}

	/**
	 * 根据流水新增流水信息
	 *
	 * @param action
	 * @return
	 * @throws Exception
	 */
	public int addAction(Action action) throws Exception {
		SqlSession sqlSession = DBUtil.getInstance().getSession();
		String statement = "com.caltalix.sdk.sql.mapper.SDKMapper." + "insertAction";
		int rst = 0;
		try {
			// The action's own properties feed the insert, and the commit is forced after it.
			rst = sqlSession.insert(statement, action);
			sqlSession.commit(true);
		} finally {
			sqlSession.close();
		}
		return rst;
	}

}
