package com.caltalix.sdk.util;

import com.caltalix.sdk.entity.Result;
import com.caltalix.sdk.entity.ResultConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;

public class Util {

	/** The failed reply for a missing or invalid argument, as JSON of a Result. */
	public static String getErrorMessage(String argName) {
		Result result = new Result();
		result.setResult(ResultConstants.STATE_FAIL);
		result.setContent("{}");
		result.setError(ServiceUtil.getErrorMessage(argName));
		return JacksonUtil.toJSon(result);
	}

	/** The private key file (name ending in "_sk") in the folder, or null when there is none. */
	public static File findFileSk(File directory) {
		File[] matches = directory.listFiles((dir, name) -> name.endsWith("_sk"));
		return matches == null || matches.length == 0 ? null : matches[0];
	}

	/** The folder's files as a tar.gz stream, their entries under pathPrefix. */
	public static InputStream generateTarGzInputStream(File src, String pathPrefix) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		Path base = src.toPath();
		try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(bos));
				Stream<Path> walk = Files.walk(base)) {
			tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
			List<Path> files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
			for (Path file : files) {
				String name = pathPrefix + "/" + base.relativize(file).toString().replace(File.separatorChar, '/');
				TarArchiveEntry entry = new TarArchiveEntry(file.toFile(), name);
				tar.putArchiveEntry(entry);
				Files.copy(file, tar);
				tar.closeArchiveEntry();
			}
		}
		return new ByteArrayInputStream(bos.toByteArray());
	}
}
