package com.ibm.launchpad.bpm.tools;

import com.ibm.json.java.JSONObject;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;

public class LocalhostCheckMethod implements JavascriptMethod {
	
    public static final String COPYRIGHT = "(C) Copyright IBM Corporation 2011, 2012.";
	
	private static final String KEY_HOSTNAME = "hostname";
	private static final String KEY_ISLOCALHOST = "isLocalhost";

	public static final LocalhostCheckMethodFactory FACTORY = new LocalhostCheckMethodFactory();
    public static class LocalhostCheckMethodFactory implements JavascriptMethodFactory {
        public JavascriptMethod createInstance() { return new LocalhostCheckMethod();  }
    }

    /**
     * Check this machine to see if the hostname is one of its network interfaces
     * 
     * @param input The JSON Object that contains the hostname that should be checked
     * 
     * @return The input JSON structure with the isLocalhost result added
     */
    public Object execute(Object input) throws Exception
    {
    	// by default if something goes haywire, we'll return false ..
    	boolean isLocalhost = false;
    	InetAddress address = null;

    	// validate the Java side
    	JSONObject inputObj = (JSONObject) input;
    	if (null == inputObj)
    	{
    		throw new IllegalArgumentException("No input data was provided");
    	}
    	
    	String hostname = (String) inputObj.get(KEY_HOSTNAME);
    	if (null == hostname)
    	{
    		throw new IllegalArgumentException("No hostname was provided");
    	}
    	
    	try {
    		address = InetAddress.getByName(hostname);
    	} catch (UnknownHostException uhe) {
    		// if the hostname isn't known, we can't figure this out .. 
    	}

    	// if we can't figure out the InetAddress 
    	if (null != address) {
    		isLocalhost = isAddressLocalhost(address);
    	}
    	
    	inputObj.put(KEY_ISLOCALHOST, isLocalhost);
    	return inputObj;
    }
    
    /**
     * Find if the given address matches any of the IP addresses of the current machine
     * 
     * @param address the InetAddress to check
     * 
     * @return True if the address is one of the IP addresses on this machine
     */
    public boolean isAddressLocalhost(InetAddress address) {
    	// first check, is this some sort of "any" address
    	// second check, is this a loopback address, IPv4 "127.x" and IPv6 "0:0:0:0:0:0:1/128"
    	// if we know we have one of these, we can answer now ..
    	boolean isLocalhost = false;
    	if (address.isAnyLocalAddress() || address.isLoopbackAddress()) {
    		isLocalhost = true;
    	} else {
    		try {
    			isLocalhost = (null != NetworkInterface.getByInetAddress(address));
    		} catch (SocketException e) {
    			// if we can't check, we can't tell ..
    			// so by default we must say "false"

    			// note, if this throws, it is likely that we have some other problems
    			e.printStackTrace();
    			isLocalhost = false;
    		}
    	}
    	
    	return isLocalhost;
    }
	
}
