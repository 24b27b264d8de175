/*
 * Calls Router.routeMethods with an unknown method name, or with one argument empty or null, and
 * expects each reply to be a failed result whose first error names the offending argument, all
 * before any chain call is made.
 */
package com.caltalix.sdk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caltalix.sdk.entity.Result;
import com.caltalix.sdk.entity.ResultConstants;
import com.caltalix.sdk.util.JacksonUtil;

import org.junit.Test;

/**
 * Router's checks that answer before any chain call.
 */
public class RouterTest {

	/**
	 * The statement doubles as the assertion message, so a mismatch prints what Router actually
	 * answered.
	 */
	private static void assertMissing(String reply, String argName) {
		Result result = JacksonUtil.readResultValue(reply);
		assertEquals(ResultConstants.STATE_FAIL, result.getResult());
		assertTrue(result.getError().get(0).getStatement(), result.getError().get(0).getStatement().contains(argName));
	}

	@Test
	public void unknownMethodsAndMissingArgumentsAreRefused() {
		assertMissing(Router.routeMethods("NoSuchJob"), "'methodName'");
		assertMissing(Router.routeMethods("NoSuchJob", "Org1", "peer0.org1.example.com", "Org1Admin", "f", "{}", ""), "'methodName'");
		assertMissing(Router.routeMethods("QueryChaincode", "", "peer0.org1.example.com", "Org1Admin", "Query", "{}", ""), "'orgName'");
		assertMissing(Router.routeMethods("InvokeChaincode", "Org1", "peer0.org1.example.com", "Org1Admin", "Invoke", "", ""), "'argumentJson'");
		// Null is refused just like an empty string, and for UpgradeChaincode this position is
		// reported as 'chaincodePath'.
		assertMissing(Router.routeMethods("UpgradeChaincode", "Org1", "peer0.org1.example.com", "Org1Admin", "init", null, ""), "'chaincodePath'");
		assertMissing(Router.routeMethods("QueryChannel", "Org1", "peer0.org1.example.com", "Org1Admin", "QueryChannel",
				"{\"queryType\":\"BlockInfo\",\"argType\":\"BlockNumber\"}", null), "'arg'");
	}
}
