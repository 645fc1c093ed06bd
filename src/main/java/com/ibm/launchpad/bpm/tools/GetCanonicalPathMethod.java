package com.ibm.launchpad.bpm.tools;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;

/**
 * Plugin method that returns the canonical path of a URL-encoded path.
 * 
 * It has one required input parameter : the path.
 * 
 * Output is the computed canonical path
 * 
 */
public class GetCanonicalPathMethod implements JavascriptMethod {
  public static final GetCanonicalPathMethodFactory FACTORY = new GetCanonicalPathMethodFactory();
 
  public static class GetCanonicalPathMethodFactory implements
      JavascriptMethodFactory {
    public JavascriptMethod createInstance() {
      return new GetCanonicalPathMethod();
    }
  }
  
  /**
   * Input arrives URL-encoded and must be decoded before resolving. getCanonicalPath resolves "."
   * and ".." and can throw IOException.
   */
  public Object execute(Object input) throws IOException {
	  String path = (String) input;
	  if (null == path || path.trim().length() < 1){
    	  throw new IllegalArgumentException("No path was provided");
      }
	  path = URLDecoder.decode(path, "UTF-8");
	  return new File(path).getCanonicalPath();
  }
}
