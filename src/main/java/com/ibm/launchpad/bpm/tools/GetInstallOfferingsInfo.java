package com.ibm.launchpad.bpm.tools;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Find installed offerings for WAS being used for the install. Note, this utility does NOT determine the product, but 
 * simply checks the location provided.
 * 
 * See if there is an installation of WAS and BPM in the WAS
 */
public class GetInstallOfferingsInfo extends AbstractMethod implements JavascriptMethod, Constants {

	public static final String COPYRIGHT = "(C) Copyright IBM Corporation 2012";
	public static final GetInstallOfferingsInfoFactory FACTORY = new GetInstallOfferingsInfoFactory();
	
	public static final String KEY_wasInstallRepositoryXmlFile = "wasInstallRepositoryXmlFile";
	public static final String KEY_instInstallRepositoryXmlFile = "instInstallRepositoryXmlFile";
	public static final String RETURN_JSON_KEY_wasOfferingId = "wasOfferigId";
	public static final String RETURN_JSON_KEY_wasOfferingVersion = "wasOfferingVersion";
	
	public static final String RETURN_JSON_KEY_instOfferingId = "instOfferigId";
	public static final String RETURN_JSON_KEY_instOfferingVersion = "instOfferingVersion";
	
	private String _wasOfferingId = null;
	private String _wasOfferingVersion = null;
	private String _wasInstallRepositoryLocation = null;
	
	private String _instOfferingId = null;
	private String _instOfferingVersion = null;
	private String _instInstallRepositoryLocation = null;
	
	/**
	 * Gathers logged exceptions for one execute call and is returned under "issues".
	 */
	JSONArray _issues = null;
	
	/**
	 * main entry point
	 * 
	 * @param data JSONObject containing runtime data, such as who called me and for what
	 * @return a JSONObject containing the results of the work
	 * @throws Exception if severe error occurs
	 */
	public Object execute(Object data) throws Exception {
		
		JSONObject executionInfo = (JSONObject) data;
		
		if (null == executionInfo) {
			throw new IllegalArgumentException("No executionInfo was provided");
		}
		
		_issues = new JSONArray();
		_wasOfferingId = null;
		_wasOfferingVersion = null;
		_wasInstallRepositoryLocation = getRequiredParamValue(executionInfo, KEY_wasInstallRepositoryXmlFile);
		_instInstallRepositoryLocation = getRequiredParamValue(executionInfo, KEY_instInstallRepositoryXmlFile);
		
		// The WAS repository is read before the install repository. A failure in one is logged to
		// issues and does not stop the other.
		determineOfferingIdAndVersion(_wasInstallRepositoryLocation, true);
		determineOfferingIdAndVersion(_instInstallRepositoryLocation, false);		
		
		JSONObject returnData = new JSONObject();
		
		returnData.put(RETURN_JSON_KEY_wasOfferingId, _wasOfferingId);
		returnData.put(RETURN_JSON_KEY_wasOfferingVersion, _wasOfferingVersion);
		returnData.put(RETURN_JSON_KEY_instOfferingId, _instOfferingId);
		returnData.put(RETURN_JSON_KEY_instOfferingVersion, _instOfferingVersion);
		returnData.put(RETURN_JSON_KEY_ISSUES, _issues);
		
		return returnData;
	}

	/**
	 * Factory class for constructing an Object for execution
	 */
	public static class GetInstallOfferingsInfoFactory implements JavascriptMethodFactory {
		public JavascriptMethod createInstance() {
			return new GetInstallOfferingsInfo();
		}
	}

	private void determineOfferingIdAndVersion(String repositoryLocation, boolean forWas) {
		
		InputStream inp = null;
		
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// setFeature throws when the parser does not support a feature. That exception reaches
			// the catch below and leaves this repository's id and version unset.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			
			// A bare path gets a "file:" prefix so URL accepts it, e.g. "/opt/was/installed.xml"
			// becomes "file:/opt/was/installed.xml". The check ignores case, so "FILE:/x" is left
			// as it is.
			if(!repositoryLocation.toLowerCase().startsWith(URL_TYPE_FILE)) {
				repositoryLocation = URL_TYPE_FILE + repositoryLocation;
			}
			
			// use a direct stream, as particular characters make it hard (including space).
			URL repositoryURL = new URL(repositoryLocation);
			URLConnection repositoryConnection = repositoryURL.openConnection();
			// Connecting and reading each give up after 3000 ms. The resulting IOException is
			// logged like any other failure.
			repositoryConnection.setConnectTimeout(TIME_OUT);
			repositoryConnection.setReadTimeout(TIME_OUT);
		
			inp = repositoryConnection.getInputStream();
			
			Document doc = builder.parse(inp);
			NodeList list;
			Element elm;
			
			list = doc.getElementsByTagName("repositoryDigest");
			// The document must contain a repositoryDigest element. Without one, elm is null and
			// the next call throws before any offering is read.
			elm = (Element) list.item(0);
			elm.getAttributes();
			
			// how many offerings...should check this!
			NodeList offeringList = doc.getElementsByTagName("offering");
			// Only the first offering in document order is used. An absent id or version attribute
			// yields an empty string, not null.
			elm = (Element) offeringList.item(0);
			if (forWas) {
				_wasOfferingId = elm.getAttribute("id");
				_wasOfferingVersion = elm.getAttribute("version");
			} else {
				_instOfferingId = elm.getAttribute("id");
				_instOfferingVersion = elm.getAttribute("version");
			}
		} catch (Exception thr) {
			// Any failure is recorded in issues rather than thrown, so execute still returns a
			// result.
			Utility.logThrowable(MSGID_UNEXPECTED_EXCEPTION, thr, _issues);	
		} finally {
			if (null != inp) {
				try {
					inp.close();
				} catch (IOException io) {
					// do nothing
				}
			}
		}
	}
}
