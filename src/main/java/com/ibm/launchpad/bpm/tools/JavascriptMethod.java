package com.ibm.launchpad.bpm.tools;

/**
 * 
 * The base interface for all classes that wish to be called through from the Javascript-Java bridge
 * Classes created from this interface should create classes that implement JavascriptMethod, and
 * create.  
 */
public interface JavascriptMethod {

    interface JavascriptMethodFactory {
    	JavascriptMethod createInstance();
    }

	/** the method that does the work
	 * NB Objects in and out can be null, it is up to your class
	 * to deal with a null value passed in or return.
	 * @param input A JSONObject with parameters specifc to the method or null
	 * @return The result of the operation, either a JSONObject or null
	 */
    Object execute(Object input) throws Exception;
}
