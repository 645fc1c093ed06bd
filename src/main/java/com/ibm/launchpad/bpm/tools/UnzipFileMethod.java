package com.ibm.launchpad.bpm.tools;

import com.ibm.json.java.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts every entry of a zip archive under a target directory.
 */
public class UnzipFileMethod implements JavascriptMethod {
	public static final UnzipFileMethodFactory FACTORY = new UnzipFileMethodFactory();
	public static class UnzipFileMethodFactory implements JavascriptMethodFactory {
		public JavascriptMethod createInstance() {
			return new UnzipFileMethod();
		}
	}

	/**
	 * JSON key of the string value which is the URL-encoded path of the archive.
	 */
	public static final String KEY_ZIP_FILE = "zipFile";

	/**
	 * JSON key of the string value which is the URL-encoded path of the directory to extract to.
	 */
	public static final String KEY_TARGET_DIRECTORY = "targetDirectory";

	/**
	 * @param input JSONObject with zipFile and targetDirectory
	 * @return JSONObject with unzipped (true) and files, the number of files written
	 */
	public Object execute(Object input) throws IOException {
		JSONObject inputData = (JSONObject) input;
		if (null == inputData) {
			throw new IllegalArgumentException("No input data was provided");
		}

		String zipFile = (String) inputData.get(KEY_ZIP_FILE);
		if (null == zipFile || zipFile.trim().length() < 1) {
			throw new IllegalArgumentException("No zipFile was provided");
		}
		zipFile = URLDecoder.decode(zipFile, "UTF-8");

		String targetDirectory = (String) inputData.get(KEY_TARGET_DIRECTORY);
		if (null == targetDirectory || targetDirectory.trim().length() < 1) {
			throw new IllegalArgumentException("No targetDirectory was provided");
		}
		targetDirectory = URLDecoder.decode(targetDirectory, "UTF-8");

		File target = new File(targetDirectory);
		int files = 0;
		ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
		try {
			ZipEntry entry;
			while (null != (entry = zis.getNextEntry())) {
				File out = new File(target, entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				out.getParentFile().mkdirs();
				Files.copy(zis, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
				files++;
			}
		} finally {
			zis.close();
		}

		JSONObject data = new JSONObject();
		data.put("unzipped", true);
		data.put("files", files);
		return data;
	}
}
