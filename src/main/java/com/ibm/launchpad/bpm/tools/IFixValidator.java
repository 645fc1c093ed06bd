package com.ibm.launchpad.bpm.tools;

import com.ibm.json.java.JSONArray;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
*
* Utility that is used to parse iFix xml file and match with
* installed bpmct or bpmpc offering ids and their versions
*/
public class IFixValidator implements Constants{
	
   	public static final String COPYRIGHT = "(C) Copyright IBM Corporation 2011.";

   	public static final String TAG_fix = "fix";
   	public static final String TAG_file = "file";
   	public static final String TAG_offering = "offering";
   	public static final String TAG_applicability = "applicability";
   	public static final String ATTR_name = "name";
   	public static final String ATTR_file = "file";// files bean
   	public static final String ATTR_id = "id";// offering bean
   	public static final String ATTR_tolerance = "tolerance";// offering bean
   
	
	
	/**
	 * Method to check whether the iFix xml file has offering id and version
	 * entries as specified in patterns
	 * @param offeringIdsAndVersionsMap
	 * @param fixElement for iFix pack's element fix in xml
	 * @param fixPackURL
	 * @param issues JSON log
	 * @return true if an entry is found in iFix pack's xml file that matches with installed offering that
	 * requires fix or false 
	 */
	public static boolean iFixOfferingMatches(Map<String, Version> offeringIdsAndVersionsMap,
				Element fixElement, URL fixPackURL, JSONArray issues)
	{
		boolean fixPackOfferingMatches = false;
		NodeList fileList = fixElement.getElementsByTagName(TAG_file);
		// If there is a file that matches to the installed profile we found a
		// fix
		ArrayList<String> fileNames = new ArrayList<String>();

		for (int i = 0; i < fileList.getLength(); i++) {
			Element fileElement = (Element) fileList.item(i);
			if (fileElement!=null) {
					fileNames.add(fileElement.getAttribute(ATTR_name));
			}
		}

		Iterator<String> fileIter = fileNames.iterator();
		while (fileIter.hasNext()) {
			try {
				URL fixFileURL = new URL(fixPackURL.toExternalForm() + "/"
						+ fileIter.next());
				fixPackOfferingMatches = isApplicable(TAG_file, offeringIdsAndVersionsMap,
						fixFileURL,issues);
				if (fixPackOfferingMatches) {
					break;
				}
			} catch (Exception e) {
				Utility.logThrowable(MSGID_FIX_FILE_PROBLEM, e, issues);
			}
		}

		return fixPackOfferingMatches;
	}

    /**
     * Method to check isApplicable using installed map containing offeringId as keys 
     * and corresponding its versions as values
     * @param attributeName
     * @param offeringIdsAndVersions
     * @param fixFileURL
     * @param issues JSON log
     * @return boolean
     */
    private static boolean isApplicable(String attributeName, Map<String, Version> offeringIdsAndVersions, URL fixFileURL, JSONArray issues){
   	 
    boolean matchFound = false;
     String componentId = null;
     String tolerance = null;
     NodeList list = null;
     Document doc = null;
     Element element=null;
     NodeList child=null;
     Element offeringElement=null;
     Element applicabilityElement=null;
     
         try {
        	  	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        	  	// do not resolve external entities or DTDs from the fix file
        	  	factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	  	factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	  	factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        	  	factory.setExpandEntityReferences(false);
                DocumentBuilder builder = factory.newDocumentBuilder();
                doc = builder.parse(Utility.getInputStream(fixFileURL,issues));
                list = doc.getElementsByTagName(TAG_fix);
                
                for(int i=0;i<list.getLength(); i++){  
                      element = (Element)list.item(i);

                    child = element.getElementsByTagName(TAG_applicability);
                  
                     if(child.getLength() > 0){
	                 applicabilityElement = (Element)child.item(0);// applicability node present in fix node 
                     NodeList offeringList=applicabilityElement.getElementsByTagName(TAG_offering);
                   	 // when offering has entries, only then parse each of offering enties,
              		// otherwise continue to next <fix> entries.
                   	 
                   	for(int j=0;j<offeringList.getLength();j++){
                 		offeringElement=(Element)offeringList.item(j);
                 		componentId=offeringElement.getAttribute(ATTR_id);
                 		tolerance=offeringElement.getAttribute(ATTR_tolerance);
                        	 
                 		// log values
	                		Utility.debug("      |--Values --> instOfferingId= " +
	                				componentId + " and tolerance=" + tolerance + " for fix file:"+"  "+fixFileURL);
                         
	                		if((!componentId.isEmpty()) && (tolerance.isEmpty()) || (componentId.isEmpty()) && (!tolerance.isEmpty()))
	                		{	// can't proceed further as one of the component attr is missing
	                			Utility.logIssue(MSGID_IFIXFILE_MISSING_ENTRIES,
	                					ISSUE_TYPE_INFO,"instOfferingId= " + componentId + " and tolerance=" + tolerance + " for file " + fixFileURL, issues);	                			
	                		}
	                		else
	                		{
	                        	// Fetch file version corresponding to installed offering
	                        	Version installedOfferingVersion = offeringIdsAndVersions.get(componentId);
	                        
	                        	if(null!=installedOfferingVersion)
	                        	{
	                        		// validate version
	                        		if(Version.tolerable(installedOfferingVersion, tolerance))
	                        		{
		                        	Utility.logIssue(MSGID_IFIXFILE_MATCH_FOUND, ISSUE_TYPE_INFO,
		                        			"instOfferingId= " + componentId + 
		                        			" and tolerance="+tolerance + " for file URL="+fixFileURL, issues);
		                    			matchFound=true;
		                    			return matchFound;
	                        		}
	                        	} // if (componentId,tolerance) pair not found .. continue to next pair.
	                 		}
                   	}
                     }
                }
            }catch (Exception exception) {
       
           Utility.logThrowable(MSGID_EXC_APPLICABILITY_EXCEPTION, exception,  issues);
         }
         	return matchFound;
        }
}
