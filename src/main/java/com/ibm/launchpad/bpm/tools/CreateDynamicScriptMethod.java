/*
 * Fills placeholders in script text from a map of URL-encoded values, writes the result to the
 * named file and returns the file name; the static FACTORY hands out a new instance on each
 * createInstance call.
 */
package com.ibm.launchpad.bpm.tools;

import com.ibm.json.java.JSONObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URLDecoder;
import java.nio.charset.Charset;

/**
 * Writes script content to a file, after replacing each key of "encodes"
 * found in the content with its URL-decoded value.
 */
public class CreateDynamicScriptMethod implements JavascriptMethod {

    public static final String COPYRIGHT = "© Copyright Example Vendor 2013.";
    private static final String WRITER_CAN_NOT_BE_FLUSHED = "BufferedWriter can not be flushed.";
    public static final CreateDynamicScriptMethodFactory FACTORY = new CreateDynamicScriptMethodFactory();
    
    public static class CreateDynamicScriptMethodFactory implements JavascriptMethodFactory {
        @Override
        public JavascriptMethod createInstance() {
            return new CreateDynamicScriptMethod();
        }
    }
      
    @Override
    public Object execute(Object input) throws IOException {
        JSONObject json = (JSONObject) input;
        String fileName = (String) json.get("fileName");
        String content = (String)json.get("content");
        String encoding = (String) json.get("encoding");
        JSONObject encodes = (JSONObject) json.get("encodes");
        
        // Placeholders are replaced in keySet order, each on the already-updated text, so a
        // decoded value that contains a later key gets replaced too; missing content or encodes
        // makes this loop throw NullPointerException.
        for(Object key : encodes.keySet()) {
        	if (content.contains(key.toString())) {
        		// Decoding turns '+' into a space and %xx escapes into UTF-8 bytes, e.g. "a%20b+c"
        		// becomes "a b c"; a broken escape throws IllegalArgumentException.
        		String value = URLDecoder.decode(encodes.get(key).toString(), "UTF-8");
        		content = content.replace(key.toString(), value);
        	}
        }
        
        File file = null;
        BufferedWriter bufferedWriter = null;
        
        try{
            file = new File(fileName);
            // Without an encoding the platform default charset is used; either way
            // FileOutputStream replaces any existing file content.
            if(encoding != null && !encoding.isEmpty()) {
                // the encoding is looked up before the file is opened, so an unknown one leaves the file as it was
                Charset charset = Charset.forName(encoding);
                bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), charset));
            }
            else {
                bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
            }
            bufferedWriter.write(content);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            System.err.println(e.getMessage());
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            System.err.println(e.getMessage());
            throw e;
        }  
        finally{
            // The flush sits in a try whose finally closes the writer, so the file is closed even
            // if flushing throws.
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                    System.err.println(WRITER_CAN_NOT_BE_FLUSHED);
                    throw e;
                } finally {
                    bufferedWriter.close();
                }
            }
        }
        // Returns the fileName exactly as it was given, not a resolved path.
        return fileName;
    }
}
