package com.ibm.launchpad.bpm.tools;

import com.ibm.json.java.JSONArray;

import java.net.URL;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Contains a method that will validate that the base offering defined in a fix pack metadata
 * matches one of the target offerings
 * 
 */
public class FixPackValidator implements Constants {
	public static final String ATTR_name    = "name";
	public static final String ATTR_id      = "id";
	public static final String ATTR_version = "version";
	
	public static final String NODE_NAME_baseOffering		= "baseOffering";

	/**
	 * Determines whether base offering defined in fix pack metadata matches
	 * one of the target offerings
	 * 
	 * @param offeringIdsAndVersionsMap
	 * @param fixElement
	 * @param fixPackURL
	 * @param issues
	 * @return
	 */
	public static boolean fixPackOfferingMatches(Map<String, Version> offeringIdsAndVersionsMap, Element fixElement, URL fixPackURL, JSONArray issues) {
		boolean matches = false;

		String offeringId = fixElement.getAttribute(ATTR_id);
		String offeringVersion = fixElement.getAttribute(ATTR_version);	
		
		NodeList nodes = fixElement.getChildNodes();
		
		for (int i=0; i < nodes.getLength(); i++)

		{
			Node currNode = nodes.item(i);
			String name = currNode.getNodeName();
			
			if (name.equals(NODE_NAME_baseOffering)){
				NamedNodeMap nnmAttrs = currNode.getAttributes();
				String baseOfferingId = nnmAttrs.getNamedItem(ATTR_id).getNodeValue();
				String baseOfferingVersion = nnmAttrs.getNamedItem(ATTR_version).getNodeValue();
				
				System.out.println(fixPackURL);
				if (isTolerable(offeringIdsAndVersionsMap, offeringId, offeringVersion, baseOfferingId, baseOfferingVersion, issues))
				{
					matches = true;
					return matches;
				}

				
			}
			
		} //for loop
		
		return matches;
	}
	
	/**
	 * Determines if the installed version of the offering is within the fix pack's tolerable range
	 * 
	 * @param offeringIdsAndVersionsMap
	 * @param offeringId
	 * @param offeringVersion
	 * @param baseOfferingId
	 * @param baseOfferingVersion
	 * @param issues
	 * @return
	 */

	private static boolean isTolerable(Map<String, Version> offeringIdsAndVersionsMap, 
			String offeringId, String offeringVersion, String baseOfferingId, String baseOfferingVersion, JSONArray issues)
	{
		boolean isTolerable = false;
		Version version = offeringIdsAndVersionsMap.get(offeringId);
		
		System.out.println(offeringIdsAndVersionsMap.toString());
		System.out.println("CHECK THIS offeringId:" + offeringId + " offeringVersion:" + offeringVersion + " baseOfferingId:" + baseOfferingId + " baseOfferingVersion:" + baseOfferingVersion);
		String toleranceOfFixPack = "[" + baseOfferingVersion + "," + offeringVersion + ")";
		
		//adding a check to select only tolerable fixpacks
		if (version!= null)
		{
			if (Version.tolerable(version, toleranceOfFixPack))
			{
				isTolerable = true;
			}
		}

		
		return isTolerable;
	}


}
