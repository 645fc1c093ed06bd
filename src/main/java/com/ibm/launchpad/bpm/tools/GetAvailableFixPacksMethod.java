/*
 * Finds the fix packs available to an installed offering and returns them, with a list of issues,
 * as a JSON object. execute decodes the request parameters and builds a map from offering id to
 * Version for the offerings named by the inst and was parameters. It then reads repository
 * locations from the updates file, or uses the live update site when that file is missing or lists
 * no fix packs. iteratePropertiesMap walks each location, reads repository XML from local files or
 * over a URL connection, and turns each tag element into a JSON record that FixPackValidator may
 * filter and getOfferingName labels. Problems are appended to one shared issues array rather than
 * thrown. execute must set fixpackUpdateSiteStr before the scan runs.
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
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class GetAvailableFixPacksMethod extends AbstractFixUpdate implements JavascriptMethod,Constants {
	/**
	 * Shared factory; each createInstance call returns a new object, so the per-request
	 * fixpackUpdateSiteStr field is not shared between requests.
	 */
	public static final GetAvailableFixPacksMethodFactory FACTORY = new GetAvailableFixPacksMethodFactory();
	public static final String COPYRIGHT = "(C) Copyright IBM Corporation 2011.";
	/**
	 * Decoded live update site. iteratePropertiesMap compares entry values against it with equals,
	 * so it must be set before the scan or that comparison throws on null.
	 */
	private String fixpackUpdateSiteStr; //Set in execute
	/**
	 * Element and attribute names that getOfferingName matches in repository XML: a property whose
	 * name ends with OFFERING_NAME_SUFFIX, inside a dictionary whose lang is LANG_default,
	 * supplies the offering name.
	 */
	private static String NODE_NAME_property="property";
	private static String NODE_NAME_dictionary="dictionary";
	private static String ATTR_NAME_name="name";
	private static String ATTR_NAME_value="value";
	private static String NAMED_ITEM_lang="lang";
	private static String OFFERING_NAME_SUFFIX="Offering.name";
	private static String LANG_default="default";
	
    public static class GetAvailableFixPacksMethodFactory implements JavascriptMethod.JavascriptMethodFactory {
        public JavascriptMethod createInstance() {
            return new GetAvailableFixPacksMethod();
        }
    }
    
    //forFixPack enables the fix pack offering/tolerance check for each discovered offering.
	public void iteratePropertiesMap(Map<String,Version> offeringIdsAndVersionsMap, Iterator<?> fixPackIt,
				JSONArray fixes, JSONArray issues, String tag, boolean inform, boolean forFixPack, boolean disableErrWar) {	

    			// Each entry value is one repository location string, and the whole entry is
    			// passed only to handleInvalidRepository. The loop classifies the location as a
    			// supported URL, an existing path, both or neither, reads XML locally or from the
    			// web, and adds one record per tag element that passes the optional check.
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
    					// The protocol is accepted if the list holds it as parsed or upper-cased;
    					// for example, "http" passes when the list contains "http" or "HTTP". A
    					// rejected protocol logs a warning, but the entry is still used if it
    					// names an existing path.
    					if (!supportedProtocolList.contains(protocol) && !supportedProtocolList.contains(url.getProtocol().toUpperCase())){
    						Utility.logIssue(MSGID_URL_PROTOCOL_UNSUPPORTED,ISSUE_TYPE_WARNING,url.toExternalForm(), issues);
    						isValidURL=false;
    					}
    				} catch(MalformedURLException e) {
    					//Ignore as may not be a hyperlink
    					isValidURL=false;
    				}
    				// Every value is also tried as a file path. For example, "/opt/repo" fails URL
    				// parsing for lack of a protocol but sets isLocal when that path exists.
    				try {
    					File testFile=new File(repValue);
    					isLocal=testFile.exists();
    				}catch (Exception ex){
    					isLocal=false;
    				}
    				// Neither a usable URL nor an existing path: with errors enabled the entry is
    				// reported as an invalid repository. With them disabled, only the live update
    				// site itself earns a warning and other entries are skipped silently.
    				if (!isValidURL && !isLocal) {
    					if (!disableErrWar) {
    						handleInvalidRepository(FIX_PACK_PREFIX,pairs, issues);
    						continue;
    					}
    					if (fixpackUpdateSiteStr.equals(origRepValue)) { 
    						Utility.logIssue(MSGID_LIVE_REPOSITORY_UNREACHABLE,ISSUE_TYPE_WARNING,fixpackUpdateSiteStr, issues);
    					}
    					continue;
    				}
    				// isReachable is computed before isLocal is overwritten, so an existing path
    				// counts as reachable without a network check; only other URLs go through
    				// Utility.isReachable.
    				boolean isLocalUrl = (url!=null)? Utility.isLocalFile(url):false;
    				boolean isReachable = ((isLocal)?true: ((url!=null)? Utility.isReachable(url):false));
    				// For a supported URL, isLocal now follows Utility.isLocalFile; otherwise it
    				// keeps the file test. Tracing "/opt/repo": isValidURL is false, isLocal is
    				// true, isLocalUrl is false and isReachable is true, so the local branch lists
    				// "/opt/repo" as given.
    				isLocal= ((isValidURL)?isLocalUrl:isLocal);
    				if (isLocal || isLocalUrl){
    					List<File> files=null;
    					boolean isValidTraverse=true;
    					try {
    						// A local URL is listed through its path component and a plain path as
    						// written. An empty result is reported as an invalid repository unless
    						// errors are disabled, and a listing IOException is reported the same
    						// way further down.
    						files = listRepositoryXMLFiles(isLocalUrl ? url.getPath() : (String)pairs.getValue());
    						if (files.isEmpty() && !disableErrWar) handleInvalidRepository(FIX_PACK_PREFIX,pairs, issues);
    					} catch(IOException e) {
    						isValidTraverse=false;
    	    			}
    					if (isValidTraverse){
    		    			for(File file : files) {
    		    				// A record's repository is the parent folder of the XML file it
    		    				// came from.
    		    				String repository = file.getParent();
    		
    		    		        try {
    		    		            // A new factory per file with external general and parameter
    		    		            // entities turned off. If the parser lacks either feature,
    		    		            // setFeature throws ParserConfigurationException, this file is
    		    		            // skipped with a logged issue, and the loop moves on.
    		    		            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    		    		            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		    		            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		    		            DocumentBuilder builder = factory.newDocumentBuilder();
    		
    		    		            try {
    		    		                Document doc = builder.parse(file);
    		    		            	// Every element with the requested tag, at any depth,
    		    		            	// becomes a candidate; getAttribute returns an empty
    		    		            	// string for a missing id or version.
    		    		            	NodeList list = doc.getElementsByTagName(tag);
    		    		            	for(int i=0; i<list.getLength(); i++) {
    		    		            		Element element = (Element)list.item(i);
    		    		            		String id = element.getAttribute("id");
    		    		            		String version = element.getAttribute("version");
    		    		            		
    		    		            		JSONObject fixPack = new JSONObject();
    		    		            		fixPack.put("repository", repository);   		    		            		
    		    		            		fixPack.put("id", id);
    		    		            		fixPack.put("version", version);
    		    		            		fixPack.put("local", true);
    		    		            		String msgId=MSGID_FIX_DISCOVERED;
    		    		            		boolean doAdd=true;
    		    		            		// Only with forFixPack is the element checked against
    		    		            		// the offering map, using the file's parent folder as
    		    		            		// a file URL. On a mismatch the record is dropped and
    		    		            		// the info message says it was found but did not
    		    		            		// match.
    		    		            		if (forFixPack) {
	    		    		            		if (!FixPackValidator.fixPackOfferingMatches(offeringIdsAndVersionsMap, element, (new File(file.getParent())).toURI().toURL(), issues)){								
	    		    		            			doAdd=false;
	    		    		            			msgId=MSG_FIXPACK_DISCOVERED_BUT_WRONG_OFFERING_OR_TOLERANCE;								
	    		    		            		}
    		    		            		}
    		    		            		if (doAdd) {
    		    		            			// The offering name is looked up only for kept
    		    		            			// records; it is empty when the element has no
    		    		            			// matching default-language property.
    		    		            			String offeringName = getOfferingName(element,issues);
    		    		            			fixPack.put("offeringname",offeringName);
    		    		            			fixes.add(fixPack);
    		    		            		}
    		    		            		// With inform set, one info issue carrying the id is
    		    		            		// logged per element found, whether kept or not.
    		    		            		if (inform)  Utility.logIssue(msgId,ISSUE_TYPE_INFO,id, issues);
    		    		            	}
    		    		            	
    		    		            } catch (IOException e) {
    		    		                // Read failures for local files are logged as issues unless
    		    		                // errors are disabled, and the remaining files are still
    		    		                // read.
    		    		                e.printStackTrace();
    		    		                if (!disableErrWar) Utility.logThrowable(MSGID_GENERIC_EXCEPTION,e,issues);
    		    		            }
    		    		        } catch (ParserConfigurationException e) {
    		    		            e.printStackTrace();
    		    		            // Unlike read failures, configuration and parse errors are
    		    		            // logged even when disableErrWar is set; either way the loop
    		    		            // continues with the next file.
    		    		            Utility.logThrowable(MSGID_GENERIC_EXCEPTION,e,issues);
    		    				} catch (SAXException e) {
    		    		            e.printStackTrace();
    		    		            Utility.logThrowable(MSGID_GENERIC_EXCEPTION,e,issues);
    		    				}
    		    		                    
    		    			} //for
    					}//if isValidTraverse
    					else if (!disableErrWar) {
    						handleInvalidRepository(FIX_PACK_PREFIX,pairs, issues);
    					}
    			    } else { //Not a local file...
    					if (isReachable) {
		    				// listWebFiles expands the location into pairs of repository label and
		    				// document URL. The label becomes the record's repository, and each
		    				// URL is fetched on its own.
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
									// Both timeouts use TIME_OUT, so an unresponsive server fails
									// this document with an IOException instead of stalling the
									// scan.
									conn.setConnectTimeout(TIME_OUT);
									conn.setReadTimeout(TIME_OUT);
									InputStream inp = conn.getInputStream();
		    					
									
									Document doc;
									try {
										// The stream is closed in finally, so it is released even
										// when parsing throws.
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
		    		            		if (forFixPack) {
		    		            		
			    		            		// The validator's base URL is the document URL with
			    		            		// "/../" appended, so a document URL U becomes U/../.
			    		            		// Local files pass their parent folder instead.
			    		            		if (!FixPackValidator.fixPackOfferingMatches(offeringIdsAndVersionsMap, element,
			    		            				new URL(docURL.toExternalForm()+"/../"), issues)) {								
			    		            			doAdd=false;
			    		            			msgId=MSG_FIXPACK_DISCOVERED_BUT_WRONG_OFFERING_OR_TOLERANCE;								
			    		            		}
		    		            		}
		    		            		
		    		            		if (doAdd) {
		    		            			String offeringName = getOfferingName(element,issues);
		    		            			fixPack.put("offeringname",offeringName);
		    		            			fixes.add(fixPack);
		    		            		}
		    		            		if (inform) Utility.logIssue(msgId,ISSUE_TYPE_INFO,id, issues);
		    		            	}
									
		    		            } catch (IOException e) {
		    		            	// Fetch and read failures for a web document vanish without
		    		            	// trace when errors are disabled; parser failures below are
		    		            	// logged regardless.
		    		            	if (!disableErrWar) Utility.logThrowable(MSGID_GENERIC_EXCEPTION,e,issues);
		    		            }
		    		        } catch (ParserConfigurationException e) {
		    		        	Utility.logThrowable(MSGID_GENERIC_EXCEPTION,e,issues);
		    				} catch (SAXException e) {
		    					Utility.logThrowable(MSGID_GENERIC_EXCEPTION,e,issues);
		    				}
		    		        }//for    				    		             
    					} else if (!disableErrWar) {
    						// An unreachable remote location is an invalid repository when errors
    						// are enabled. With errors disabled, only the live update site itself
    						// produces the unreachable warning.
    						handleInvalidRepository(FIX_PACK_PREFIX,pairs, issues);
    					} else  if (fixpackUpdateSiteStr.equals(origRepValue)) {
    						Utility.logIssue(MSGID_LIVE_REPOSITORY_UNREACHABLE,ISSUE_TYPE_WARNING,fixpackUpdateSiteStr, issues);
    					}
    			    }   						
    					
    			} //while		
	}

    
    /**
     * Scans the element's direct dictionary children. Within those whose lang is "default", it
     * checks property children whose name ends in "Offering.name", and the last such value wins.
     * For example, a property named "abc.Offering.name" with value "My Offering" yields "My
     * Offering", and "" is returned when nothing matches. The issues argument is not written to.
     */
    private String getOfferingName(Element element, JSONArray issues) {
    	String offeringName = "";
    	NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
           Node currNode = children.item(i);
           String currNodeName = currNode.getNodeName();
           if (currNodeName.equals(NODE_NAME_dictionary)){
              NodeList dictNodeChildren = currNode.getChildNodes();
              for (int j = 0; j < dictNodeChildren.getLength();j++){
                 NamedNodeMap currNodeAttrs = currNode.getAttributes();
                 // The lang attribute is read once per dictionary child, including text nodes, and
                 // only "property" children are used. getNamedItem returns null when lang, name or
                 // value is absent, and the getNodeValue call would then throw
                 // NullPointerException out of the whole scan.
                 String lang = currNodeAttrs.getNamedItem(NAMED_ITEM_lang).getNodeValue();               
                 if (lang.equals(LANG_default)) {
                   Node propNode = dictNodeChildren.item(j);                
                   String propNodeName = propNode.getNodeName();
                   if (propNodeName.equals(NODE_NAME_property)) {
                         NamedNodeMap propAttrs = propNode.getAttributes(); 
                         String propName = propAttrs.getNamedItem(ATTR_NAME_name).getNodeValue();
                         String propValue = propAttrs.getNamedItem(ATTR_NAME_value).getNodeValue();
                         if (propName.endsWith(OFFERING_NAME_SUFFIX)){
                        	 offeringName = propValue;
                         }
                   }
                 }
              }      
           }       
        }    
    	return offeringName;
    }
   
    /**
     * Expects a JSONObject of request parameters and rejects null with IllegalArgumentException.
     * Returns a JSONObject holding the fix pack records and the sorted issues; an unreadable
     * updates file becomes an error issue rather than an exception.
     */
    public Object execute(Object input) throws IOException{   
    	JSONArray issues = new JSONArray();
    	   	
        JSONObject executionInfo = (JSONObject) input;
        if (null == executionInfo) {
            throw new IllegalArgumentException("No executionInfo was provided");
        }   
        
        String bpmUpdatesFileStr = getRequiredParamValue(executionInfo, KEY_bpmUpdatesFile);
        // The decoded file name is prefixed with the SYSTEM_PROP_USER_HOME system property and a
        // slash; for example, "a%2Fb.txt" with that property set to H becomes "H/a/b.txt".
        bpmUpdatesFileStr = System.getProperty(SYSTEM_PROP_USER_HOME)+"/"+URLDecoder.decode(bpmUpdatesFileStr,CHARSET_UTF8);
        
        fixpackUpdateSiteStr = getRequiredParamValue(executionInfo, KEY_fixpackUpdateSite);
        // Decoded once here, because iteratePropertiesMap compares raw entry values against this
        // string with equals.
        fixpackUpdateSiteStr = URLDecoder.decode(fixpackUpdateSiteStr,CHARSET_UTF8);

        // Maps offering id to installed Version for the validator; if both ids are equal, only the
        // second version is kept.
        Map<String,Version> offeringIdsAndVersions = new HashMap<String,Version>(4);

        String instOfferingIdStr = getRequiredParamValue(executionInfo, KEY_instOfferingId);        
        String instVersionStr = getRequiredParamValue(executionInfo, KEY_instVersion);
        offeringIdsAndVersions.put(instOfferingIdStr,new Version(instVersionStr));
        
        // Read without the required-parameter check, so it may be null, which HashMap accepts as a
        // key; the version is still required.
        String wasOfferingId = (String)executionInfo.get(KEY_wasOfferingId); //Make this optional
        String wasVersionStr = getRequiredParamValue(executionInfo, KEY_wasVersion);
        offeringIdsAndVersions.put(wasOfferingId,new Version(wasVersionStr));

        //Check to see if live is required..
        boolean bpmUpdateFileExists = (new File(bpmUpdatesFileStr)).exists();
        boolean fileParsed=true;
        boolean officialRepos=false;
        boolean fixesOfficialRepos=false;
        
        UpdateFileReader bpmUpdatesFile=null;       
        try {
        	// An existing file supplies the repositories, and the live site is added under the
        	// empty key only when the file lists no fix packs. Without a file, a reader is built
        	// around the live site alone.
        	if (bpmUpdateFileExists) {
        		bpmUpdatesFile = new UpdateFileReader(bpmUpdatesFileStr);
        		if (bpmUpdatesFile.getFixPacks().size()==0) {
        			bpmUpdatesFile.fixPacksPropertiesMap.put("",fixpackUpdateSiteStr);
        			fixesOfficialRepos=true;
        			Utility.logIssue(MSGID_BPM_UPDATES_PROPERTIES_FILE_HAS_NO_FIXPACK_ENTRIES,
        										ISSUE_TYPE_INFO,"No entries in bpm_updates.file for FIXPACKS so will redirect to live site.",issues);
        		}
        	} else {
        		// officialRepos becomes disableErrWar below, so error and warning reporting is
        		// reduced only when no updates file exists, not when the file merely lacked fix
        		// pack entries.
        		bpmUpdatesFile = new UpdateFileReader(fixpackUpdateSiteStr,"","");
        		officialRepos=true;
        		fixesOfficialRepos=true;
        	}
        } catch(Exception ex) {
        	// Any failure while building the reader skips the scan, and an invalid-file error
        	// naming the resolved path is logged instead.
        	fileParsed=false;
        }
        JSONObject data = new JSONObject();
        JSONArray fixPacks = new JSONArray();

        if (fileParsed) {
        	Iterator<?> fixPackIt = bpmUpdatesFile.fixPacksPropertiesMap.entrySet().iterator();
        	// Scans with the offering tag, inform on and the fix pack offering check on, filling
        	// fixPacks and the shared issues array.
        	iteratePropertiesMap(offeringIdsAndVersions,fixPackIt,fixPacks,issues, TAG_OFFERING, true,true, officialRepos);
    	} else  {
    		Utility.logIssue(MSGID_INVALID_FILE,ISSUE_TYPE_ERROR,bpmUpdatesFileStr, issues);
    	}
        // The scanned records pass through Utility.stripLowerLevelFixPacks, whose result is
        // returned; issues are ordered by ISSUE_TIMESTAMP.
        fixPacks = Utility.stripLowerLevelFixPacks(fixPacks);
        Collections.sort(issues, new IssuesJSONObjectComparator(ISSUE_TIMESTAMP));

        data.put(RETURN_JSON_KEY_FIXPACKS, fixPacks);
        data.put(RETURN_JSON_KEY_ISSUES, issues);
        return data;
	 }

} //GetAvailableFixPacksMethod
