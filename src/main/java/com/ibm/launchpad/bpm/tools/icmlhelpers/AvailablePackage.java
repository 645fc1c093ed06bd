/*
 * Holds one package entry parsed from a line of the form "repository path : id_version : display
 * name : display version", splitting the second field at its first underscore into an id and a
 * Version. Both constructors fill the four raw fields and then call setIdVersion, so the derived
 * id and version are ready once construction returns. getAvailablePackagesForIdVersion reads such
 * lines from a stream and keeps the highest-versioned entry for one id. getAsJSONOBject and
 * toString write the fields back out.
 */
package com.ibm.launchpad.bpm.tools.icmlhelpers;

import com.ibm.json.java.JSONObject;
import com.ibm.launchpad.bpm.tools.Version;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 *  this class should express the equivalent info in an available package as what comes out of:
 *  
 *  <command id="package.list.use.current.service.repository" 
			cmd="list -acceptLicense -searchService current -findInstalled -preferenceFile &quot;${PREFERENCE_FILENAME}&quot; &quot;${PRODUCTKIT_LOCATION}&quot;" />
 *  
 *
 */


public class AvailablePackage {
	
	/**
	 * Positions of the four " : "-separated fields; IDX_AVAIL_PCKGS__NUM_FIELDS must equal their
	 * count, since both constructors reject any other length.
	 */
	public static final int IDX_AVAIL_PKGS_REPOSITORY_PATH = 0;
	public static final int IDX_AVAIL_PKGS_ID_VERSION =1; 
	public static final int IDX_AVAIL_PKGS_DISPLAY_NAME =2; 
	public static final int IDX_AVAIL_PKGS_DISPLAY_VERSION =3;
	public static final int IDX_AVAIL_PCKGS__NUM_FIELDS =4;  // length of fields (above)
	
	/**
	 * Keys written by getAsJSONOBject; each key string is the same as its constant's name.
	 */
	public static final String JSON_AVAIL_PCKG_KEY_REPOSITORY_PATH="JSON_AVAIL_PCKG_KEY_REPOSITORY_PATH";
	public static final String JSON_AVAIL_PCKG_KEY_ID="JSON_AVAIL_PCKG_KEY_ID";
	public static final String JSON_AVAIL_PCKG_KEY_VERSION="JSON_AVAIL_PCKG_KEY_VERSION";
	public static final String JSON_AVAIL_PCKG_KEY_DISPLAY_NAME="JSON_AVAIL_PCKG_KEY_DISPLAY_NAME";
	public static final String JSON_AVAIL_PCKG_KEY_DISPLAY_VERSION="JSON_AVAIL_PCKG_KEY_DISPLAY_VERSION";
	
	
	
	public static final int IDX_IDVERSION_ID =0;
	public static final int IDX_IDVERSION_VERSION =0;
	
	/**
	 * String.split treats this as a regular expression, but " : " has no special characters and
	 * matches literally, spaces included. A field that itself contains " : " produces more than
	 * four parts and the line is rejected.
	 */
	public static final String DELIMITER_IMCL_OUTPUT=" : ";
	public static final String DELIMITER_VERSION="_";
	private String _repository_path=null;
	private String _id_version = null;
	private String _display_name = null;
	private String _display_version = null;
	private String _id = null;
	private Version _version = null;
	private String _version_string = null;
	
	
	/**
	 * Takes fields already split; a null id_version entry makes setIdVersion throw
	 * NullPointerException.
	 */
	public AvailablePackage(String[] fields) {
		if (fields.length != IDX_AVAIL_PCKGS__NUM_FIELDS)
			throw new IllegalArgumentException("Need "+IDX_AVAIL_PCKGS__NUM_FIELDS+" but instead got "+fields.length);
		_repository_path = fields[IDX_AVAIL_PKGS_REPOSITORY_PATH];
		_id_version = fields[IDX_AVAIL_PKGS_ID_VERSION];
		_display_name = fields[IDX_AVAIL_PKGS_DISPLAY_NAME];
		_display_version = fields[IDX_AVAIL_PKGS_DISPLAY_VERSION];
		setIdVersion();
	}
	
	/**
	 * String.split drops trailing empty strings, so a line ending in " : " with an empty last
	 * field yields three parts and is rejected.
	 */
	public AvailablePackage(String line) {
		String[] fields = line.split(DELIMITER_IMCL_OUTPUT);
		if (fields.length != IDX_AVAIL_PCKGS__NUM_FIELDS)
			throw new IllegalArgumentException("Need "+IDX_AVAIL_PCKGS__NUM_FIELDS+" but instead got "+fields.length);
		_repository_path = fields[IDX_AVAIL_PKGS_REPOSITORY_PATH];
		_id_version = fields[IDX_AVAIL_PKGS_ID_VERSION];
		_display_name = fields[IDX_AVAIL_PKGS_DISPLAY_NAME];
		_display_version = fields[IDX_AVAIL_PKGS_DISPLAY_VERSION];	
		setIdVersion();
	}
	
	private void setIdVersion(){
		// With no underscore indexOf returns -1 and substring(0, -1) throws
		// StringIndexOutOfBoundsException.
		int index = _id_version.indexOf(DELIMITER_VERSION);
		_id = _id_version.substring(0, index);
		_version_string = _id_version.substring(index+1);
		_version = new Version(_version_string);
	}
	
	
	/**
	 * Every line must parse as an AvailablePackage, or the constructor's exception ends the scan.
	 * Among lines whose id matches exactly, an entry replaces the current best only when compare
	 * ranks the old version lower, so among equal versions the first read is kept. The version
	 * argument serves only as the comparator object. Returns null when no line matches; the reader
	 * uses the default charset and inputStream is left open.
	 */
	public static AvailablePackage getAvailablePackagesForIdVersion(String id, Version version, InputStream inputStream) throws IOException{
		BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
		String line = in.readLine();
    	AvailablePackage currAvailablePackage = null;
    	AvailablePackage highestAvailablePackage = null;
		while (null != line ){
			currAvailablePackage = new AvailablePackage(line);
			if (currAvailablePackage.getId().equals(id)){
				if (null == highestAvailablePackage || version.compare(highestAvailablePackage.get_version(), currAvailablePackage.get_version()) == -1){
					highestAvailablePackage = currAvailablePackage;
				}
			}
			line = in.readLine();
		}
		return highestAvailablePackage;
	}
	
	
	public static void main(String[] args) throws Exception {
		String test="https://repository.example/software/repositorymanager/service/com.ibm.websphere.ND.v80/8.0.0.2 : com.ibm.websphere.ND.v80_8.0.1.20110829_1838 : Example Application Server Network Deployment : 8.0.0.1";
		
		AvailablePackage ap = new AvailablePackage(test);
		System.out.println(ap.toString()); 
		
		// The stream is closed in the finally block even when a line fails to parse.
		FileInputStream fis = new FileInputStream("/BUILD1/testing/imclTest/bpm.002.useServiceRepository.txt");
		try {
			getAvailablePackagesForIdVersion("com.ibm.ws.WBPMEXP", new Version("7.5.1000"), fis);
		} finally {
			fis.close();
		}
		
	}
	/**
	 * Rejoins the four raw fields with " : ", so for a parsed line it reproduces the input text.
	 */
	public String toString(){
		return _repository_path+DELIMITER_IMCL_OUTPUT+_id_version+DELIMITER_IMCL_OUTPUT+_display_name+DELIMITER_IMCL_OUTPUT+_display_version;
			
	}

	

	public String get_repository_path() {
		return _repository_path;
	}

	public String get_id_version() {
		return _id_version;
	}

	public String get_display_name() {
		return _display_name;
	}

	public String get_display_version() {
		return _display_version;
	}
	
	public String getId(){
		return _id;
	}
	
	public Version get_version(){
		return _version;
	}
	
	public String get_version_string(){
		return _version_string;
	}
	
	/**
	 * Writes the derived id and version string instead of the combined id_version field that
	 * toString uses.
	 */
	public JSONObject getAsJSONOBject(){
		JSONObject jsonObject = new JSONObject();
		
		jsonObject.put(JSON_AVAIL_PCKG_KEY_REPOSITORY_PATH, get_repository_path());
		jsonObject.put(JSON_AVAIL_PCKG_KEY_ID, getId());
		jsonObject.put(JSON_AVAIL_PCKG_KEY_VERSION, get_version_string());
		jsonObject.put(JSON_AVAIL_PCKG_KEY_DISPLAY_NAME, get_display_name());
		jsonObject.put(JSON_AVAIL_PCKG_KEY_DISPLAY_VERSION, get_display_version());
		return jsonObject;
	}

}
