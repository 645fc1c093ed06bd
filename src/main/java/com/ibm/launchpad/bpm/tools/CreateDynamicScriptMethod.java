package com.ibm.launchpad.bpm.tools;

import com.ibm.json.java.JSONObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URLDecoder;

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
        
        for(Object key : encodes.keySet()) {
        	if (content.contains(key.toString())) {
        		String value = URLDecoder.decode(encodes.get(key).toString(), "UTF-8");
        		content = content.replace(key.toString(), value);
        	}
        }
        
        File file = null;
        BufferedWriter bufferedWriter = null;
        
        try{
            file = new File(fileName);
            if(encoding != null && !encoding.isEmpty()) {
                bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), encoding));
            }
            else {
                bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
            }
            bufferedWriter.write(content);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            System.err.println(e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            System.err.println(e.getMessage());
        }  
        finally{
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.flush();
                    bufferedWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    System.err.println(WRITER_CAN_NOT_BE_FLUSHED);
                }
            }
        }
        return fileName;
    }
}
