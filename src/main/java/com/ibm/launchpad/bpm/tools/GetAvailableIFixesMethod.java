/*
 * Finds the interim fixes available to the installed offerings and returns them, with an issues
 * list, as a JSON object, following the same flow as the fix pack lookup. execute decodes the
 * parameters and maps both required offering ids to their Versions. It takes repository locations
 * from the fixes section of the updates file, or from the live iFix site when the file is missing
 * or lists no fixes. iteratePropertiesMap reads each location locally or over a URL connection and
 * keeps tag elements that IFixValidator accepts. The records are de-duplicated and sorted by id,
 * and execute must set ifixUpdateSiteStr before the scan.
 */
package com.ibm.launchpad.bpm.tools;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class GetAvailableIFixesMethod extends AbstractFixUpdate implements JavascriptMethod, Constants{

	/**
	 * Each createInstance call makes a new object, so the ifixUpdateSiteStr field belongs to a
	 * single request.
	 */
	public static final GetAvailableIFixesMethodFactory FACTORY = new GetAvailableIFixesMethodFactory();
	public static final String COPYRIGHT = "(C) Copyright IBM Corporation 2011.";
	/**
	 * Decoded live iFix site. With errors disabled, iteratePropertiesMap compares unusable or
	 * unreachable entries against it with equals, so execute has to set it first.
	 */
	private String ifixUpdateSiteStr;
	
    public static class GetAvailableIFixesMethodFactory implements JavascriptMethod.JavascriptMethodFactory {
        public JavascriptMethod createInstance() {
            return new GetAvailableIFixesMethod();
        }
    }

// See GetAvailableFixPacksMethod for comments
	public void iteratePropertiesMap(Map<String,Version> offeringIdsAndVersionsMap, Iterator<?> fixPackIt,
		JSONArray fixes, JSONArray issues, String tag, boolean inform, boolean forFixPack, boolean disableErrWar) {	
		// Each entry value is tried both as a URL with a supported protocol and as an existing
		// path, then read locally or from the web. Invalid entries are passed to
		// handleInvalidRepository under FIX_PREFIX.
		while (fixPackIt.hasNext()) {
				Map.Entry<?, ?> pairs = (Map.Entry<?, ?>)fixPackIt.next();
				String repValue=(String)pairs.getValue();
				
				String origRepValue=repValue;
				boolean isValidURL=true;
				boolean isLocal=true;
				URL url=null;
				
				try {
					url = new URL(repValue);
					String protocol=url.getProtocol();
					if (!supportedProtocolList.contains(protocol) && !supportedProtocolList.contains(url.getProtocol().toUpperCase())){
						Utility.logIssue(MSGID_URL_PROTOCOL_UNSUPPORTED,ISSUE_TYPE_WARNING,url.toExternalForm(), issues);
						isValidURL=false;
					}
				} catch(MalformedURLException e) {
					//Ignore as may not be a hyperlink
					isValidURL=false;
				}
				try {
					File testFile=new File(repValue);
					isLocal=testFile.exists();
				}catch (Exception ex){
					isLocal=false;
				}
				// With errors disabled, which execute does whenever the live site is used, an
				// unusable entry is skipped and only the live site itself draws the unreachable
				// warning.
				if (!isValidURL && !isLocal) {
					if (!disableErrWar) {
						handleInvalidRepository(FIX_PREFIX,pairs, issues);
						continue;
					}
					if (ifixUpdateSiteStr.equals(origRepValue)) { 
						Utility.logIssue(MSGID_LIVE_REPOSITORY_UNREACHABLE,ISSUE_TYPE_WARNING,ifixUpdateSiteStr, issues);
					}
					continue;
				}
				boolean isLocalUrl = (url!=null)? Utility.isLocalFile(url):false;
				// Order matters: reachability uses the raw file test, and only afterwards does a
				// supported URL replace isLocal with Utility.isLocalFile. For example, an existing
				// path that fails URL parsing stays local and reachable and is listed as written.
				boolean isReachable = ((isLocal)?true: ((url!=null)? Utility.isReachable(url):false));
				isLocal= ((isValidURL)?isLocalUrl:isLocal);
				if (isLocal || isLocalUrl){
					List<File> files=null;
					boolean isValidTraverse=true;
					try {
						// An empty listing counts as an invalid repository unless errors are
						// disabled; an IOException from the listing is reported after the
						// isValidTraverse check.
						files = listRepositoryXMLFiles(isLocalUrl ? url.getPath() : (String)pairs.getValue());
						if (files.isEmpty() && !disableErrWar) handleInvalidRepository(FIX_PREFIX,pairs, issues);
					} catch(IOException e) {
						isValidTraverse=false;
	    			}
					if (isValidTraverse){
		    			for(File file : files) {
		    				String repository = file.getParent();
		
		    		        try {
		    		            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		    		            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    		            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    		            DocumentBuilder builder = factory.newDocumentBuilder();
		
		    		            try {
		    		                // A fresh factory per file with external entities disabled; a
		    		                // parser lacking either feature logs a
		    		                // ParserConfigurationException issue for this file, and the
		    		                // loop continues.
		    		                Document doc = builder.parse(file);
		    		            	NodeList list = doc.getElementsByTagName(tag);
		    		            	for(int i=0; i<list.getLength(); i++) {
		    		            		Element element = (Element)list.item(i);
		    		            		String id = element.getAttribute("id");
		    		            		String version = element.getAttribute("version");
		    		            		
		    		            		JSONObject fixPack = new JSONObject();
		    		            		fixPack.put("repository", repository);   		    		            		
		    		            		fixPack.put("id", id);
		    		            		fixPack.put("version", version);
		    		            		// File records are marked local true and web records
		    		            		// false; a file record's repository is the XML file's
		    		            		// parent folder.
		    		            		fixPack.put("local", true);
		    		            		String msgId=MSGID_FIX_DISCOVERED;
		    		            		boolean doAdd=true;
		    		            		// The offering check runs when forFixPack is false, the
		    		            		// reverse of the fix pack scan; since execute passes
		    		            		// false, its records are filtered by IFixValidator.
		    		            		if (!forFixPack) {
		    		            			if (!IFixValidator.iFixOfferingMatches(offeringIdsAndVersionsMap,
			    		            				element, (new File(file.getParent())).toURI().toURL(), issues)){
			    		            		doAdd=false;
			    		            		msgId=MSG_FIX_DISCOVERED_BUT_WRONG_OFFERING_OR_TOLERANCE;
		    		            			}
		    		            		}
		    		            		if (doAdd) {
		    		            			// Unlike fix pack records, iFix records carry no
		    		            			// offeringname.
		    		            			fixes.add(fixPack);
		    		            		}
		    		            		if (inform)  Utility.logIssue(msgId,ISSUE_TYPE_INFO,id, issues);
		    		            	}
		    		            	
		    		            } catch (IOException e) {
		    		                // Local read failures are logged as issues unless errors are
		    		                // disabled, and do not stop the remaining files.
		    		                e.printStackTrace();
		    		                if (!disableErrWar) Utility.logThrowable(MSGID_GENERIC_EXCEPTION,e,issues);
		    		            }
		    		        } catch (ParserConfigurationException e) {
		    		            e.printStackTrace();
		    		            Utility.logThrowable(MSGID_GENERIC_EXCEPTION,e,issues);
		    				} catch (SAXException e) {
		    		            e.printStackTrace();
		    		            Utility.logThrowable(MSGID_GENERIC_EXCEPTION,e,issues);
		    				}
		    		                    
		    			} //for
					}//if isValidTraverse
					else if (!disableErrWar) {
						handleInvalidRepository(FIX_PREFIX,pairs, issues);
					}
		    	} else {
		    			if (isReachable) {
		    				// Each pair from listWebFiles gives a repository label for the record
		    				// and a document URL, which is fetched with TIME_OUT as both connect
		    				// and read timeout.
		    				List<AbstractFixUpdate.Pair<String, URL>> webFiles = listWebFiles((String)pairs.getValue(),0,issues);
		    				URL docURL=null;
		    				for (AbstractFixUpdate.Pair<String,URL> pair : webFiles) {
		    				//This is a url if not isLocal
		
		    				String repository = pair.getKey();
		    			
		    				Utility.debug("iterateProperties() checking repository" + repository);
		    		        try {
		    		            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		    		            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    		            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    		            DocumentBuilder builder = factory.newDocumentBuilder();
		
		    		            try {
									docURL=pair.getValue();
									URLConnection conn = docURL.openConnection();
									conn.setConnectTimeout(TIME_OUT);
									conn.setReadTimeout(TIME_OUT);
									InputStream inp = conn.getInputStream();
		    					
									
									Document doc;
									try {
										// Closed in finally, so a parse failure does not leave the
										// connection's stream open.
										doc = builder.parse(inp);
									} finally {
										inp.close();
									}
		    		            	NodeList list = doc.getElementsByTagName(tag);

		    		            	for(int i=0; i<list.getLength(); i++) {
		    		            		Element element = (Element)list.item(i);
		    		            		String id = element.getAttribute("id");
		    		            		String version = element.getAttribute("version");
		    		            		JSONObject fixPack = new JSONObject();
		    		            		fixPack.put("repository", repository);   		    		            		
		    		            		fixPack.put("id", id);
		    		            		fixPack.put("version", version);
		    		            		fixPack.put("local", false);
		    		            		
		    		            		String msgId=MSGID_FIX_DISCOVERED;
		    		            		boolean doAdd=true;
		    		            		if (!forFixPack) {
		    		            		
		    		            			// The validator gets the document URL with "/../"
		    		            			// appended, so a URL U becomes U/../, instead of the
		    		            			// parent folder used for local files.
		    		            			if (!IFixValidator.iFixOfferingMatches(offeringIdsAndVersionsMap, element, 
		    		            				new URL(docURL.toExternalForm()+"/../"), issues)) {								
		    		            				doAdd=false;
		    		            				msgId=MSG_FIX_DISCOVERED_BUT_WRONG_OFFERING_OR_TOLERANCE;								
		    		            			}
		    		            		}
		    		            		if (doAdd) fixes.add(fixPack);
		    		            		if (inform) Utility.logIssue(msgId,ISSUE_TYPE_INFO,id, issues);
		    		            	}
									
		    		            } catch (IOException e) {
		    		            	// Fetch and read failures for web documents are dropped when
		    		            	// errors are disabled; parser errors below are logged
		    		            	// regardless.
		    		            	if (!disableErrWar) Utility.logThrowable(MSGID_GENERIC_EXCEPTION,e,issues);
		    		            }
		    		        } catch (ParserConfigurationException e) {
		    		        	Utility.logThrowable(MSGID_GENERIC_EXCEPTION,e,issues);
		    				} catch (SAXException e) {
		    					Utility.logThrowable(MSGID_GENERIC_EXCEPTION,e,issues);
		    				}
		    		    }//for    				    		             
		    			} else if (!disableErrWar) {
		    				// An unreachable remote location is reported as invalid only when
		    				// errors are enabled.
		    				handleInvalidRepository(FIX_PREFIX,pairs, issues);
		    			} else if (ifixUpdateSiteStr.equals(origRepValue)) {
		    				Utility.logIssue(MSGID_LIVE_REPOSITORY_UNREACHABLE,ISSUE_TYPE_WARNING,ifixUpdateSiteStr, issues);
		    			}
    			}   						
    					
		} //while
	}
    
    /**
     * Rejects a null input. Otherwise returns a JSONObject with the fix records and the issues; an
     * unreadable updates file is reported as an error issue instead of being thrown.
     */
    public Object execute(Object input) throws IOException{  
    	JSONArray issues = new JSONArray();

    	   	
        JSONObject executionInfo = (JSONObject) input;
        if (null == executionInfo) {
            throw new IllegalArgumentException("No executionInfo was provided");
        }   
        
        String bpmUpdatesFileStr = getRequiredParamValue(executionInfo, KEY_bpmUpdatesFile);
        // The decoded file name is prefixed with the SYSTEM_PROP_USER_HOME system property value
        // and a slash.
        bpmUpdatesFileStr = System.getProperty(SYSTEM_PROP_USER_HOME)+"/"+URLDecoder.decode(bpmUpdatesFileStr,CHARSET_UTF8);

        ifixUpdateSiteStr = getRequiredParamValue(executionInfo, KEY_ifixUpdateSite);
        ifixUpdateSiteStr = URLDecoder.decode(ifixUpdateSiteStr,CHARSET_UTF8);

        Map<String,Version> offeringIdsAndVersions = new HashMap<String,Version>(4);

        String instOfferingIdStr = getRequiredParamValue(executionInfo, KEY_instOfferingId);        
        String instVersionStr = getRequiredParamValue(executionInfo, KEY_instVersion);
        offeringIdsAndVersions.put(instOfferingIdStr,new Version(instVersionStr));
        
        // Here the second offering id is required; if both ids are equal, the map keeps only the
        // second version.
        String wasOfferingId = getRequiredParamValue(executionInfo, KEY_wasOfferingId);
        String wasVersionStr = getRequiredParamValue(executionInfo, KEY_wasVersion);
        offeringIdsAndVersions.put(wasOfferingId,new Version(wasVersionStr));

        //Check to see if live is required..
        boolean bpmUpdateFileExists = (new File(bpmUpdatesFileStr)).exists();
        boolean fileParsed=true;
        boolean officialRepos=false;
        boolean fixesOfficialRepos=false;
        
        UpdateFileReader bpmUpdatesFile=null;       
        try {
        	if (bpmUpdateFileExists) {
        		bpmUpdatesFile = new UpdateFileReader(bpmUpdatesFileStr);
        		// When the file lists no iFixes, the live site goes into fixesPropertiesMap under
        		// the empty key, and fixesOfficialRepos is set, which reduces error reporting for
        		// the scan.
        		if (bpmUpdatesFile.getFixes().size()==0) {
        			bpmUpdatesFile.fixesPropertiesMap.put("",ifixUpdateSiteStr);
        			fixesOfficialRepos=true;
        			Utility.logIssue(MSGID_BPM_UPDATES_PROPERTIES_FILE_HAS_NO_IFIX_ENTRIES,
        										ISSUE_TYPE_INFO,"No entries in bpm_updates.file for iFixes so will redirect to live site.",issues);
        		}
        	} else {
        		// Without an updates file, the reader gets the live iFix site as its second
        		// argument and empty strings for the other two.
        		bpmUpdatesFile = new UpdateFileReader("",ifixUpdateSiteStr, "");
        		officialRepos=true;
        		fixesOfficialRepos=true;
        	}
        } catch(Exception ex) {
        	// A reader failure skips the scan; the invalid-file error then names the resolved
        	// updates file path.
        	fileParsed=false;
        }
        JSONObject data = new JSONObject();
        JSONArray fixes = new JSONArray();

        if (fileParsed) {
        	Iterator<?> fixIt = bpmUpdatesFile.fixesPropertiesMap.entrySet().iterator();
        	// fixesOfficialRepos is true both without a file and when the file listed no iFixes, so
        	// errors are suppressed whenever the live site is used.
        	iteratePropertiesMap(offeringIdsAndVersions,fixIt,fixes,issues, TAG_fix, true,false,fixesOfficialRepos);
        } else  {
    		Utility.logIssue(MSGID_INVALID_FILE,ISSUE_TYPE_ERROR,bpmUpdatesFileStr, issues);
        }
        
        // Utility.removeDuplicateFixes produces the returned list, which is then ordered by each
        // record's id; issues are ordered by ISSUE_TIMESTAMP.
        fixes = Utility.removeDuplicateFixes(fixes);
        Collections.sort(fixes, new FixJSONObjectComparator("id"));
        Collections.sort(issues, new IssuesJSONObjectComparator(ISSUE_TIMESTAMP));
        
        data.put(RETURN_JSON_KEY_FIXES, fixes);
        data.put(RETURN_JSON_KEY_ISSUES,issues);
        return data;
	 }
} //GetAvailableIFixesMethod
