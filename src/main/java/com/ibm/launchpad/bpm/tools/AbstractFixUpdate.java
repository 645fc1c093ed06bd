/*
 * Finds fix repositories reachable from a starting location and records problems as issue entries
 * in a shared JSONArray. listWebFiles works on URLs. At each directory it reads repository.config
 * through UpdateFileReader and recurses into every location listed there. It then adds the
 * directory's own repository.xml if that URL is reachable, and returns directory/repository.xml
 * pairs. A depth count passed down the recursion stops the walk. listRepositoryXMLFiles collects
 * repository.xml files from a local directory through Utility.listFiles, and
 * handleInvalidRepository turns a bad repository entry into a warning issue.
 */
package com.ibm.launchpad.bpm.tools;

import com.ibm.json.java.JSONArray;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AbstractFixUpdate extends AbstractMethod implements Constants {
    public static final String COPYRIGHT = "(C) Copyright Example Vendor 2011.";

    public static final String KEY_bpmUpdatesFile = "bpmUpdatesFile";
    public static final String KEY_fixpackUpdateSite = "fixpackUpdateSite";
    public static final String KEY_ifixUpdateSite = "ifixUpdateSite";
    public static final String KEY_launchpadUpdateSite = "launchpadUpdateSite";
    
    public static final String KEY_launchpadId = "launchpadId";
    public static final String KEY_instOfferingId = "instOfferingId";
    public static final String KEY_instVersion = "instVersion";
    public static final String KEY_xmlOfferingId = "xmlOfferingId";
    public static final String KEY_xmlVersion = "xmlVersion";
    public static final String KEY_wasOfferingId = "wasOfferingId";
    public static final String KEY_wasVersion = "wasVersion";
    public static final String KEY_scaOfferingId = "scaOfferingId";
    public static final String KEY_scaVersion = "scaVersion";

    public static final String KEY_scaFixpackUpdateSite = "scaFixpackUpdateSite";
    public static final String KEY_xmlFixpackUpdateSite = "xmlFixpackUpdateSite";

    public static final String TAG_fix = "fix";
    public static final String TAG_OFFERING = "offering";
    public static final String TAG_file = "file";

    public static final String ATTR_name = "name";
    public static final String ATTR_id = "id";
    public static final String ATTR_version = "version";

    /**
     * Generic tuple/pair construct.
     */
    protected static class Pair<T, U> {
        /**
         * Both parts are fixed at construction; listWebFiles uses the key for the directory URL
         * and the value for the URL of that directory's repository.xml.
         */
        private final T key;
        private final U value;

        public Pair(T f, U s) {
            key = f;
            value = s;
        }

        public T getKey() {
            return key;
        }

        public U getValue() {
            return value;
        }
    }

    /**
     * Logs a warning whose value joins the prefix and the entry's key, so prefix "fixpack." and
     * key "site1" give "fixpack.site1".
     */
    protected void handleInvalidRepository(String fix_type_prefix, Map.Entry<?, ?> pairs, JSONArray issues) {
	Utility.logIssue(MSGID_INVALID_REPOSITORY, 	ISSUE_TYPE_WARNING, fix_type_prefix + pairs.getKey(), issues);
    }
    
    public List<Pair<String,URL>> listWebFiles(String directoryUrl, int depth, JSONArray issues) {
	List<Pair<String,URL>> result = new ArrayList<Pair<String,URL>>();
	
	String configStr = new StringBuilder().append(directoryUrl).append("/").append(FILE_REPOSITORY_CONFIG).toString();
	
	// The depth is raised before the test and the raised value goes to every child call, so a
	// top-level call with depth 0 reads at most 999 nested levels; the call that reaches 1000 logs
	// an info issue and returns an empty list.
	if (1000 == ++depth) {
	    Utility.logIssue(MSGID_SEARCH_DEPTH_EXCEEDED,ISSUE_TYPE_INFO,directoryUrl,issues);
	    return result;
	}
	
	Utility.debug("listWebFiles() depth = " + depth + " checking directory " + directoryUrl);
	
	boolean isValid = true;
	URL configUrl = null;
	try {
	    configUrl = new URL(configStr);
	}
	catch(MalformedURLException e) {
	    // A bad config URL only skips the config step; the repository.xml check below still runs.
	    isValid = false;
	}
	
	if(isValid && Utility.isReachable(configUrl)) {
	    UpdateFileReader configParser = new UpdateFileReader(configUrl);
	    
	    if(configParser.rawPropertiesMap.size() > 0) {		
		Iterator<?> urlIt = configParser.rawPropertiesMap.entrySet().iterator();
	        while (urlIt.hasNext()) {
		    Map.Entry<?, ?> pairs = (Map.Entry<?, ?>) urlIt.next();
		    
		    // Config values are read as strings; a relative one is resolved against the current
		    // directory before it is turned into a URL.
		    String repositoryDir = (String) pairs.getValue();		    		    
	    	  
		    boolean isValidURL = true;
		    URL repositoryUrl = null;
		    try {
			if(Utility.isRelativePath(repositoryDir)) {
			    repositoryDir = Utility.makeFixedPath(repositoryDir, directoryUrl);
			}
			repositoryUrl = new URL(repositoryDir);
		    }
		    catch(MalformedURLException e) {
			isValidURL = false;
		    }
		    
		    // A reachable location is walked directly; otherwise the value, after any
		    // relative-path fix, is appended to the current directory and that location is walked
		    // instead, so every config entry costs one recursive call.
		    if(isValidURL && Utility.isReachable(repositoryUrl)) {
			List<Pair<String,URL>> targetResult = listWebFiles(repositoryDir,depth,issues);
			result.addAll(targetResult);
		    }
		    else {
			List<Pair<String,URL>> targetResult = listWebFiles(directoryUrl + "/" + repositoryDir,depth,issues);
			result.addAll(targetResult);
		    }
		}
	    }
	}
	
	// Results from referenced repositories come first in the list, then this directory's own pair
	// if its repository.xml answers.
	String repositoryXML = new StringBuilder().append(directoryUrl)
		.append("/").append(FILE_REPOSITORY_XML).toString();

	URL repositoryXMLUrl = null;
	try {
	    repositoryXMLUrl = new URL(repositoryXML);
	    if (Utility.isReachable(repositoryXMLUrl)) {
		result.add(new Pair<String,URL>(directoryUrl,repositoryXMLUrl));
	    }
	} catch (MalformedURLException e) {
	    // A malformed repository.xml URL is only reported in the debug output.
	    Utility.debug("listWebFiles() repositoryXML is malformed" + repositoryXML);
	}
		
	return result;
    }        

    public List<File> listRepositoryXMLFiles(String directoryName) throws IOException {
	File dir = new File(directoryName);
	
	// Accepts plain files named repository.xml in any letter case; directories are never accepted.
	FileFilter repositoryXmlFileFilter = new FileFilter() {
	    public boolean accept(File file) {
		return !file.isDirectory() && file.getName().equalsIgnoreCase(FILE_REPOSITORY_XML);
	    }
	};
	
	List<File> result = new ArrayList<File>();
	
	List<File> currentResult = Utility.listFiles(dir, repositoryXmlFileFilter);
	result.addAll(currentResult);
	
	return result;
    }
}
