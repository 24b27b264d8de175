/*
 * Exercises the helpers that every job reply goes through. ServiceUtil.insertMsgError merges error
 * lists into reply JSON, and JacksonUtil reads replies and single values back. Util builds the
 * missing-argument reply, and ConfigUtil and PropertiesUtil serve the settings the tests run with.
 */
package com.caltalix.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.caltalix.model.Message.Error;
import com.caltalix.model.Message.ErrorList;
import com.caltalix.model.Message.MessageFactory;
import com.caltalix.sdk.entity.Result;
import com.caltalix.sdk.entity.ResultConstants;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.junit.Test;

/**
 * The reply rules that every job rests on: error lists merged into JSON, replies read back, the
 * missing-argument reply, and the settings and files that the jobs read.
 */
public class ServiceUtilTest {

	/**
	 * A one-error list whose statement repeats the code, so that lists merged together can be told
	 * apart by code alone.
	 */
	private static ErrorList errors(String code) {
		ErrorList list = MessageFactory.eINSTANCE.createErrorList();
		Error error = MessageFactory.eINSTANCE.createError();
		error.setCode(code);
		error.setStatement("statement " + code);
		list.getError().add(error);
		return list;
	}

	@Test
	public void insertMsgErrorCreatesAndAppendsTheErrorList() {
		String created = ServiceUtil.insertMsgError("{\"retCode\":\"00\"}", errors("A"));
		assertEquals("A", JacksonUtil.extractErrorList(created, "error").getError().get(0).getCode());

		// Appending keeps the earlier error first and leaves the other fields, such as retCode,
		// untouched.
		String appended = ServiceUtil.insertMsgError(created, errors("B"));
		List<Error> all = JacksonUtil.extractErrorList(appended, "error").getError();
		assertEquals(2, all.size());
		assertEquals("B", all.get(1).getCode());
		assertEquals("00", JacksonUtil.extractJsonValue(appended, "retCode"));
	}

	@Test
	public void readResultValueNeverGivesNullContentOrErrors() {
		// Empty, null and non-JSON input, and explicit nulls, all come back as an empty content
		// object and an empty error list rather than null.
		for (String reply : new String[] { "", null, "not json", "{\"result\":\"00\",\"content\":null,\"error\":null}" }) {
			Result result = JacksonUtil.readResultValue(reply);
			assertEquals("{}", result.getContent().toString());
			assertTrue(result.getError().isEmpty());
		}
		// Content sent as an escaped JSON string is read as JSON, so its retCode can be taken from
		// content.toString().
		Result result = JacksonUtil.readResultValue("{\"result\":\"00\",\"content\":\"{\\\"retCode\\\":\\\"00\\\"}\"}");
		assertEquals("00", JacksonUtil.extractJsonValue(result.getContent().toString(), "retCode"));
		assertNull(JacksonUtil.extractJsonValue("{\"a\":1}", "retCode"));
		assertNull(JacksonUtil.extractErrorList("{\"a\":1}", "error"));
	}

	@Test
	public void missingArgumentReplyIsAFailedResultNamingTheArgument() {
		// This is the reply shape that RouterTest's missing-argument checks rely on.
		Result result = JacksonUtil.readResultValue(Util.getErrorMessage("'fileId'"));
		assertEquals(ResultConstants.STATE_FAIL, result.getResult());
		assertEquals(PropertiesUtil.getInstance().getErrId(PropertiesUtil.ArgMissInvalidId), result.getError().get(0).getCode());
		assertTrue(result.getError().get(0).getStatement().contains("'fileId'"));
	}

	@Test
	public void settingsGiveEachOrgItsPeersUserAndLocations() {
		// Values come from the settings the tests run with, and an org that is not configured,
		// such as Org9, gives null rather than an exception.
		ConfigUtil config = ConfigUtil.getConfig();
		assertEquals("peer0.org2.example.com", config.getPeerNames().get("Org2")[0]);
		assertEquals("mycc#github.com/mycc#1", config.getChaincodeInfos().get("mychannel")[0]);
		assertEquals("Org2Admin", PropertiesUtil.getInstance().getUserNameByOrgName("Org2"));
		assertEquals("grpc://127.0.0.1:8051", ConfigUtil.getSDKOrg("Org2").getPeerLocation("peer0.org2.example.com"));
		assertNull(ConfigUtil.getSDKOrg("Org9"));

		// A system property overrides the file once the settings are loaded again
		System.setProperty("invoke.async", "true");
		try {
			// customizeConfig updates in place the object that getConfig returned, which is why
			// config, fetched before the property was set, reports the new value.
			new ConfigHelper().customizeConfig();
			assertTrue(config.getAsynInvokeSetting());
		} finally {
			// Clearing the property and reloading again keeps the override from reaching later
			// tests in the same JVM.
			System.clearProperty("invoke.async");
			new ConfigHelper().customizeConfig();
		}
	}

	@Test
	public void chaincodeFolderIsPackedUnderThePrefixAndTheKeyFileFound() throws Exception {
		File dir = Files.createTempDirectory("cc").toFile();
		new File(dir, "sub").mkdir();
		Files.write(new File(dir, "sub/a.go").toPath(), "package main".getBytes());
		Files.write(new File(dir, "abc_sk").toPath(), "key".getBytes());
		assertEquals("abc_sk", Util.findFileSk(dir).getName());

		List<String> names = new ArrayList<String>();
		try (TarArchiveInputStream tar = new TarArchiveInputStream(
				new GzipCompressorInputStream(Util.generateTarGzInputStream(dir, "src/github.com/mycc")))) {
			for (TarArchiveEntry entry; (entry = tar.getNextTarEntry()) != null;) {
				names.add(entry.getName());
			}
		}
		assertTrue(names.toString(), names.contains("src/github.com/mycc/sub/a.go"));
	}
}
