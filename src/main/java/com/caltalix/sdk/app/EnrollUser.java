/*
 * Binds a user to an organization chosen by name. enrollUser scans the orgs known to Helper, calls
 * setUserForOrg on each one whose name matches and sets a success Result. When no org matches, it
 * returns STATE_FAIL with the org-not-exist error code and message.
 */
package com.caltalix.sdk.app;

import com.caltalix.model.Message.Error;
import com.caltalix.model.Message.MessageFactory;
import com.caltalix.sdk.entity.Result;
import com.caltalix.sdk.entity.ResultConstants;
import com.caltalix.sdk.entity.SampleOrg;
import com.caltalix.sdk.util.PropertiesUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class EnrollUser {
	
	private static Logger logger =  Logger.getLogger(EnrollUser.class);
	
    public static Result enrollUser(String orgName, String userName) throws Exception  {
    	
    	Helper.checkConfig();
    	
    	Boolean orgExist = false;
    	
        Result result = new Result();
        List<Error> errors = new ArrayList<Error>();
    	
    	// The loop does not stop at the first match; if several orgs share the name, each one gets
    	// the user and the success values are written again.
    	for (SampleOrg org : Helper.getOrgs()) {
    		if(org.getName().equals(orgName))
    		{
    			orgExist = true;
    			Helper.setUserForOrg(userName, org);
    			logger.info(String.format("为机构 %s 注册用户 %s", orgName, userName));
                result.setResult(ResultConstants.STATE_SUCCESS);
                result.setContent("");
                result.setError(errors);
    		}
    	}
    	// The flag stays false only when no org name equals orgName, including when Helper returns
    	// no orgs.
    	if(!orgExist)
    	{
    		result.setResult(ResultConstants.STATE_FAIL);
    		result.setContent("");

    		logger.error(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.OrgNotExistMsg, new String[] {orgName}));
    		Error err = MessageFactory.eINSTANCE.createError();
    		err.setCode(PropertiesUtil.getInstance().getErrId(PropertiesUtil.OrgNotExistId));
    		err.setStatement(PropertiesUtil.getInstance().getErrMsg(PropertiesUtil.OrgNotExistMsg, new String[] {orgName}));
    		errors.add(err);
    		result.setError(errors);
    	}
    	
        return result;
    }

}
