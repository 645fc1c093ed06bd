package com.ibm.launchpad.bpm.tools;

import java.util.Arrays;
import java.util.List;

public interface Constants {
    public static final String COPYRIGHT = "(C) Copyright Example Vendor 2011.";
    
    public static final int TIME_OUT =  3000;
    
    /**
     * Each prefix ends with a dot so it can be joined directly to a property key, as
     * handleInvalidRepository does with its prefix argument.
     */
    public static final String FIX_PACK_PREFIX = "fixpack.";
    public static final String FIX_PREFIX = "ifix.";
    public static final String LAUNCHPAD_PREFIX = "launchpad.";
    
    public static final String PRODUCT_ID_EXPRESS = "com.ibm.bpm.EXP.V80";
    public static final String PRODUCT_ID_STANDARD = "com.ibm.bpm.STD.V80";
    
    public static final String PRODUCT_ID_PROCESSCENTER = "com.ibm.bpm.ADV.V80";
    public static final String PRODUCT_ID_PROCESSSERVER = "com.ibm.bpm.PS.V80";
    
    /**
     * Severity values written into issues; listWebFiles uses ISSUE_TYPE_INFO when the search depth
     * runs out and handleInvalidRepository uses ISSUE_TYPE_WARNING.
     */
    public static final String ISSUE_TYPE_INFO = "info";
    public static final String ISSUE_TYPE_WARNING = "warning";
    public static final String ISSUE_TYPE_ERROR = "error";
    public static final String ISSUE_TYPE_EXCEPTION = "exception";

    /**
     * Keys of a single issue object; ISSUE_KEY_ID and JSON_ATTR_ID share the value "id" but are
     * separate constants, so changing one leaves the other as it is.
     */
    public static final String ISSUE_KEY_ID = "id";
    public static final String ISSUE_KEY_TYPE = "type";
    public static final String ISSUE_KEY_VALUE = "value";
    public static final String ISSUE_TIMESTAMP = "timestamp";
    
    /**
     * The emitted ID is the string value, not the constant name, and several values lack the
     * MSGID_ prefix; renaming a constant leaves output unchanged, while editing a value changes
     * the ID that is logged.
     */
    public static final String MSGID_INVALID_REPOSITORY = "INVALID_REPOSITORY";    
    public static final String MSGID_LIVE_REPOSITORY_UNREACHABLE = "MSGID_LIVE_REPOSITORY_UNREACHABLE";
    public static final String MSGID_LIVE_REPOSITORY_NO_UPDATE_PKG_DETECTED = "MSGID_LIVE_REPOSITORY_NO_UPDATE_PKG_DETECTED";
    public static final String MSGID_OFFICIAL_LAUNCHPAD_SITE_NO_UPDATESPKG_FILE = "MSGID_OFFICIAL_LAUNCHPAD_SITE_NO_UPDATESPKG_FILE";
    public static final String MSGID_OFFICIAL_IFIX_REPOSITORY_INVALID = "MSGID_OFFICIAL_IFIX_REPOSITORY_INVALID";
    
    public static final String MSGID_INVALID_FILE = "INVALID_FILE";
    public static final String MSGID_FIX_DISCOVERED = "FIX_DISCOVERED";
    
    /**
     * These two constants are named with MSG_ yet hold message IDs like the others.
     */
    public static final String MSG_FIX_DISCOVERED_BUT_WRONG_OFFERING_OR_TOLERANCE = "MSG_FIX_DISCOVERED_BUT_WRONG_OFFERING_OR_TOLERANCE";
    public static final String MSG_FIXPACK_DISCOVERED_BUT_WRONG_OFFERING_OR_TOLERANCE = "MSG_FIXPACK_DISCOVERED_BUT_WRONG_OFFERING_OR_TOLERANCE";
    
    public static final String MSGID_IFIXFILE_MISSING_ENTRIES = "MSGID_IFIXFILE_MISSING_ENTRIES";
    public static final String MSGID_IFIXFILE_MATCH_FOUND = "MSGID_IFIXFILE_MATCH_FOUND";
    public static final String MSGID_URL_PROTOCOL_UNSUPPORTED = "MSGID_URL_PROTOCOL_UNSUPPORTED";
    /**
     * Logged by listWebFiles, with the directory URL as value, when the recursion depth limit is
     * reached.
     */
    public static final String MSGID_SEARCH_DEPTH_EXCEEDED = "MSGID_SEARCH_DEPTH_EXCEEDED";
    public static final String MSGID_FIX_FILE_PROBLEM = "MSGID_FIX_FILE_PROBLEM";
    public static final String MSGID_UNEXPECTED_IO_EXCEPTION = "MSGID_UNEXPECTED_IO_EXCEPTION";
    public static final String MSGID_UNEXPECTED_EXCEPTION = "MSGID_UNEXPECTED_EXCEPTION";
    public static final String MSGID_FIXPACK_FILE_WRONG_NUM_SEGMENTS = "MSGID_FIXPACK_FILE_WRONG_NUM_SEGMENTS";
    public static final String MSGID_FIXES_FILE_WRONG_NUM_SEGMENTS = "MSGID_FIXES_FILE_WRONG_NUM_SEGMENTS";

    public static final String MSGID_EXC_GETTING_FIX_FILE_NAME 			= "MSGID_EXC_GETTING_FIX_FILE_NAME";
    public static final String MSGID_EXC_APPLICABILITY_EXCEPTION 		= "MSGID_EXC_APPLICABILITY_EXCEPTION";
    public static final String MSGID_EXC_GET_INPUT_STREAM 				= "MSGID_EXC_GET_INPUT_STREAM";
    public static final String MSGID_EXC_FIXPACK_OFFERING_MATCH 		= "MSGID_EXC_FIXPACK_OFFERING_MATCH";

    public static final String MSGID_GENERIC_EXCEPTION = "MSGID_GENERIC_EXCEPTION";
    public static final String MSGID_BPMUPDATESFILE_EXCEPTION = "MSGID_BPMUPDATESFILE_EXCEPTION";
    public static final String MSGID_BPM_UPDATES_PROPERTIES_FILE_HAS_NO_IFIX_ENTRIES = "MSGID_BPM_UPDATES_PROPERTIES_FILE_HAS_NO_IFIX_ENTRIES";
    public static final String MSGID_BPM_UPDATES_PROPERTIES_FILE_HAS_NO_FIXPACK_ENTRIES = "MSGID_BPM_UPDATES_PROPERTIES_FILE_HAS_NO_FIXPACK_ENTRIES";
    public static final String MSGID_BPM_UPDATES_PROPERTIES_FILE = "MSGID_BPM_UPDATES_PROPERTIES_FILE";
    public static final String MSGID_LAUNCHPAD_CACHE_FILE_EXCEPTION = "MSGID_LAUNCHPAD_CACHE_FILE_EXCEPTION";
    public static final String MSGID_FIX_DUPLICATE_OFFERING_ID_VERSION_FOUND = "MSGID_FIX_DUPLICATE_OFFERING_ID_VERSION_FOUND";
    
    /**
     * FILE_REPOSITORY_XML is matched without regard to case by the local file filter but is
     * appended verbatim when repository URLs are built, so remote lookups request exactly this
     * spelling.
     */
    public static final String FILE_EXTENSION_PKG = ".pkg";
    public static final String FILE_REPOSITORY_XML = "repository.xml";
    public static final String FILE_REPOSITORY_CONFIG = "repository.config";
    public static final String CHAR_FORWARD_SLASH = "/";

    /**
     * Standard Java system property names, as read through System.getProperty.
     */
    public static final String SYSTEM_PROP_USER_HOME = "user.home";
    public static final String SYSTEM_PROP_OS_NAME = "os.name";
    public static final String SYSTEM_PROP_LINE_SEPARATOR = "line.separator";

    public static final String SYSTEM_PROP_VAL_WIN = "win";

    public final static String JSON_ATTR_ID = "id";
    public final static String JSON_ATTR_VERSION = "version";
    public final static String JSON_ATTR_REPOSITORY = "repository";
    public final static String JSON_ATTR_LOCAL = "local";
    public final static String JSON_ATTR_OFFERING_NAME = "offeringname";

    public static final String RETURN_JSON_KEY_FIXPACKS = "fixPacks";
    public static final String RETURN_JSON_KEY_FIXES = "fixes";
    public static final String RETURN_JSON_KEY_LAUNCHPAD_UPDATES = "launchpad";
    public static final String RETURN_JSON_KEY_ISSUES = "issues";
    public static final String RETURN_JSON_KEY_BPMLIVEUPDATESITE_VALID = "bpmLiveUpdateSiteValid";
    public static final String RETURN_JSON_KEY_WASLIVEUPDATESITE_VALID = "wasLiveUpdateSiteValid";
    public static final String RETURN_JSON_KEY_BPMUPDATESPROPERTIESFILE_CONTAINS_FIXORFIXPACK_ENTRIES = "bpmUpdatesPropertiesFileContainsFixOrFixPackEntries";
    public static final String RETURN_JSON_KEY_BPMUPDATESPROPERTIESFILE_EXISTS = "bpmUpdatesPropertiesFileExists";
    
    public static final String RETURN_JSON_KEY_FIXPACK_REPOSITORIES = "fixPackRepositories";
    public static final String RETURN_JSON_KEY_IFIX_REPOSITORIES = "ifixRepositories";  
    
    /**
     * Spelled without a hyphen; Java accepts it as an alias of UTF-8, but
     * CreateDynamicScriptMethod passes the literal "UTF-8" rather than this constant.
     */
    public static final String CHARSET_UTF8 = "UTF8";
    
    /**
     * Holds the colon that PROTOCOL_FILE lacks, so the two values cannot be swapped for each
     * other.
     */
    public static final String URL_TYPE_FILE = "file:";

    public static final String PROTOCOL_FILE = "file";
    public static final String PROTOCOL_HTTP = "http";

    /**
     * supportedProtocolList is a fixed-size view backed by this array through Arrays.asList: both
     * always show the same elements, and add or remove on the list throw
     * UnsupportedOperationException.
     */
    public static final String[] supportedProtocols = { PROTOCOL_HTTP, PROTOCOL_FILE };

    public static final List<String> supportedProtocolList = Arrays.asList(supportedProtocols);
}
