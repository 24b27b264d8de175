/*
 * Dispatches a named operation to a blockchain network helper class and returns the outcome as a
 * JSON string. Network settings such as org, user, peer, channel, chaincode and policy names are
 * read once from ConfigUtil into static fields that both routeMethods overloads share. The
 * one-argument overload runs the setup steps that fan out over every configured org or peer. The
 * seven-argument overload handles single-target calls whose org, peer and user come from the
 * caller. Each branch either sets response to a ready-made message from Util.getErrorMessage and
 * skips serialization, or builds a fresh Result whose state depends on the errors it collected,
 * which JacksonUtil then turns into JSON.
 */
package com.caltalix.sdk.app;

import com.caltalix.model.Message.Error;
import com.caltalix.model.Message.MessageFactory;
import com.caltalix.sdk.entity.ChainInfoParameters;
import com.caltalix.sdk.entity.Result;
import com.caltalix.sdk.entity.ResultConstants;
import com.caltalix.sdk.entity.SampleArgs;
import com.caltalix.sdk.util.ConfigUtil;
import com.caltalix.sdk.util.JacksonUtil;
import com.caltalix.sdk.util.PropertiesUtil;
import com.caltalix.sdk.util.Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Holds no instance state; both entry points are static, so callers use Router.routeMethods
 * directly.
 */
public class Router {
    private static Logger logger = Logger.getLogger(Router.class);

    /**
     * Configuration is fetched once when the class is loaded, and the fields below take their
     * values from it at that moment; none of them is reassigned anywhere in this class.
     */
    private static final ConfigUtil Config = ConfigUtil.getConfig();
    /**
     * OrgNames and UserNames are paired by index, so UserNames[i] is the user used for
     * OrgNames[i]; the fan-out loops need UserNames to have at least as many entries as OrgNames.
     */
    private static String[] OrgNames = Config.getOrgNames();
    private static String[] UserNames = Config.getUserNames();
    /**
     * Maps an org name to its peer names; the loops look it up with each entry of OrgNames, so
     * every org in OrgNames is expected to be a key here.
     */
    private static Map<String, String[]> PeerNames = Config.getPeerNames();
    /**
     * Only ChannelNames[0] is read by either method; other channel entries are never used.
     */
    private static String[] ChannelNames = Config.getChannelNames();
    /**
     * Maps a channel name to strings of the form name#path#version; only the first string stored
     * for ChannelNames[0] is read.
     */
    private static Map<String, String[]> ChaincodeInfos = Config.getChaincodeInfos();
    /**
     * Only the first policy file is used, and only by the instantiate and upgrade cases.
     */
    private static String[] PolicyFileNames = Config.getPolicyFileNames();

    /**
     * Runs one of the batch setup operations EnrollUser, CreateChannel, JoinChannel or
     * InstallChaincode using only configured names. It returns either a plain error message for
     * missing configuration or an unknown methodName, or the JSON of a summary Result that is in
     * the fail state if any target failed. methodName must not be null, because it is upper-cased
     * for logging before any check.
     */
    public static String routeMethods(String methodName) {
        String response = null;
        Result result = new Result();
        // Collects every Error from all targets; it is attached to the final Result in both the
        // success and the fail branch, and is empty on full success.
        List<Error> errors = new ArrayList<Error>();
        // This single Error is the one filled in when a call throws in EnrollUser and
        // CreateChannel; the per-peer loops create a new Error for each exception instead.
        Error error = MessageFactory.eINSTANCE.createError();
        // Upper-casing is only for the banner log line; the switch below matches methodName
        // case-sensitively.
        logger.info("<<<<<<<<<<<<<<<<< " + methodName.toUpperCase() + " >>>>>>>>>>>>>>>>>");

        switch (methodName) {
        case "EnrollUser":
            // A missing or empty list ends the case with a plain error message; response stays
            // non-null, so the JSON step at the end is skipped.
            if (OrgNames == null || OrgNames.length <= 0) {
                response = Util.getErrorMessage("'OrgNames'");
                break;
            }
            if (UserNames == null || UserNames.length <= 0) {
                response = Util.getErrorMessage("'UserNames'");
                break;
            }

            logger.debug("orgNames  : " + StringUtils.join(OrgNames, ";"));
            logger.debug("userNames  : " + StringUtils.join(UserNames, ";"));

            // These HashSets record outcomes by org name, so a name listed twice is counted once
            // in the summary log and the joined order is not fixed.
            Set<String> orgSuccessfulSet = new HashSet<String>();
            Set<String> orgFailedSet = new HashSet<String>();
            // Example: OrgNames {Org1, Org2} with UserNames {Admin1, Admin2} enrolls Admin1 in
            // Org1, then Admin2 in Org2.
            for (int orgIndex = 0; orgIndex < OrgNames.length; orgIndex++) {
                try {
                    result = EnrollUser.enrollUser(OrgNames[orgIndex], UserNames[orgIndex]);
                } catch (Exception e) {
                    // A thrown exception marks the org as failed and turns its message into one
                    // Error; the break below then leaves the whole org loop, so later orgs are not
                    // attempted and appear in neither set.
                    orgFailedSet.add(OrgNames[orgIndex]);
                    logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.OtherExceptionMsg,
                            new String[] { methodName, e.getMessage() }));
                    error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.OtherExceptionId));
                    error.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.OtherExceptionMsg,
                            new String[] { methodName, e.getMessage() }));
                    errors.add(error);
                    break;
                }
                // A returned non-success result is not fatal: its errors are merged in and the
                // loop goes on with the next org.
                if (!result.getResult().equals(ResultConstants.STATE_SUCCESS)) {
                    orgFailedSet.add(OrgNames[orgIndex]);
                    for (Error e : result.getError()) {
                        errors.add(e);
                    }
                    continue;
                }
                orgSuccessfulSet.add(OrgNames[orgIndex]);
            }

            // The helper's Result is discarded and a new summary Result is built; its state is
            // fail whenever at least one org failed, even if others succeeded.
            result = new Result();
            // On failure the content is an empty string, while on full success it is null; the
            // errors list is attached in both branches.
            if (orgFailedSet.size() != 0) {
                logger.info(String
                        .format("注册用户成功 - 包括 %s 机构: %s; 注册用户失败 - 包括 %s 机构: %s",
                                orgSuccessfulSet.size(),
                                StringUtils.join(orgSuccessfulSet.toArray(), ";"),
                                orgFailedSet.size(),
                                StringUtils.join(orgFailedSet.toArray(), ";")));
                result.setResult(ResultConstants.STATE_FAIL);
                result.setContent("");
                result.setError(errors);
            } else {
                logger.info(String.format("注册用户成功 - 包括 %s 机构: %s", orgSuccessfulSet.size(),
                        StringUtils.join(orgSuccessfulSet.toArray(), ";")));
                result.setResult(ResultConstants.STATE_SUCCESS);
                result.setContent(null);
                result.setError(errors);
            }
            break;
        // Channel creation uses only index 0 of the org, user and channel arrays; all other
        // entries are ignored.
        case "CreateChannel":
            if (OrgNames[0] == null || OrgNames[0].equals("")) {
                response = Util.getErrorMessage("'orgName'");
                break;
            }
            if (UserNames[0] == null || UserNames[0].equals("")) {
                response = Util.getErrorMessage("'userName'");
                break;
            }
            if (ChannelNames[0] == null || ChannelNames[0].equals("")) {
                response = Util.getErrorMessage("'channelName'");
                break;
            }

            logger.debug("orgName  : " + OrgNames[0]);
            logger.debug("userName  : " + UserNames[0]);
            logger.debug("channelName  : " + ChannelNames[0]);

            // An exception is turned into an Error rather than propagated, so once the checks pass
            // the caller always gets a JSON result.
            try {
                result = CreateChannel.createChannel(OrgNames[0], UserNames[0], ChannelNames[0]);
            } catch (Exception e) {
                logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.OtherExceptionMsg,
                        new String[] { methodName, e.getMessage() }));
                error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.OtherExceptionId));
                error.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.OtherExceptionMsg,
                        new String[] { methodName, e.getMessage() }));
                errors.add(error);
            }

            // A returned failure's errors are merged only when the result is non-null, not
            // successful and carries an error list.
            if (result != null && !result.getResult().equals(ResultConstants.STATE_SUCCESS) && result.getError() != null) {
                for (Error e : result.getError()) {
                    errors.add(e);
                }
            }

            // The outcome is decided only by whether errors is empty, so a thrown exception or a
            // returned failure with errors both give the fail state.
            result = new Result();
            if (errors.size() == 0) {
                logger.info(String.format("创建通道 成功"));
                result.setResult(ResultConstants.STATE_SUCCESS);
            } else {
                logger.info(String.format("创建通道 失败"));
                result.setResult(ResultConstants.STATE_FAIL);
            }
            // Content is an empty string in both outcomes.
            result.setContent("");
            result.setError(errors);

            break;
        // Joins every peer of every configured org to ChannelNames[0], using the user paired with
        // each org.
        case "JoinChannel":
            if (OrgNames == null || OrgNames.length <= 0) {
                response = Util.getErrorMessage("'OrgNames'");
                break;
            }
            if (UserNames == null || UserNames.length <= 0) {
                response = Util.getErrorMessage("'UserNames'");
                break;
            }
            // Only the first channel name has to be non-empty; other channel entries are not
            // checked or used.
            if (ChannelNames[0] == null || ChannelNames[0].equals("")) {
                response = Util.getErrorMessage("'channelName'");
                break;
            }

            logger.debug("orgNames  : " + StringUtils.join(OrgNames, ";"));
            logger.debug("userNames  : " + StringUtils.join(UserNames, ";"));
            logger.debug("channelName  : " + ChannelNames[0]);

            if (PeerNames == null || PeerNames.size() <= 0) {
                response = Util.getErrorMessage("'PeerNames'");
                break;
            }
            // Every map entry is checked, not only the orgs listed in OrgNames. An empty peer
            // array sets response, but the loop keeps going so all entries are logged, and the
            // check after the loop then ends the case.
            for (Map.Entry<String, String[]> entry : PeerNames.entrySet()) {
                String strkey = entry.getKey();
                String[] strval = entry.getValue();
                if (strval.length <= 0) {
                    response = Util.getErrorMessage("'PeerNames'");
                }
                logger.debug("peerName  : " + strkey + " - "
                        + StringUtils.join(strval, ";"));
            }
            if (response != null) {
                break;
            }

            // These sets are keyed by peer name alone, so the same peer name under two orgs is
            // counted once.
            Set<String> peerSuccessfulSet = new HashSet<String>();
            Set<String> peerFailedSet = new HashSet<String>();
            // Example: Org1 with peers {peerA, peerB} and Org2 with {peerC} makes three
            // joinChannel calls, using Org1's user for the first two and Org2's user for the last.
            for (int orgIndex = 0; orgIndex < OrgNames.length; orgIndex++) {
                for (int peerIndex = 0; peerIndex < PeerNames.get(OrgNames[orgIndex]).length; peerIndex++) {
                    try {
                        result = JoinChannel.joinChannel(OrgNames[orgIndex], UserNames[orgIndex], ChannelNames[0],
                                PeerNames.get(OrgNames[orgIndex])[peerIndex]);
                    } catch (Exception e) {
                        // On an exception the peer is marked failed and a fresh Error is created
                        // so entries already in errors are not overwritten. The break leaves only
                        // the peer loop, so the remaining peers of this org are skipped and the
                        // next org starts.
                        peerFailedSet.add(PeerNames.get(OrgNames[orgIndex])[peerIndex]);
                        error = MessageFactory.eINSTANCE.createError();
                        logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.OtherExceptionMsg,
                                new String[] { methodName, e.getMessage() }));
                        error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.OtherExceptionId));
                        error.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.OtherExceptionMsg,
                                new String[] { methodName, e.getMessage() }));
                        errors.add(error);
                        break;
                    }
                    // A non-success result marks the peer failed, keeps its errors and moves on to
                    // the next peer of the same org.
                    if (!result.getResult().equals(ResultConstants.STATE_SUCCESS)) {
                        peerFailedSet.add(PeerNames.get(OrgNames[orgIndex])[peerIndex]);
                        for (Error e : result.getError()) {
                            errors.add(e);
                        }
                        continue;
                    }
                    peerSuccessfulSet.add(PeerNames.get(OrgNames[orgIndex])[peerIndex]);
                }
            }

            // The summary fails if at least one peer failed; content is an empty string in both
            // branches and errors is always attached.
            result = new Result();
            if (peerFailedSet.size() != 0) {
                logger.info(String
                        .format("加入通道成功 - 共 %s 节点: %s; 加入通道失败 - 共 %s 节点: %s",
                                peerSuccessfulSet.size(),
                                StringUtils.join(peerSuccessfulSet.toArray(), ";"),
                                peerFailedSet.size(),
                                StringUtils.join(peerFailedSet.toArray(), ";")));
                result.setResult(ResultConstants.STATE_FAIL);
                result.setContent("");
                result.setError(errors);
            } else {
                logger.info(String.format("加入通道成功 - 共 %s 节点: %s", peerSuccessfulSet.size(),
                        StringUtils.join(peerSuccessfulSet.toArray(), ";")));
                result.setResult(ResultConstants.STATE_SUCCESS);
                result.setContent("");
                result.setError(errors);
            }

            break;
        // Installs the channel's chaincode on every peer of every configured org; the
        // configuration checks mirror those of JoinChannel.
        case "InstallChaincode":
            if (OrgNames == null || OrgNames.length <= 0) {
                response = Util.getErrorMessage("'OrgNames'");
                break;
            }
            if (UserNames == null || UserNames.length <= 0) {
                response = Util.getErrorMessage("'UserNames'");
                break;
            }
            if (ChannelNames[0] == null || ChannelNames[0].equals("")) {
                response = Util.getErrorMessage("'channelName'");
                break;
            }

            logger.debug("orgNames  : " + StringUtils.join(OrgNames, ";"));
            logger.debug("userNames  : " + StringUtils.join(UserNames, ";"));
            logger.debug("channelName  : " + ChannelNames[0]);

            if (PeerNames == null || PeerNames.size() <= 0) {
                response = Util.getErrorMessage("'PeerNames'");
                break;
            }
            // Same peer-list check as in JoinChannel: every entry is validated and logged before
            // any install starts.
            for (Map.Entry<String, String[]> entry : PeerNames.entrySet()) {
                String strkey = entry.getKey();
                String[] strval = entry.getValue();
                if (strval.length <= 0) {
                    response = Util.getErrorMessage("'PeerNames'");
                }
                logger.debug("peerName  : " + strkey + " - "
                        + StringUtils.join(strval, ";"));
            }
            if (response != null) {
                break;
            }

            // chaincodeName#chaincodePath#chaincodeVersion
            String[] chaincodeInfo = ChaincodeInfos.get(ChannelNames[0])[0].split("#");
            // The lookup needs ChaincodeInfos to hold an entry for ChannelNames[0] with at least
            // one string.
            logger.debug("chaincodeInfo  : " + chaincodeInfo);
            // The field count is what decides: for example, 'mycc#path/to/cc#1.0' splits into
            // three fields and passes, while a string with no '#' gives one field and ends the
            // case with an error message.
            if (chaincodeInfo == null || chaincodeInfo.length != 3) {
                response = Util.getErrorMessage("'chaincodeName#chaincodePath#chaincodeVersion'");
                break;
            }

            Set<String> chaincodeSuccessfulSet = new HashSet<String>();
            Set<String> chaincodeFailedSet = new HashSet<String>();
            for (int orgIndex = 0; orgIndex < OrgNames.length; orgIndex++) {
                // Each peer of each org gets the same chaincode name, path and version.
                for (int peerIndex = 0; peerIndex < PeerNames.get(OrgNames[orgIndex]).length; peerIndex++) {
                    try {
                        // Fields 0, 1 and 2 of chaincodeInfo are passed as the chaincode name,
                        // path and version, in that order.
                        result = InstallChaincode.installChaincode(OrgNames[orgIndex], UserNames[orgIndex],
                                ChannelNames[0], PeerNames.get(OrgNames[orgIndex])[peerIndex], chaincodeInfo[0],
                                chaincodeInfo[1], chaincodeInfo[2]);
                    } catch (Exception e) {
                        // As in JoinChannel, an exception skips the remaining peers of the current
                        // org but continues with the next org.
                        chaincodeFailedSet.add(PeerNames.get(OrgNames[orgIndex])[peerIndex]);
                        error = MessageFactory.eINSTANCE.createError();
                        logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.OtherExceptionMsg,
                                new String[] { methodName, e.getMessage() }));
                        error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.OtherExceptionId));
                        error.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.OtherExceptionMsg,
                                new String[] { methodName, e.getMessage() }));
                        errors.add(error);
                        break;
                    }
                    if (!result.getResult().equals(ResultConstants.STATE_SUCCESS)) {
                        chaincodeFailedSet.add(PeerNames.get(OrgNames[orgIndex])[peerIndex]);
                        for (Error e : result.getError()) {
                            errors.add(e);
                        }
                        continue;
                    }
                    chaincodeSuccessfulSet.add(PeerNames.get(OrgNames[orgIndex])[peerIndex]);
                }
            }

            // The summary fails if any peer failed to install; the set sizes and joined peer names
            // go to the log only, not into the Result.
            result = new Result();
            if (chaincodeFailedSet.size() != 0) {
                logger.info(String
                        .format("安装合约成功 - 共 %s 节点: %s; 安装合约失败 - 共 %s 节点: %s",
                                chaincodeSuccessfulSet.size(),
                                StringUtils.join(chaincodeSuccessfulSet.toArray(), ";"),
                                chaincodeFailedSet.size(),
                                StringUtils.join(chaincodeFailedSet.toArray(), ";")));
                result.setResult(ResultConstants.STATE_FAIL);
                result.setContent("");
                result.setError(errors);
            } else {
                logger.info(String.format("安装合约成功 - 共 %s 节点: %s", chaincodeSuccessfulSet.size(),
                        StringUtils.join(chaincodeSuccessfulSet.toArray(), ";")));
                result.setResult(ResultConstants.STATE_SUCCESS);
                result.setContent("");
                result.setError(errors);
            }

            break;
        // Any other methodName, including the single-target operations handled by the other
        // overload, ends with a plain error message.
        default:
            response = Util.getErrorMessage("'methodName'");
            break;
        }

        // response is non-null only when a check or the default case has already produced an error
        // message; otherwise the summary Result is serialized.
        if (response == null) {
            response = JacksonUtil.toJSon(result);
        }

        return response;
    }

    /**
     * Runs one single-target operation on the peer, org and user given by the caller, with the
     * channel, chaincode name and policy file taken from configuration. It returns a plain error
     * message when an input is missing. Otherwise it returns the JSON of a Result whose state,
     * content and, for InvokeChaincode only, message come from the helper that was called.
     * methodName must be non-null, because it is compared before any check.
     */
    public static String routeMethods(String methodName, String orgName, String peerName, String userName,
            String functionName, String argumentJson, String chaincodePath) {
        String response = null;
        Result result = new Result();
        List<Error> errors = new ArrayList<Error>();
        Error error = MessageFactory.eINSTANCE.createError();
        // Content defaults to an empty JSON object and is replaced by the helper's content only
        // when that content is non-null.
        String content = "{}";
        // Only InvokeChaincode copies a message into the returned Result; the other cases never
        // set it.
        String message = "";
        // The channel is always the first configured one; callers cannot choose it.
        String channelName = ChannelNames[0];
        // The chaincode name is the first '#'-separated field of the channel's first chaincode
        // entry; for 'mycc#path/to/cc#1.0' it is 'mycc'. This runs before any validation, so
        // ChaincodeInfos must hold an entry for the channel even for calls that do not use a
        // chaincode.
        String chaincodeName = ChaincodeInfos.get(channelName)[0].split("#")[0];
        // Read for every method, but checked and used only in the instantiate and upgrade cases.
        String policyFileName = PolicyFileNames[0];

        // For instantiate and upgrade, a configured init parameter other than an empty JSON object
        // replaces whatever argumentJson the caller sent.
        if ((methodName.equals("InstantiateChaincode") || methodName
                .equals("UpgradeChaincode")) && !Config.getInitParameter().equals("{}")) {
            argumentJson = Config.getInitParameter();
        }
        // args wraps the whole JSON string as one argument instead of splitting it; a null or
        // empty argumentJson gives an empty array.
        String[] args;
        if (argumentJson == null || argumentJson.equals("")) {
            args = new String[0];
        } else {
            args = new String[] { argumentJson };
        }

        logger.info("<<<<<<<<<<<<<<<<< " + methodName.toUpperCase() + " >>>>>>>>>>>>>>>>>");
        logger.debug("orgName  : " + orgName);
        logger.debug("userName  : " + userName);
        logger.debug("channelName  : " + channelName);
        logger.debug("peerName  : " + peerName);
        logger.debug("chaincodeName  : " + chaincodeName);
        logger.debug("functionName  : " + functionName);
        logger.debug("argumentJson  : " + argumentJson);

        // These checks return at once with a plain message, before the switch. peerName and
        // functionName are required even for cases that do not pass them on, such as QueryChannel
        // or UpdateChainInfoInDB.
        if (orgName == null || orgName.equals("")) {
            response = Util.getErrorMessage("'orgName'");
            return response;
        }
        if (userName == null || userName.equals("")) {
            response = Util.getErrorMessage("'userName'");
            return response;
        }
        if (channelName == null || channelName.equals("")) {
            response = Util.getErrorMessage("'channelName'");
            return response;
        }
        if (peerName == null || peerName.equals("")) {
            response = Util.getErrorMessage("'peerName'");
            return response;
        }
        if (chaincodeName == null || chaincodeName.equals("")) {
            response = Util.getErrorMessage("'chaincodeName'");
            return response;
        }
        if (functionName == null || functionName.equals("")) {
            response = Util.getErrorMessage("'functionName'");
            return response;
        }
        // Only UpgradeChaincode and UpdateChainInfoInDB may run with no argument. Every other case
        // needs a non-empty argumentJson, and this check is what keeps the args[0] reads below in
        // range.
        if ((!methodName.equals("UpgradeChaincode") && !methodName
                .equals("UpdateChainInfoInDB")) && args.length == 0) {
            response = Util.getErrorMessage("'argumentJson'");
            return response;
        }

        switch (methodName) {
        case "QueryChannel":
            // The argument JSON is bound to SampleArgs, and only its queryType, argType and arg
            // fields are used here; each must be non-empty.
            SampleArgs sa = JacksonUtil.readValue(args[0], SampleArgs.class);
            String queryType = sa.getQueryType();
            String argType = sa.getArgType();
            String arg = sa.getArg();

            logger.debug("queryType  : " + queryType);
            logger.debug("argType  : " + argType);
            logger.debug("arg  : " + arg);

            if (queryType == null || queryType.equals("")) {
                response = Util.getErrorMessage("'queryType'");
                break;
            }
            if (argType == null || argType.equals("")) {
                response = Util.getErrorMessage("'argType'");
                break;
            }
            if (arg == null || arg.equals("")) {
                response = Util.getErrorMessage("'arg'");
                break;
            }

            // Each case from here on follows the same shape: call the helper, turn a thrown
            // exception into one Error, merge a returned failure's errors, keep its content, then
            // build a new Result that succeeds only when errors is empty.
            try {
                result = QueryChannel.queryChannel(orgName, userName, channelName, peerName, queryType, argType, arg);
            } catch (Exception e) {
                logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.OtherExceptionMsg,
                        new String[] { methodName, e.getMessage() }));
                error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.OtherExceptionId));
                error.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.OtherExceptionMsg,
                        new String[] { methodName, e.getMessage() }));
                errors.add(error);
            }

            if (result != null && !result.getResult().equals(ResultConstants.STATE_SUCCESS) && result.getError() != null) {
                for (Error e : result.getError()) {
                    errors.add(e);
                }
            }

            // Content is copied out before result is replaced, because the new summary Result
            // would otherwise lose it.
            if (result != null && result.getContent() != null) {
                content = result.getContent().toString();
            }

            result = new Result();
            if (errors.size() == 0) {
                logger.info(String.format("查询通道信息 成功"));
                result.setResult(ResultConstants.STATE_SUCCESS);
            } else {
                logger.info(String.format("查询通道信息 失败"));
                result.setResult(ResultConstants.STATE_FAIL);
            }
            result.setContent(content);
            result.setError(errors);

            break;
        case "QueryChainInfo":
            // The whole argument JSON is bound to ChainInfoParameters and passed with the
            // configured channel; org, user and peer are validated above but not passed on.
            ChainInfoParameters chainInfoParameters = JacksonUtil.readValue(args[0], ChainInfoParameters.class);
            try {
                result = ChainServices.queryChainInfo(channelName, chainInfoParameters);
            } catch (Exception e) {
                logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.OtherExceptionMsg,
                        new String[] { methodName, e.getMessage() }));
                error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.OtherExceptionId));
                error.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.OtherExceptionMsg,
                        new String[] { methodName, e.getMessage() }));
                errors.add(error);
            }

            if (result != null && !result.getResult().equals(ResultConstants.STATE_SUCCESS) && result.getError() != null) {
                for (Error e : result.getError()) {
                    errors.add(e);
                }
            }

            if (result != null && result.getContent() != null) {
                content = result.getContent().toString();
            }

            result = new Result();
            if (errors.size() == 0) {
                logger.info(String.format("查询链信息 成功"));
                result.setResult(ResultConstants.STATE_SUCCESS);
            } else {
                logger.info(String.format("查询链信息 失败"));
                result.setResult(ResultConstants.STATE_FAIL);
            }
            result.setContent(content);
            result.setError(errors);

            break;
        // Records block data for the configured channel using the caller's org and user; this case
        // needs no argumentJson.
        case "UpdateChainInfoInDB":
            try {
                result = ChainServices.recordBlockData(orgName, userName, channelName);
            } catch (Exception e) {
                logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.OtherExceptionMsg,
                        new String[] { methodName, e.getMessage() }));
                error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.OtherExceptionId));
                error.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.OtherExceptionMsg,
                        new String[] { methodName, e.getMessage() }));
                errors.add(error);
            }

            if (result != null && !result.getResult().equals(ResultConstants.STATE_SUCCESS) && result.getError() != null) {
                for (Error e : result.getError()) {
                    errors.add(e);
                }
            }

            if (result != null && result.getContent() != null) {
                content = result.getContent().toString();
            }

            result = new Result();
            if (errors.size() == 0) {
                logger.info(String.format("更新数据库中区块链数据 成功"));
                result.setResult(ResultConstants.STATE_SUCCESS);
            } else {
                logger.info(String.format("更新数据库中区块链数据 失败"));
                result.setResult(ResultConstants.STATE_FAIL);
            }
            result.setContent(content);
            result.setError(errors);

            break;
        // Reads the orderer domain and the original and updated config from the argument JSON.
        // Only the two configs are required, so ordererDomainName is passed on even when it is
        // null or empty.
        case "UpdateChannelConfig":
            SampleArgs saUCC = JacksonUtil.readValue(args[0], SampleArgs.class);
            String ordererDomainName = saUCC.getOrdererDomainName();
            String originalConfig = saUCC.getOriginalConfig();
            String updatedConfig = saUCC.getUpdatedConfig();

            logger.info("ordererDomainName  : " + ordererDomainName);
            logger.info("originalConfig  : " + originalConfig);
            logger.info("updatedConfig  : " + updatedConfig);

            if (originalConfig == null || originalConfig.equals("")) {
                response = Util.getErrorMessage("'originalConfig'");
                break;
            }
            if (updatedConfig == null || updatedConfig.equals("")) {
                response = Util.getErrorMessage("'updatedConfig'");
                break;
            }

            try {
                result = UpdateChannelConfig.updateChannelConfig(orgName, userName, channelName, ordererDomainName,
                        originalConfig, updatedConfig);
            } catch (Exception e) {
                logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.OtherExceptionMsg,
                        new String[] { methodName, e.getMessage() }));
                error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.OtherExceptionId));
                error.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.OtherExceptionMsg,
                        new String[] { methodName, e.getMessage() }));
                errors.add(error);
            }

            if (result != null && !result.getResult().equals(ResultConstants.STATE_SUCCESS) && result.getError() != null) {
                for (Error e : result.getError()) {
                    errors.add(e);
                }
            }

            if (result != null && result.getContent() != null) {
                content = result.getContent().toString();
            }

            result = new Result();
            if (errors.size() == 0) {
                logger.info(String.format("更新通道配置 成功"));
                result.setResult(ResultConstants.STATE_SUCCESS);
            } else {
                logger.info(String.format("更新通道配置 失败"));
                result.setResult(ResultConstants.STATE_FAIL);
            }
            result.setContent(content);
            result.setError(errors);

            break;
        // Instantiation passes args, which may hold the configured init parameter instead of the
        // caller's JSON, together with the first configured policy file.
        case "InstantiateChaincode":
            logger.debug("policyFileName  : " + policyFileName);
            if (policyFileName == null || policyFileName.equals("")) {
                response = Util.getErrorMessage("'policyFileName'");
                break;
            }
            try {
                result = InstantiateChaincode.instantiateChaincode(orgName, userName, channelName, peerName,
                        chaincodeName, functionName, args, policyFileName);
            } catch (Exception e) {
                logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.OtherExceptionMsg,
                        new String[] { methodName, e.getMessage() }));
                error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.OtherExceptionId));
                error.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.OtherExceptionMsg,
                        new String[] { methodName, e.getMessage() }));
                errors.add(error);
            }

            if (result != null && !result.getResult().equals(ResultConstants.STATE_SUCCESS) && result.getError() != null) {
                for (Error e : result.getError()) {
                    errors.add(e);
                }
            }

            // Content is an empty string here whatever the helper returned; the same holds for
            // upgrade.
            result = new Result();
            if (errors.size() == 0) {
                logger.info(String.format("初始化合约 成功"));
                result.setResult(ResultConstants.STATE_SUCCESS);
            } else {
                logger.info(String.format("初始化合约 失败"));
                result.setResult(ResultConstants.STATE_FAIL);
            }
            result.setContent("");
            result.setError(errors);

            break;
        // Upgrade needs the caller's chaincodePath and the policy file; args may be empty here
        // because the argument check above exempts this case.
        case "UpgradeChaincode":
            logger.debug("chaincodePath  : " + chaincodePath);
            logger.debug("policyFileName  : " + policyFileName);
            if (chaincodePath == null || chaincodePath.equals("")) {
                response = Util.getErrorMessage("'chaincodePath'");
                break;
            }
            if (policyFileName == null || policyFileName.equals("")) {
                response = Util.getErrorMessage("'policyFileName'");
                break;
            }

            try {
                result = UpgradeChaincode.upgradeChaincode(orgName, userName, channelName, peerName,
                        chaincodeName, chaincodePath, functionName, args, policyFileName);
            } catch (Exception e) {
                logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.OtherExceptionMsg,
                        new String[] { methodName, e.getMessage() }));
                error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.OtherExceptionId));
                error.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.OtherExceptionMsg,
                        new String[] { methodName, e.getMessage() }));
                errors.add(error);
            }

            if (result != null && !result.getResult().equals(ResultConstants.STATE_SUCCESS) && result.getError() != null) {
                for (Error e : result.getError()) {
                    errors.add(e);
                }
            }

            result = new Result();
            if (errors.size() == 0) {
                logger.info(String.format("更新合约 成功"));
                result.setResult(ResultConstants.STATE_SUCCESS);
            } else {
                logger.info(String.format("更新合约 失败"));
                result.setResult(ResultConstants.STATE_FAIL);
            }
            result.setContent("");
            result.setError(errors);

            break;
        // The query passes functionName and args straight through and returns the helper's content
        // as the response content.
        case "QueryChaincode":
            try {
                result = QueryChaincode.queryChaincode(orgName, userName, channelName, peerName, chaincodeName,
                        functionName, args);
            } catch (Exception e) {
                logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.OtherExceptionMsg,
                        new String[] { methodName, e.getMessage() }));
                error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.OtherExceptionId));
                error.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.OtherExceptionMsg,
                        new String[] { methodName, e.getMessage() }));
                errors.add(error);
            }

            if (result != null && !result.getResult().equals(ResultConstants.STATE_SUCCESS) && result.getError() != null) {
                for (Error e : result.getError()) {
                    errors.add(e);
                }
            }

            if (result != null && result.getContent() != null) {
                content = result.getContent().toString();
            }

            result = new Result();
            if (errors.size() == 0) {
                logger.info(String.format("查询合约 成功"));
                result.setResult(ResultConstants.STATE_SUCCESS);
            } else {
                logger.info(String.format("查询合约 失败"));
                result.setResult(ResultConstants.STATE_FAIL);
            }
            result.setContent(content);
            result.setError(errors);

            break;
        case "InvokeChaincode":
            try {
                result = InvokeChaincode.invokeChaincode(orgName, userName, channelName, peerName, 
                    chaincodeName, functionName, args);
            } catch (Exception e) {
                logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.OtherExceptionMsg,
                        new String[] { methodName, e.getMessage() }));
                error.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.OtherExceptionId));
                error.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.OtherExceptionMsg,
                        new String[] { methodName, e.getMessage() }));
                errors.add(error);
            }

            if (result != null && !result.getResult().equals(ResultConstants.STATE_SUCCESS) && result.getError() != null) {
                for (Error e : result.getError()) {
                    errors.add(e);
                }
            }

            // Content and message are both copied out before result is replaced; this is the only
            // case that keeps the helper's message.
            if (result != null && result.getContent() != null) {
                content = result.getContent().toString();
            }

            if (result != null && result.getMessage() != null) {
                message = result.getMessage().toString();
            }

            result = new Result();
            if (errors.size() == 0) {
                logger.info(String.format("调用合约 成功"));
                result.setResult(ResultConstants.STATE_SUCCESS);
            } else {
                logger.info(String.format("调用合约 失败"));
                result.setResult(ResultConstants.STATE_FAIL);
            }
            result.setContent(content);
            result.setMessage(message);
            result.setError(errors);

            break;
        // Any other methodName, including the batch operations of the first overload, ends with a
        // plain error message.
        default:
            response = Util.getErrorMessage("'methodName'");
            break;
        }

        // Checks that set response inside the switch skip serialization, just as the early returns
        // above do.
        if (response == null) {
            response = JacksonUtil.toJSon(result);
        }

        return response;
    }
}
