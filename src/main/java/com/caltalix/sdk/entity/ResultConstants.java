/*
 * Two result state codes, held as static fields that are not final.
 */
package com.caltalix.sdk.entity;

public class ResultConstants {
	
	//Result Return STATE
	public static String STATE_SUCCESS = "00";
	public static String STATE_FAIL = "11";
}
