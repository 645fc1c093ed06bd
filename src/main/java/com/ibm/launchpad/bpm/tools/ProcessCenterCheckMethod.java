package com.ibm.launchpad.bpm.tools;

import com.ibm.json.java.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.StringTokenizer;

public class ProcessCenterCheckMethod implements JavascriptMethod {
	
    public static final String COPYRIGHT = "(C) Copyright IBM Corporation 2011, 2012.";
	

	public static final ProcessCenterCheckMethodFactory FACTORY = new ProcessCenterCheckMethodFactory();
    public static class ProcessCenterCheckMethodFactory implements JavascriptMethodFactory {
        public JavascriptMethod createInstance() { return new ProcessCenterCheckMethod();  }
    }

	public static final String KEY_password = "password";
	public static final String KEY_hostname = "hostname";
	public static final String KEY_port = "port";
	public static final String KEY_username = "username";
	
	private static final int HEADER_SIZE = 8;
    private static final int HEADER_LENGTH = 20;
    private static final int BUFFER_SIZE = 4096;
    

    /**
     * Read the HTTP headers from the socket's input stream
     * 
     * @param in The BufferedInputStream from the socket
     * 
     * @return HashMap of the header names and values
     * 
     * @throws IOException If the socket's input is somehow corrupted
     */
    private HashMap<String,String> readHeaders( BufferedInputStream in ) throws IOException {

        InputStreamReader input = new InputStreamReader( in, "ASCII" );
        HashMap<String,String> headers = new HashMap<String,String> ( HEADER_SIZE );
        String rawRequest;
        try {
            // Read the first line...
            rawRequest = readLine( input, true);
            StringTokenizer st = new StringTokenizer(rawRequest);
            headers.put("HTTP_TYPE", st.nextToken().toUpperCase());
            headers.put("STATUS", st.nextToken());

            // read the rest; if the input unexpectely runs out or
            // the stream is corrupted an IOException will be thrown
            String header;
            while (true) {
                header = readLine(input, false);

                if (header.equals(""))
                    return headers;

                processHeader(header, headers);
            }
        } catch (Exception ex) {
        }

        return headers;
    }

    /**
     * Helper method: process the header into (key, value) pairs and
     * put the values into the table of headers
     * 
     * @param header The header string
     * @param headers The hash table where the header key/values are stored
     */
    private void processHeader(String header, HashMap<String, String> headers) {
        int split = header.indexOf(':', 3);
        if (split == -1)
            return;

        String key = header.substring(0, split);
        String val = header.substring(split + 1).trim();
        headers.put(key, val);
    }

    /**
     * Helper method: read a line from the given InputStreamReader and return a
     * String. This method understands HTTP line-breaking conventions, ignoring
     * '\r' and returning when it sees '\n'
     * 
     * @param r InputStreamReader to read from
     * @param multiLine flag when you're expecting a blank line
     * 
     * @return String read from the InputStream
     * 
     * @throws IOException if the input suddenly stops
     */
    private String readLine(Reader r, boolean multiLine) throws IOException {
        StringBuffer buffer = new StringBuffer(HEADER_LENGTH);
        int c;
        while (true) {
            c = r.read();
            if (c == '\r')
                continue;
            if (c == '\n') {
                if (buffer.length() == 0 && multiLine)
                    continue;
                return buffer.toString();
            }
            if (c == -1) {
                return buffer.toString();
            }
            buffer.append((char) c);
        }
    }

	/**
	 * Send a POST with the user credentials to the j_security_check form
	 * 
	 * @param outStream the writer for the socket opened to the server
	 * @param userId the user name
	 * @param password the password
	 * 
	 * @throws IOException if the processCenter server could not be reached.
	 */
	private void postUserCredentials(BufferedWriter outStream, String userId, String password) throws IOException{
		
		  // Creating post request
	      String securityCheck = "/j_security_check";
	      String body = URLEncoder.encode("j_username", "UTF-8")+"="+URLEncoder.encode(userId, "UTF-8");
	      body=body+"&"+URLEncoder.encode("j_password", "UTF-8")+"="+URLEncoder.encode(password, "UTF-8");

		  outStream.write("POST "+securityCheck+" HTTP/1.0\r\n");
		  outStream.write("Content-Length: "+ body.length() +"\r\n");
		  outStream.write("Content-Type: application/x-www-form-urlencoded\r\n");
		  outStream.write("\r\n");
		  outStream.write(body);
		  outStream.flush();

	}


	


    /**
     * Log into the Process Center server to check the host information and credentials
     * 
     * @param input The JSON Object that contains the hostname, port, username and password
     * 
     * @return A JSON structure that contains the results of the operation
     * 
     * @throws IOException
     */
    public Object execute(Object input) throws IOException
    {
    	HashMap<String,String> responseHdrs = null;

    	String password=null;
    	String hostname=null;
    	String username=null;
    	String port_string=null;

    	JSONObject executionInfo = (JSONObject) input;
    	if (null == executionInfo)
    	{
    		throw new IllegalArgumentException("No executionInfo was provided");
    	}

    	hostname = (String) executionInfo.get(KEY_hostname);
    	if ((null == hostname) || (hostname.trim().length() < 1))
    	{
    		throw new IllegalArgumentException("No hostname was provided");
    	}

    	hostname = URLDecoder.decode(hostname, "UTF-8");

    	port_string = (String) executionInfo.get(KEY_port);
    	if ((null == port_string) || (port_string.trim().length() < 1))
    	{
    		throw new IllegalArgumentException("No port was provided");
    	}

    	port_string = URLDecoder.decode(port_string, "UTF-8");
    	int port = Integer.parseInt(port_string);

    	username = (String) executionInfo.get(KEY_username);
    	if ((null == username) || (username.trim().length() < 1))
    	{
    		throw new IllegalArgumentException("No username was provided");
    	}

    	username = URLDecoder.decode(username, "UTF-8");
    	
    	password = (String) executionInfo.get(KEY_password);
    	if ((null == password) || (password.trim().length() < 1))
    	{
    		throw new IllegalArgumentException("No password was provided");
    	}

    	password = URLDecoder.decode(password, "UTF-8");
    	
        // Create socket and stream objects
        Socket socket = null;
        BufferedInputStream in;
        BufferedWriter wr;
        boolean validHostInfo = true;  // assume proh host info provided is valid
        boolean authenticated = false; // assume login wasn't authorized until test confirms it.
        try{
        	socket = new Socket(hostname, port);
        	in = new BufferedInputStream(socket.getInputStream(), BUFFER_SIZE);
        	wr = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF8"));
            
            postUserCredentials(wr,username,password);
            responseHdrs = readHeaders( in );
            
            String statusCode = responseHdrs.get("STATUS");
            if ("302".equals(statusCode) || "404".equals(statusCode)) {
            	authenticated = true;
            }
            else if ("500".equals(statusCode)) {
            	authenticated=false;
            }
            
            in.close();
            wr.close();
         } catch (UnknownHostException ex){
        	// Probably hostname or port is invalid
        	 validHostInfo=false;
         } catch (IOException ex){
        	// Probably hostname or port is invalid
        	 validHostInfo=false;
         } finally {
        	 if (socket != null) socket.close();
         }
     	//Preparing data to return
     	JSONObject data = new JSONObject(); // "data":{... }
     	
     	data.put("PC_HOST", validHostInfo);
     	data.put("PC_LOGIN", authenticated);
     	
        return data;
    }




}
