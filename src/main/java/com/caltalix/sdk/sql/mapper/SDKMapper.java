/*
 * Empty class whose name serves as the mapped statement namespace.
 */
package com.caltalix.sdk.sql.mapper;

public class SDKMapper {

}
