package com.ibm.launchpad.bpm.tools;

import com.ibm.json.java.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;

import org.apache.commons.io.FileSystemUtils;

public class DirectoryCheckMethod implements JavascriptMethod {
	public static final DirectoryCheckMethodFactory FACTORY = new DirectoryCheckMethodFactory();
	public static class DirectoryCheckMethodFactory implements JavascriptMethodFactory {
		public JavascriptMethod createInstance() {
			return new DirectoryCheckMethod();
		}
	}

	private boolean isEmpty = false;
	private boolean isReadable = false;
	private boolean isWritable = false;
	private long availableSize = 0;

	/**
	 * JSON key of the string value which indicates the operation to be performed
	 * for the given directory.
	 * Possible values are currently: "status", "exists", and "delete".
	 * 
	 */
	public static final String KEY_OPERATION = "operation";
	
	/**
	 * JSON key of the string value which represents the fully qualified path to check.
	 * 
	 */
	public static final String KEY_LOCATION = "location";
	
	public Object execute(Object input) throws IOException {
		JSONObject data = new JSONObject();
		JSONObject inputData = (JSONObject) input;
		if (null == inputData) {
			throw new IllegalArgumentException("No input data was provided");
		}
		
		String location = (String)inputData.get(KEY_LOCATION);
		if (null == location || location.trim().length() < 1) {
			throw new IllegalArgumentException("No location was provided");
		} 		
		
		String operation = (String)inputData.get(KEY_OPERATION);
		if (null == operation || operation.trim().length() < 1) {
			throw new IllegalArgumentException("No operation was provided");
		} 		

		/*
		 * Operation: exists
		 */
	    if (operation.equals("exists")) {
			String directory = location;
			if (null == directory || directory.trim().length() < 1) {
				throw new IllegalArgumentException("No directory was provided");
			} 		
			directory = URLDecoder.decode(directory, "UTF-8");

			File dir = new File(directory);
			data.put("exists", dir.exists());

	    } else if (operation.equals("delete")) {
	    /*
		 * Operation: delete
		 */
			String directory = location;
			if (null == directory || directory.trim().length() < 1) {
				throw new IllegalArgumentException("No directory was provided");
			} 		
			directory = URLDecoder.decode(directory, "UTF-8");
			
			File dir = new File(directory);
			if (dir.exists()) {
				data.put("deleted", dir.delete());
			} else {
				data.put("deleted", false);
			}
	    } else if (operation.equals("status")) {
	    /*
		 * Operation: status
		 */
			String directory = location;
			if (null == directory || directory.trim().length() < 1) {
				throw new IllegalArgumentException("No directory was provided");
			} 		
			directory = URLDecoder.decode(directory, "UTF-8");
			
			File dir = new File(directory);
			boolean weCreatedDirectory = false;
			// the topmost of the directories that mkdirs creates
			File topCreated = dir.getAbsoluteFile();
			if (!dir.exists()) {
				while (topCreated.getParentFile() != null && !topCreated.getParentFile().exists()) {
					topCreated = topCreated.getParentFile();
				}
				dir.mkdirs();
				weCreatedDirectory = true;
			}
			isReadable = dir.canRead();
			isWritable = dir.canWrite();
			if (isReadable && isWritable) {
				isEmpty = dir.isDirectory() && (0 == dir.list().length);		
				availableSize = FileSystemUtils.freeSpaceKb (directory) / 1024; // to convert from kb to megabytes (kb * 2^10 / 2^20 = kb / 1024)	
			}
			if (weCreatedDirectory) {
				// Clean up after ourselves: the directory and each parent that mkdirs created
				File created = dir.getAbsoluteFile();
				while (created.delete() && !created.equals(topCreated)) {
					created = created.getParentFile();
				}
			}
			data.put("isEmpty", isEmpty);
			data.put("isReadable", isReadable);
			data.put("isWritable", isWritable);
			data.put("availableSize", availableSize); // free space of the file system holding the directory
		}	
	    return data;
	}
}
