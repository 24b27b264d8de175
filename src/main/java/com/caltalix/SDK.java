/*
 * Static entry points that send JSON request messages to a blockchain network through Router,
 * resend when the reply shows a connection failure, and fold chaincode errors and service-layer
 * errors into the JSON handed back. Each public call picks an org, peer and user triple, either
 * from Helper or, in roundQuery, from configuration. It calls Router.routeMethods up to three
 * times and stops at the first reply that Helper.reconnectChannel does not flag. The last reply
 * string is parsed into a Result and merged into one response. The file methods add an IPFS step.
 * fileInvoke uploads files and records their hashes before it sends the business request.
 * fileQuery reads a stored hash and downloads the bytes, and fileCompareQuery uploads a local file
 * and compares its hash with the stored one. Within this class the only static fields are the
 * logger and the retry count, and restoreChannel is synchronized so that channel rebuilds run one
 * at a time.
 */
package com.caltalix;

import com.caltalix.model.FileInfo.FileInfo;
import com.caltalix.model.Message.Args;
import com.caltalix.model.Message.Data;
import com.caltalix.model.Message.ErrorList;
import com.caltalix.model.Message.Message;
import com.caltalix.model.Message.MessageFactory;
import com.caltalix.model.Message.MessagePackage;
import com.caltalix.sdk.app.Helper;
import com.caltalix.sdk.app.IPFSServices;
import com.caltalix.sdk.app.Router;
import com.caltalix.sdk.entity.Result;
import com.caltalix.sdk.entity.ResultConstants;
import com.caltalix.sdk.util.ConfigUtil;
import com.caltalix.sdk.util.JacksonUtil;
import com.caltalix.sdk.util.ModelHelper;
import com.caltalix.sdk.util.PropertiesUtil;
import com.caltalix.sdk.util.ServiceUtil;

import java.io.File;
import java.util.Date;
import java.util.List;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

/**
 * Exceptions thrown inside the retry loops are caught and logged, not rethrown. A failed network
 * call therefore shows up as an error list or a STATE_FAIL retCode in the returned JSON, or as
 * null or false for the byte[] and Boolean methods.
 */
public class SDK {
    /**
     * LOG4j
     */
    private static Logger logger = Logger.getLogger(SDK.class);

    /**
     * 当网络断开时，重连次数
     */
    private static final Integer reconnectCount = 3;

    /**
     * 调用智能合约的query方法
     *
     * @param reqMsg json格式的结构数据
     */
    public static String query(String reqMsg) {
        String resMsg = "";
        logger.debug(String.format("请求报文: %s", reqMsg));
        // Index 0 is the org name, 1 the peer name and 2 the user name, which matches the argument
        // order of routeMethods and the explicit org, peer and user used in roundQuery.
        String[] orgPeerUserGroup = Helper.chooseAvailableOrgPeerAndUser();

        // Stays the empty string if the first routeMethods call throws, so readResultValue below
        // then parses an empty reply.
        String resultStr = "";
        try {
            // Each pass resends the same request. With reconnectCount at 3 there are at most three
            // sends, and the loop leaves early on the first reply that is not flagged. If all
            // three replies are flagged, the third one is the reply parsed below.
            for (int i = 0; i < reconnectCount; i++) {
                resultStr = Router.routeMethods("QueryChaincode", orgPeerUserGroup[0], orgPeerUserGroup[1],
                    orgPeerUserGroup[2], "Query", reqMsg, "");

                logger.debug(String.format("<<<<<区块链网络返回的消息>>>>>: %s", resultStr));
                // A true return repeats the loop with the same org, peer and user; false ends it
                // and keeps this reply.
                boolean hasConnectExp = Helper.reconnectChannel(resultStr, orgPeerUserGroup[0], orgPeerUserGroup[1]);
                if (!hasConnectExp) {
                    break;
                }
            }
        } catch (Exception e) {
            // An exception stops all remaining retries at once, and resultStr keeps whatever the
            // last completed call returned.
            logger.error(String.format("重连错误: %s", e.getMessage()));
        }

        Result result = JacksonUtil.readResultValue(resultStr);

        // javaErrors.size() is later called without a null check, so readResultValue must always
        // give a non-null error list.
        List<com.caltalix.model.Message.Error> javaErrors = result.getError();

        // The reply body as a JSON string. Later steps test it against "{}" to tell an empty body
        // from one that can carry errors.
        String content = result.getContent().toString();

        // Chaincode errors are looked up under the "error" key of the body. They are only logged
        // and used to force retCode to STATE_FAIL; they are not copied into errorList below.
        ErrorList ccErrorList = JacksonUtil.extractErrorList(content, "error");
        if (ccErrorList != null) {
            if (ccErrorList.getError() != null && ccErrorList.getError().size() != 0) {
                for (com.caltalix.model.Message.Error e : ccErrorList.getError()) {
                    // The body is parsed again on every pass, but after the first pass retCode
                    // already equals STATE_FAIL. With two chaincode errors, for example, the JSON
                    // comes out the same and only two log lines differ.
                    JSONObject jsonObject = JSONObject.fromObject(content);
                    // Either branch leaves retCode present and equal to STATE_FAIL, whether or not
                    // the chaincode reply had the key.
                    if (jsonObject.containsKey("retCode")) {
                        jsonObject.replace("retCode", ResultConstants.STATE_FAIL);
                    } else {
                        jsonObject.element("retCode", ResultConstants.STATE_FAIL);
                    }
                    content = jsonObject.toString();
                    logger.error(String.format("智能合约错误: %s - %s", e.getCode(), e.getStatement()));
                }
            }
        }

        if (javaErrors.size() != 0) {
            for (com.caltalix.model.Message.Error e : javaErrors) {
                logger.error(String.format("服务层错误: %s - %s", e.getCode(), e.getStatement()));
            }
        }

        // This fresh list holds only the service-layer errors from Result, so the merged response
        // never repeats chaincode errors that are already in the body.
        ErrorList errorList = MessagePackage.eINSTANCE.getMessageFactory().createErrorList();
        errorList.getError().addAll(javaErrors);

        if (javaErrors.size() != 0) {
            // A non-empty body takes the service errors directly. An empty "{}" body has nothing
            // to attach them to, so they are inserted into the original request instead. That copy
            // then gets retCode STATE_FAIL, because the chaincode-error step above only marked
            // content, not the request.
            if (!content.equals("{}")) {
                resMsg = ServiceUtil.insertMsgError(content, errorList);
            } else {
                resMsg = ServiceUtil.insertMsgError(reqMsg, errorList);
                JSONObject jsonObject = JSONObject.fromObject(resMsg);
                if (jsonObject.containsKey("retCode")) {
                    jsonObject.replace("retCode", ResultConstants.STATE_FAIL);
                } else {
                    jsonObject.element("retCode", ResultConstants.STATE_FAIL);
                }
                resMsg = jsonObject.toString();
            }
        } else {
            // With no service-layer errors the body is returned as it came, and it still carries
            // STATE_FAIL if chaincode errors were found above.
            resMsg = content;
        }

        logger.debug(String.format("返回报文: %s", resMsg));

        return resMsg;
    }

    /**
     * 通过文件ID获取文件内容
     *
     * @param reqMsg json格式的文件Id
     * @return 文件的byte[]数据
     */
    public static byte[] fileQuery(String reqMsg) {
        String resMsg = "";
        logger.info(String.format("请求报文: %s", reqMsg));

        // Parses the JSON request into the Message model, so fileId can be read from its args.
        Message fileReqMsg = ModelHelper.transferMessageToBusinessObj(reqMsg);

        List<Args> args = fileReqMsg.getArgs();
        String fileId = null;
        // The loop has no break, so if several args are named fileId, the last one wins.
        for (Args arg : args) {
            if (arg.getName().equals("fileId")) {
                fileId = arg.getValue();
            }
        }

        // A missing or empty fileId returns null before any blockchain or IPFS access, so the
        // caller sees only a null result.
        if (fileId == null || fileId.equals("")) {
            fileReqMsg.setRetCode(ResultConstants.STATE_FAIL);
            fileReqMsg.getError().addAll(ServiceUtil.getErrorMessage("'fileId'"));
            return null;
        }

        logger.info(String.format("待获取的目标文件Id: %s", fileId));

        // The node is chosen only after fileId has passed the check.
        String[] orgPeerUserGroup = Helper.chooseAvailableOrgPeerAndUser();

        String resultStr = "";
        try {
            for (int i = 0; i < reconnectCount; i++) {
                // The whole request message, not just the fileId, is sent as the chaincode query.
                resultStr = Router.routeMethods("QueryChaincode", orgPeerUserGroup[0], orgPeerUserGroup[1],
                    orgPeerUserGroup[2], "Query", reqMsg, "");

                logger.info(String.format("<<<<<区块链网络返回的消息>>>>>: %s", resultStr));
                boolean hasConnectExp = Helper.reconnectChannel(resultStr, orgPeerUserGroup[0], orgPeerUserGroup[1]);
                if (!hasConnectExp) {
                    break;
                }
            }
        } catch (Exception e) {
            logger.error(String.format("重连错误: %s", e.getMessage()));
        }

        Result result = JacksonUtil.readResultValue(resultStr);

        // Returns null when the reply's retCode is anything other than STATE_SUCCESS, or when
        // service-layer errors exist. The error details are only logged, not returned.
        if (!ResultConstants.STATE_SUCCESS.equals(
            JacksonUtil.extractJsonValue(result.getContent().toString(), "retCode"))
            || (result.getError() != null && result.getError().size() > 0)) {
            return null;
        }

        Message fileResMsg = ModelHelper.transferMessageToBusinessObj(result.getContent().toString());
        List<Data> datas = fileResMsg.getData();
        String fileHash = null;
        // Only a reply with exactly one Data entry yields a hash. Zero entries or several entries
        // leave fileHash null, and the method ends with null.
        if (datas != null && datas.size() == 1) {
            String fileInfoStr = datas.get(0).getContent();
            FileInfo fileInfo = ModelHelper.transferFileInfoToBusinessObj(fileInfoStr);
            fileHash = fileInfo.getFileHash();
        }
        logger.info(String.format("待获取的目标文件Hash: %s", fileHash));

        // An IPFS node is chosen and logged even when fileHash is null and no download follows.
        String[] IPFSAddress = Helper.chooseAvailableIPFSAddress();
        logger.info(String.format("选择的IPFS节点为: %s <-> %s", IPFSAddress[0], IPFSAddress[1]));

        if (fileHash != null) {
            // The bytes come from the chosen IPFS node, looked up by the hash stored on-chain.
            return IPFSServices.downloadFile(IPFSAddress, fileHash);
        }

        return null;
    }

    /**
     * 将上传的文件与区块链上的目标文件Id对应的文件进行校验
     *
     * @param reqMsg json格式的目标文件Id
     * @param file   待校验的文件
     * @return 比较的结果，String类型，true为一致，false为不一致
     */
    public static String fileCompareQuery(String reqMsg, File file) {
        boolean compareResult = false;
        String resMsg = "";
        logger.info(String.format("请求报文: %s", reqMsg));

        Message fileReqMsg = ModelHelper.transferMessageToBusinessObj(reqMsg);

        List<Args> args = fileReqMsg.getArgs();

        String fileId = null;
        for (Args arg : args) {
            if (arg.getName().equals("fileId")) {
                fileId = arg.getValue();
            }
        }

        // Unlike fileQuery, a missing fileId returns the request serialized back to JSON with
        // retCode STATE_FAIL and the fileId error attached.
        if (fileId == null || fileId.equals("")) {
            fileReqMsg.setRetCode(ResultConstants.STATE_FAIL);
            fileReqMsg.getError().addAll(ServiceUtil.getErrorMessage("'fileId'"));
            return JacksonUtil.toJSon(fileReqMsg);
        }

        logger.info(String.format("校验的目标文件Id: %s", fileId));

        String[] IPFSAddress = Helper.chooseAvailableIPFSAddress();
        logger.info(String.format("选择的IPFS节点为: %s <-> %s", IPFSAddress[0], IPFSAddress[1]));
        // The local file is uploaded before the chain is queried, so its hash exists even if the
        // query later fails. The comparison relies on IPFS content addressing, which gives the
        // same hash for the same bytes.
        String newFileHash = IPFSServices.uploadFile(IPFSAddress, file);

        logger.info(String.format("待校验文件的Hash: %s", newFileHash));

        // The chain query runs only after the upload call has returned.
        String[] orgPeerUserGroup = Helper.chooseAvailableOrgPeerAndUser();

        String resultStr = "";
        try {
            for (int i = 0; i < reconnectCount; i++) {
                resultStr = Router.routeMethods("QueryChaincode", orgPeerUserGroup[0], orgPeerUserGroup[1],
                    orgPeerUserGroup[2], "Query", reqMsg, "");

                logger.info(String.format("<<<<<区块链网络返回的消息>>>>>: %s", resultStr));
                boolean hasConnectExp = Helper.reconnectChannel(resultStr, orgPeerUserGroup[0], orgPeerUserGroup[1]);
                if (!hasConnectExp) {
                    break;
                }
            }
        } catch (Exception e) {
            logger.error(String.format("重连错误: %s", e.getMessage()));
        }

        Result result = JacksonUtil.readResultValue(resultStr);

        // When the lookup fails, the result is the same merged error JSON that query builds, not a
        // CompareResult message.
        if (!ResultConstants.STATE_SUCCESS.equals(
            JacksonUtil.extractJsonValue(result.getContent().toString(), "retCode"))
            || (result.getError() != null && result.getError().size() > 0)) {
            // From here to the return the error merge copies query: chaincode errors force
            // STATE_FAIL on the body, and service errors go into the body or, if it is "{}", into
            // the request.
            List<com.caltalix.model.Message.Error> javaErrors = result.getError();

            String content = result.getContent().toString();

            ErrorList ccErrorList = JacksonUtil.extractErrorList(content, "error");
            if (ccErrorList != null) {
                if (ccErrorList.getError() != null && ccErrorList.getError().size() != 0) {
                    for (com.caltalix.model.Message.Error e : ccErrorList.getError()) {
                        JSONObject jsonObject = JSONObject.fromObject(content);
                        if (jsonObject.containsKey("retCode")) {
                            jsonObject.replace("retCode", ResultConstants.STATE_FAIL);
                        } else {
                            jsonObject.element("retCode", ResultConstants.STATE_FAIL);
                        }
                        content = jsonObject.toString();
                        logger.error(String.format("智能合约错误: %s - %s", e.getCode(), e.getStatement()));
                    }
                }
            }

            if (javaErrors.size() != 0) {
                for (com.caltalix.model.Message.Error e : javaErrors) {
                    logger.error(String.format("服务层错误: %s - %s", e.getCode(), e.getStatement()));
                }
            }

            ErrorList errorList = MessagePackage.eINSTANCE.getMessageFactory().createErrorList();
            errorList.getError().addAll(javaErrors);

            if (javaErrors.size() != 0) {
                if (!content.equals("{}")) {
                    resMsg = ServiceUtil.insertMsgError(content, errorList);
                } else {
                    resMsg = ServiceUtil.insertMsgError(reqMsg, errorList);
                    JSONObject jsonObject = JSONObject.fromObject(resMsg);
                    if (jsonObject.containsKey("retCode")) {
                        jsonObject.replace("retCode", ResultConstants.STATE_FAIL);
                    } else {
                        jsonObject.element("retCode", ResultConstants.STATE_FAIL);
                    }
                    resMsg = jsonObject.toString();
                }
            } else {
                resMsg = content;
            }

            logger.info(String.format("返回报文: %s", resMsg));

            return resMsg;
        }

        Message fileResMsg = ModelHelper.transferMessageToBusinessObj(result.getContent().toString());
        List<Data> datas = fileResMsg.getData();
        String oldFileHash = null;
        // As in fileQuery, a stored hash is read only when there is exactly one Data entry;
        // otherwise oldFileHash stays null.
        if (datas != null && datas.size() == 1) {
            String fileInfoStr = datas.get(0).getContent();
            FileInfo fileInfo = ModelHelper.transferFileInfoToBusinessObj(fileInfoStr);
            oldFileHash = fileInfo.getFileHash();
        }
        logger.info(String.format("校验的目标文件的Hash: %s", oldFileHash));

        // A null stored hash leaves compareResult false, so a missing record reads as a mismatch.
        // If the stored and uploaded hashes are the same string, the result is true.
        if (oldFileHash != null && oldFileHash.equals(newFileHash)) {
            compareResult = true;
        }

        // The response keeps the chaincode reply's envelope but replaces all of its Data with a
        // single CompareResult entry whose content is "true" or "false".
        fileResMsg.getData().clear();
        Data compareResultData = MessageFactory.eINSTANCE.createData();
        compareResultData.setDataType("CompareResult");
        compareResultData.setContent(String.valueOf(compareResult));
        fileResMsg.getData().add(compareResultData);
        resMsg = JacksonUtil.toJSon(fileResMsg);

        logger.info(String.format("返回报文: %s", resMsg));

        return resMsg;
    }

    /**
     * 调用智能合约的invoke方法
     *
     * @param reqMsg json格式的结构数据
     */
    public static String invoke(String reqMsg) {
        String resMsg = "";
        logger.info(String.format("请求报文: %s", reqMsg));
        String[] orgPeerUserGroup = Helper.chooseAvailableOrgPeerAndUser();

        String resultStr = "";
        try {
            for (int i = 0; i < reconnectCount; i++) {
                // Same retry pattern as query, but on the InvokeChaincode route and "Invoke"
                // method. Here reconnectChannel receives indices 0 and 2 (org and user) instead of
                // 0 and 1.
                resultStr = Router.routeMethods("InvokeChaincode", orgPeerUserGroup[0], orgPeerUserGroup[1],
                    orgPeerUserGroup[2], "Invoke", reqMsg, "");

                logger.info(String.format("<<<<<区块链网络返回的消息>>>>>: %s", resultStr));
                boolean hasConnectExp = Helper.reconnectChannel(resultStr, orgPeerUserGroup[0], orgPeerUserGroup[2]);
                if (!hasConnectExp) {
                    break;
                }
            }
        } catch (Exception e) {
            logger.error(String.format("重连错误: %s", e.getMessage()));
        }

        // From here the error merge matches query step for step.
        Result result = JacksonUtil.readResultValue(resultStr);

        List<com.caltalix.model.Message.Error> javaErrors = result.getError();

        String content = result.getContent().toString();

        ErrorList ccErrorList = JacksonUtil.extractErrorList(content, "error");
        if (ccErrorList != null) {
            if (ccErrorList.getError() != null && ccErrorList.getError().size() != 0) {
                for (com.caltalix.model.Message.Error e : ccErrorList.getError()) {
                    JSONObject jsonObject = JSONObject.fromObject(content);
                    if (jsonObject.containsKey("retCode")) {
                        jsonObject.replace("retCode", ResultConstants.STATE_FAIL);
                    } else {
                        jsonObject.element("retCode", ResultConstants.STATE_FAIL);
                    }
                    content = jsonObject.toString();
                    logger.error(String.format("智能合约错误: %s - %s", e.getCode(), e.getStatement()));
                }
            }
        }

        if (javaErrors.size() != 0) {
            for (com.caltalix.model.Message.Error e : javaErrors) {
                logger.error(String.format("服务层错误: %s - %s", e.getCode(), e.getStatement()));
            }
        }

        ErrorList errorList = MessagePackage.eINSTANCE.getMessageFactory().createErrorList();
        errorList.getError().addAll(javaErrors);

        if (javaErrors.size() != 0) {
            if (!content.equals("{}")) {
                resMsg = ServiceUtil.insertMsgError(content, errorList);
            } else {
                resMsg = ServiceUtil.insertMsgError(reqMsg, errorList);
                JSONObject jsonObject = JSONObject.fromObject(resMsg);
                if (jsonObject.containsKey("retCode")) {
                    jsonObject.replace("retCode", ResultConstants.STATE_FAIL);
                } else {
                    jsonObject.element("retCode", ResultConstants.STATE_FAIL);
                }
                resMsg = jsonObject.toString();
            }
        } else {
            resMsg = content;
        }

        logger.info(String.format("返回报文: %s", resMsg));

        return resMsg;
    }

    /**
     * 智能合约文件操作通道
     *
     * @param reqMsg       json格式的结构数据
     * @param fileInfoList 待传输的文件相关信息
     * @param fileList     待传输文件集
     */
    public static String fileInvoke(String reqMsg, List<FileInfo> fileInfoList, List<File> fileList) {
        String resMsg = "";
        logger.info(String.format("业务请求报文: %s", reqMsg));

        for (FileInfo fInfo : fileInfoList) {
            logger.info(String.format("请求上传的文件: %s", JacksonUtil.toJSon(fInfo)));
        }

        // One IPFS node is chosen once and serves every upload in this call.
        String[] IPFSAddress = Helper.chooseAvailableIPFSAddress();
        logger.info(String.format("选择的IPFS节点为: %s <-> %s", IPFSAddress[0], IPFSAddress[1]));

        // index pairs each file with the FileInfo at the same position, so fileInfoList must be at
        // least as long as fileList or get throws IndexOutOfBoundsException. Extra FileInfo
        // entries beyond the file count get no hash or upload time.
        int index = 0;
        String fileHash = "";
        for (File file : fileList) {
            fileHash = IPFSServices.uploadFile(IPFSAddress, file);
            Date date = new Date();
            FileInfo fileInfo = fileInfoList.get(index);
            fileInfo.setFileHash(fileHash);
            // uploadTime is the current time in milliseconds since the epoch, stored as a decimal
            // string.
            fileInfo.setUploadTime(String.valueOf(date.getTime()));
            fileInfo.setDataType("FileInfo");
            fileInfoList.set(index, fileInfo);

            index++;

            // index is already incremented here, so the first file is logged as 1.
            logger.info(String.format("已上传IPFS的文件: %d- %s", index, JacksonUtil.toJSon(fileInfo)));
        }

        // A second message is derived from the business request. Its tranCode becomes FileInvoke,
        // and its Data is replaced with one FileInfo entry per list item, holding the hashes just
        // obtained.
        Message fileMsg = ModelHelper.transferMessageToBusinessObj(reqMsg);
        fileMsg.setTranCode("FileInvoke");
        fileMsg.getData().clear();
        for (FileInfo fileInfo : fileInfoList) {
            Data fileData = MessageFactory.eINSTANCE.createData();
            fileData.setDataType("FileInfo");
            fileData.setContent(JacksonUtil.toJSon(fileInfo));
            fileMsg.getData().add(fileData);
        }

        logger.info(String.format("IPFS文件记录请求报文: %s", JacksonUtil.toJSon(fileMsg)));

        // The same org, peer and user triple is used for the file-record call and the business
        // call that follows.
        String[] orgPeerUserGroup = Helper.chooseAvailableOrgPeerAndUser();

        String resultStr = "";
        try {
            for (int i = 0; i < reconnectCount; i++) {
                // First network step: record the uploaded file infos on chain. The original
                // request is not sent yet.
                resultStr = Router.routeMethods("InvokeChaincode", orgPeerUserGroup[0], orgPeerUserGroup[1],
                    orgPeerUserGroup[2], "Invoke", JacksonUtil.toJSon(fileMsg), "");

                logger.info(String.format("<<<<<区块链网络返回的消息-IPFS文件记录请求>>>>>: %s", resultStr));
                boolean hasConnectExp = Helper.reconnectChannel(resultStr, orgPeerUserGroup[0], orgPeerUserGroup[2]);
                if (!hasConnectExp) {
                    break;
                }
            }
        } catch (Exception e) {
            logger.error(String.format("重连错误: %s", e.getMessage()));
        }

        Result IPFSFileRecordResult = JacksonUtil.readResultValue(resultStr);

        // The business request is sent only if the file record came back with STATE_SUCCESS and no
        // service errors. Otherwise resultStr still holds the file-record reply, and that reply is
        // what gets parsed and returned below.
        if (ResultConstants.STATE_SUCCESS.equals(
            JacksonUtil.extractJsonValue(IPFSFileRecordResult.getContent().toString(), "retCode"))
            && (IPFSFileRecordResult.getError() == null || IPFSFileRecordResult.getError().size() == 0)) {
            try {
                for (int i = 0; i < reconnectCount; i++) {
                    resultStr = Router.routeMethods("InvokeChaincode", orgPeerUserGroup[0], orgPeerUserGroup[1],
                        orgPeerUserGroup[2], "Invoke", reqMsg, "");

                    logger.info(String.format("<<<<<区块链网络返回的消息-业务请求>>>>>: %s", resultStr));
                    boolean hasConnectExp = Helper.reconnectChannel(resultStr, orgPeerUserGroup[0], orgPeerUserGroup[2]);
                    if (!hasConnectExp) {
                        break;
                    }
                }
            } catch (Exception e) {
                logger.error(String.format("重连错误: %s", e.getMessage()));
            }
        }

        // Parses whichever reply came last, either from the business call or from the file-record
        // call that stopped the flow.
        Result result = JacksonUtil.readResultValue(resultStr);

        List<com.caltalix.model.Message.Error> javaErrors = result.getError();

        String content = result.getContent().toString();

        ErrorList ccErrorList = JacksonUtil.extractErrorList(content, "error");
        if (ccErrorList != null) {
            if (ccErrorList.getError() != null && ccErrorList.getError().size() != 0) {
                for (com.caltalix.model.Message.Error e : ccErrorList.getError()) {
                    JSONObject jsonObject = JSONObject.fromObject(content);
                    if (jsonObject.containsKey("retCode")) {
                        jsonObject.replace("retCode", ResultConstants.STATE_FAIL);
                    } else {
                        jsonObject.element("retCode", ResultConstants.STATE_FAIL);
                    }
                    content = jsonObject.toString();
                    logger.error(String.format("智能合约错误: %s - %s", e.getCode(), e.getStatement()));
                }
            }
        }

        if (javaErrors.size() != 0) {
            for (com.caltalix.model.Message.Error e : javaErrors) {
                logger.error(String.format("服务层错误: %s - %s", e.getCode(), e.getStatement()));
            }
        }

        ErrorList errorList = MessagePackage.eINSTANCE.getMessageFactory().createErrorList();
        errorList.getError().addAll(javaErrors);

        if (javaErrors.size() != 0) {
            if (!content.equals("{}")) {
                resMsg = ServiceUtil.insertMsgError(content, errorList);
            } else {
                resMsg = ServiceUtil.insertMsgError(reqMsg, errorList);
                JSONObject jsonObject = JSONObject.fromObject(resMsg);
                if (jsonObject.containsKey("retCode")) {
                    jsonObject.replace("retCode", ResultConstants.STATE_FAIL);
                } else {
                    jsonObject.element("retCode", ResultConstants.STATE_FAIL);
                }
                resMsg = jsonObject.toString();
            }
        } else {
            resMsg = content;
        }

        logger.info(String.format("返回报文: %s", resMsg));

        return resMsg;
    }

    /**
     * 更新通道配置
     *
     * @param reqMsg  json格式的结构数据
     */
    public static String updateChannelConfigs(String reqMsg) {
        String resMsg = "";
        logger.info(String.format("请求报文: %s", reqMsg));
        String[] orgPeerUserGroup = Helper.chooseAvailableOrgPeerAndUser();

        String resultStr = "";
        try {
            for (int i = 0; i < reconnectCount; i++) {
                // Same retry pattern on the UpdateChannelConfig route, with null as the last
                // routeMethods argument instead of the empty string the chaincode calls pass.
                resultStr = Router.routeMethods("UpdateChannelConfig", orgPeerUserGroup[0], orgPeerUserGroup[1],
                    orgPeerUserGroup[2], "UpdateChannelConfig", reqMsg, null);

                logger.info(String.format("<<<<<区块链返回的消息>>>>>: %s", resultStr));
                boolean hasConnectExp = Helper.reconnectChannel(resultStr, orgPeerUserGroup[0], orgPeerUserGroup[2]);
                if (!hasConnectExp) {
                    break;
                }
            }
        } catch (Exception e) {
            logger.error(String.format("重连错误: %s", e.getMessage()));
        }

        // The error merge below matches query.
        Result result = JacksonUtil.readResultValue(resultStr);

        List<com.caltalix.model.Message.Error> javaErrors = result.getError();

        String content = result.getContent().toString();

        ErrorList ccErrorList = JacksonUtil.extractErrorList(content, "error");
        if (ccErrorList != null) {
            if (ccErrorList.getError() != null && ccErrorList.getError().size() != 0) {
                for (com.caltalix.model.Message.Error e : ccErrorList.getError()) {
                    JSONObject jsonObject = JSONObject.fromObject(content);
                    if (jsonObject.containsKey("retCode")) {
                        jsonObject.replace("retCode", ResultConstants.STATE_FAIL);
                    } else {
                        jsonObject.element("retCode", ResultConstants.STATE_FAIL);
                    }
                    content = jsonObject.toString();
                    logger.error(String.format("智能合约错误: %s - %s", e.getCode(), e.getStatement()));
                }
            }
        }

        if (javaErrors.size() != 0) {
            for (com.caltalix.model.Message.Error e : javaErrors) {
                logger.error(String.format("服务层错误: %s - %s", e.getCode(), e.getStatement()));
            }
        }

        ErrorList errorList = MessagePackage.eINSTANCE.getMessageFactory().createErrorList();
        errorList.getError().addAll(javaErrors);

        if (javaErrors.size() != 0) {
            if (!content.equals("{}")) {
                resMsg = ServiceUtil.insertMsgError(content, errorList);
            } else {
                resMsg = ServiceUtil.insertMsgError(reqMsg, errorList);
                JSONObject jsonObject = JSONObject.fromObject(resMsg);
                if (jsonObject.containsKey("retCode")) {
                    jsonObject.replace("retCode", ResultConstants.STATE_FAIL);
                } else {
                    jsonObject.element("retCode", ResultConstants.STATE_FAIL);
                }
                resMsg = jsonObject.toString();
            }
        } else {
            resMsg = content;
        }

        // An empty "{}" reply with no service errors is reported as the plain string "Updated",
        // which callers receive as non-JSON text.
        if ("{}".equals(resMsg)) {
            resMsg = "Updated";
        }

        logger.info(String.format("返回报文: %s", resMsg));

        return resMsg;
    }

    /**
     * 更新区块链网络信息至DB
     *
     * @param reqMsg  json格式的结构数据
     */
    public static String updateChainInfoInDB(String reqMsg) {
        String resMsg = "";
        logger.info(String.format("请求报文: %s", reqMsg));
        String[] orgPeerUserGroup = Helper.chooseAvailableOrgPeerAndUser();

        String resultStr = "";
        try {
            for (int i = 0; i < reconnectCount; i++) {
                // Same shape as updateChannelConfigs, on the UpdateChainInfoInDB route with a null
                // last argument.
                resultStr = Router.routeMethods("UpdateChainInfoInDB", orgPeerUserGroup[0], orgPeerUserGroup[1],
                    orgPeerUserGroup[2], "UpdateChainInfoInDB", reqMsg, null);

                logger.info(String.format("<<<<<区块链返回的消息>>>>>: %s", resultStr));
                boolean hasConnectExp = Helper.reconnectChannel(resultStr, orgPeerUserGroup[0], orgPeerUserGroup[2]);
                if (!hasConnectExp) {
                    break;
                }
            }
        } catch (Exception e) {
            logger.error(String.format("重连错误: %s", e.getMessage()));
        }

        Result result = JacksonUtil.readResultValue(resultStr);

        List<com.caltalix.model.Message.Error> javaErrors = result.getError();

        String content = result.getContent().toString();

        ErrorList ccErrorList = JacksonUtil.extractErrorList(content, "error");
        if (ccErrorList != null) {
            if (ccErrorList.getError() != null && ccErrorList.getError().size() != 0) {
                for (com.caltalix.model.Message.Error e : ccErrorList.getError()) {
                    JSONObject jsonObject = JSONObject.fromObject(content);
                    if (jsonObject.containsKey("retCode")) {
                        jsonObject.replace("retCode", ResultConstants.STATE_FAIL);
                    } else {
                        jsonObject.element("retCode", ResultConstants.STATE_FAIL);
                    }
                    content = jsonObject.toString();
                    logger.error(String.format("智能合约错误: %s - %s", e.getCode(), e.getStatement()));
                }
            }
        }

        if (javaErrors.size() != 0) {
            for (com.caltalix.model.Message.Error e : javaErrors) {
                logger.error(String.format("服务层错误: %s - %s", e.getCode(), e.getStatement()));
            }
        }

        ErrorList errorList = MessagePackage.eINSTANCE.getMessageFactory().createErrorList();
        errorList.getError().addAll(javaErrors);

        if (javaErrors.size() != 0) {
            if (!content.equals("{}")) {
                resMsg = ServiceUtil.insertMsgError(content, errorList);
            } else {
                resMsg = ServiceUtil.insertMsgError(reqMsg, errorList);
                JSONObject jsonObject = JSONObject.fromObject(resMsg);
                if (jsonObject.containsKey("retCode")) {
                    jsonObject.replace("retCode", ResultConstants.STATE_FAIL);
                } else {
                    jsonObject.element("retCode", ResultConstants.STATE_FAIL);
                }
                resMsg = jsonObject.toString();
            }
        } else {
            resMsg = content;
        }

        // As in updateChannelConfigs, an empty reply with no errors becomes the plain text
        // "Updated".
        if ("{}".equals(resMsg)) {
            resMsg = "Updated";
        }

        logger.info(String.format("返回报文: %s", resMsg));

        return resMsg;
    }

    /**
     * 轮询所有组织的所有peer节点执行同一查询请求，返回最后一次查询的结果
     */
    public static String roundQuery(String reqMsg) {
        String resMsg = "";
        logger.info(String.format("请求报文: %s", reqMsg));

        String resultStr = "";
        try {
            // Walks every configured org and every peer under it, sending the same request to
            // each. Each peer gets its own sequence of up to three sends.
            String[] orgNames = ConfigUtil.getConfig().getOrgNames();
            int totalOrgCount = orgNames.length;

            for (int j = 0; j < totalOrgCount; j++) {
                String orgName = orgNames[j];
                String[] peerNames = ConfigUtil.getConfig().getPeerNames().get(orgName);
                int totalPeerCount = peerNames.length;

                for (int k = 0; k < totalPeerCount; k++) {
                    String peerName = peerNames[k];
                    // The user comes from PropertiesUtil per org instead of from Helper, so every
                    // peer of one org is queried as the same user.
                    String userName = PropertiesUtil.getInstance().getUserNameByOrgName(orgName);
                    logger.info(String.format("选择的区块链 Org为: %s Peer为: %s. 用户为 : %s", orgName, peerName, userName));

                    for (int i = 0; i < reconnectCount; i++) {
                        resultStr = Router.routeMethods("QueryChaincode", orgName, peerName,
                            userName, "Query", reqMsg, "");

                        logger.info(String.format("<<<<<区块链网络返回的消息>>>>>: %s", resultStr));
                        // This is the only place where reconnectChannel receives the exact peer
                        // that was queried, along with its org.
                        boolean hasConnectExp = Helper.reconnectChannel(resultStr, orgName, peerName);
                        if (!hasConnectExp) {
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // One try block covers every loop, so an exception at any peer skips all remaining
            // peers and keeps the last completed reply.
            logger.error(String.format("重连错误: %s", e.getMessage()));
        }

        // Only the last peer's reply is parsed; earlier replies are logged and dropped. For
        // example, two orgs with two peers each make four queries, and the fourth reply decides
        // the result.
        Result result = JacksonUtil.readResultValue(resultStr);

        List<com.caltalix.model.Message.Error> javaErrors = result.getError();

        String content = result.getContent().toString();

        ErrorList ccErrorList = JacksonUtil.extractErrorList(content, "error");
        if (ccErrorList != null) {
            if (ccErrorList.getError() != null && ccErrorList.getError().size() != 0) {
                for (com.caltalix.model.Message.Error e : ccErrorList.getError()) {
                    JSONObject jsonObject = JSONObject.fromObject(content);
                    if (jsonObject.containsKey("retCode")) {
                        jsonObject.replace("retCode", ResultConstants.STATE_FAIL);
                    } else {
                        jsonObject.element("retCode", ResultConstants.STATE_FAIL);
                    }
                    content = jsonObject.toString();
                    logger.error(String.format("智能合约错误: %s - %s", e.getCode(), e.getStatement()));
                }
            }
        }

        if (javaErrors.size() != 0) {
            for (com.caltalix.model.Message.Error e : javaErrors) {
                logger.error(String.format("服务层错误: %s - %s", e.getCode(), e.getStatement()));
            }
        }

        ErrorList errorList = MessagePackage.eINSTANCE.getMessageFactory().createErrorList();
        errorList.getError().addAll(javaErrors);

        if (javaErrors.size() != 0) {
            if (!content.equals("{}")) {
                resMsg = ServiceUtil.insertMsgError(content, errorList);
            } else {
                resMsg = ServiceUtil.insertMsgError(reqMsg, errorList);
                JSONObject jsonObject = JSONObject.fromObject(resMsg);
                if (jsonObject.containsKey("retCode")) {
                    jsonObject.replace("retCode", ResultConstants.STATE_FAIL);
                } else {
                    jsonObject.element("retCode", ResultConstants.STATE_FAIL);
                }
                resMsg = jsonObject.toString();
            }
        } else {
            resMsg = content;
        }

        logger.info(String.format("返回报文: %s", resMsg));

        return resMsg;
    }

    /**
     * 查询区块链的网络信息
     *
     * @param reqMsg  json格式的结构数据
     */
    public static String queryChainInfo(String reqMsg) {
        String resMsg = "";
        logger.info(String.format("请求报文: %s", reqMsg));
        String[] orgPeerUserGroup = Helper.chooseAvailableOrgPeerAndUser();

        String resultStr = "";
        try {
            for (int i = 0; i < reconnectCount; i++) {
                // Same retry pattern on the QueryChainInfo route with a null last argument. The
                // error merge that follows matches query.
                resultStr = Router.routeMethods("QueryChainInfo", orgPeerUserGroup[0], orgPeerUserGroup[1],
                    orgPeerUserGroup[2], "QueryChainInfo", reqMsg, null);

                logger.info(String.format("<<<<<区块链返回的消息>>>>>: %s", resultStr));
                boolean hasConnectExp = Helper.reconnectChannel(resultStr, orgPeerUserGroup[0], orgPeerUserGroup[2]);
                if (!hasConnectExp) {
                    break;
                }
            }
        } catch (Exception e) {
            logger.error(String.format("重连错误: %s", e.getMessage()));
        }

        Result result = JacksonUtil.readResultValue(resultStr);

        List<com.caltalix.model.Message.Error> javaErrors = result.getError();

        String content = result.getContent().toString();

        ErrorList ccErrorList = JacksonUtil.extractErrorList(content, "error");
        if (ccErrorList != null) {
            if (ccErrorList.getError() != null && ccErrorList.getError().size() != 0) {
                for (com.caltalix.model.Message.Error e : ccErrorList.getError()) {
                    JSONObject jsonObject = JSONObject.fromObject(content);
                    if (jsonObject.containsKey("retCode")) {
                        jsonObject.replace("retCode", ResultConstants.STATE_FAIL);
                    } else {
                        jsonObject.element("retCode", ResultConstants.STATE_FAIL);
                    }
                    content = jsonObject.toString();
                    logger.error(String.format("智能合约错误: %s - %s", e.getCode(), e.getStatement()));
                }
            }
        }

        if (javaErrors.size() != 0) {
            for (com.caltalix.model.Message.Error e : javaErrors) {
                logger.error(String.format("服务层错误: %s - %s", e.getCode(), e.getStatement()));
            }
        }

        ErrorList errorList = MessagePackage.eINSTANCE.getMessageFactory().createErrorList();
        errorList.getError().addAll(javaErrors);

        if (javaErrors.size() != 0) {
            if (!content.equals("{}")) {
                resMsg = ServiceUtil.insertMsgError(content, errorList);
            } else {
                resMsg = ServiceUtil.insertMsgError(reqMsg, errorList);
                JSONObject jsonObject = JSONObject.fromObject(resMsg);
                if (jsonObject.containsKey("retCode")) {
                    jsonObject.replace("retCode", ResultConstants.STATE_FAIL);
                } else {
                    jsonObject.element("retCode", ResultConstants.STATE_FAIL);
                }
                resMsg = jsonObject.toString();
            }
        } else {
            resMsg = content;
        }

        logger.info(String.format("返回报文: %s", resMsg));

        return resMsg;
    }

    /**
     * 查询交易是否存在于区块链上
     *
     * @param reqMsg  json格式的结构数据，包含txId
     * @return 交易存在时为true
     */
    public static Boolean queryTxStatus(String reqMsg) {
        String resMsg = "";
        logger.info(String.format("请求报文: %s", reqMsg));

        // Only the txId field of the request is used; nothing else from reqMsg is sent to the
        // network.
        String txId = JacksonUtil.extractJsonValue(reqMsg, "txId");

        // Stays false unless the checks at the end find a "true" result.
        Boolean exist = false;
        String[] orgPeerUserGroup = Helper.chooseAvailableOrgPeerAndUser();

        String resultStr = "";
        try {
            for (int i = 0; i < reconnectCount; i++) {
                // Asks the QueryChannel route for TransactionInfo keyed by txId, with the query
                // JSON built inline around the extracted value.
                resultStr = Router.routeMethods("QueryChannel", orgPeerUserGroup[0], orgPeerUserGroup[1],
                    orgPeerUserGroup[2], "QueryChannel",
                    "{\"queryType\":\"TransactionInfo\", \"argType\":\"TransactionInfo\", \"arg\":\"" + txId + "\"}",
                    null);

                logger.info(String.format("<<<<<区块链返回的消息>>>>>: %s", resultStr));
                boolean hasConnectExp = Helper.reconnectChannel(resultStr, orgPeerUserGroup[0], orgPeerUserGroup[2]);
                if (!hasConnectExp) {
                    break;
                }
            }
        } catch (Exception e) {
            logger.error(String.format("重连错误: %s", e.getMessage()));
        }

        // The reply is merged exactly as in query, and the merged JSON is then read for retCode
        // and result.
        Result result = JacksonUtil.readResultValue(resultStr);

        List<com.caltalix.model.Message.Error> javaErrors = result.getError();

        String content = result.getContent().toString();

        ErrorList ccErrorList = JacksonUtil.extractErrorList(content, "error");
        if (ccErrorList != null) {
            if (ccErrorList.getError() != null && ccErrorList.getError().size() != 0) {
                for (com.caltalix.model.Message.Error e : ccErrorList.getError()) {
                    JSONObject jsonObject = JSONObject.fromObject(content);
                    if (jsonObject.containsKey("retCode")) {
                        jsonObject.replace("retCode", ResultConstants.STATE_FAIL);
                    } else {
                        jsonObject.element("retCode", ResultConstants.STATE_FAIL);
                    }
                    content = jsonObject.toString();
                    logger.error(String.format("智能合约错误: %s - %s", e.getCode(), e.getStatement()));
                }
            }
        }

        if (javaErrors.size() != 0) {
            for (com.caltalix.model.Message.Error e : javaErrors) {
                logger.error(String.format("服务层错误: %s - %s", e.getCode(), e.getStatement()));
            }
        }

        ErrorList errorList = MessagePackage.eINSTANCE.getMessageFactory().createErrorList();
        errorList.getError().addAll(javaErrors);

        if (javaErrors.size() != 0) {
            if (!content.equals("{}")) {
                resMsg = ServiceUtil.insertMsgError(content, errorList);
            } else {
                resMsg = ServiceUtil.insertMsgError(reqMsg, errorList);
                JSONObject jsonObject = JSONObject.fromObject(resMsg);
                if (jsonObject.containsKey("retCode")) {
                    jsonObject.replace("retCode", ResultConstants.STATE_FAIL);
                } else {
                    jsonObject.element("retCode", ResultConstants.STATE_FAIL);
                }
                resMsg = jsonObject.toString();
            }
        } else {
            resMsg = content;
        }

        // When retCode equals STATE_FAIL, exist stays false. Otherwise exist is true only when the
        // reply's "result" value is exactly the string "true".
        if (!ResultConstants.STATE_FAIL.equals(JacksonUtil.extractJsonValue(resMsg, "retCode"))) {
            content = result.getContent().toString();
            exist = "true".equals(JacksonUtil.extractJsonValue(resMsg, "result"));
        }

        // The Boolean is logged and returned, and the merged JSON is discarded.
        logger.info(String.format("返回报文: %s", exist));

        return exist;
    }

    /**
     * Synchronized on the class, so concurrent callers rebuild the channel one at a time.
     */
    public synchronized static void restoreChannel() {
        // Starts as three nulls. If choosing a node throws, the restore call below can still index
        // the array, and it then receives a null org and a null user.
        String[] orgPeerUserGroup = new String[3];
        try {
            logger.info(String.format("选择可用的节点"));
            orgPeerUserGroup = Helper.chooseAvailableOrgPeerAndUser();
        } catch (Exception e) {
            logger.error(String.format("选择可用区块链节点时异常 : %s", e.getMessage()));
        }

        try {
            // The config check runs first; if it throws, no restore is tried and only the failure
            // is logged.
            Helper.checkConfig();
            // Restores the first configured channel name, using Helper's client, the org object
            // for index 0 and the user name at index 2.
            Helper.restoreChannel(ConfigUtil.getConfig().getChannelNames()[0], Helper.getClient(),
                Helper.getOrg(orgPeerUserGroup[0]), orgPeerUserGroup[2]);
        } catch (Exception e) {
            logger.error(String.format("获取通道连接失败 : %s", e.getMessage()));
        }
    }
}
