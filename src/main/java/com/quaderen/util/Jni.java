/*
 * Loads the native library "hello-jni" once, when the class is first initialized. Its functions
 * are exposed as native methods on one instance, which getInstance creates on first use and then
 * reuses.
 */
package com.quaderen.util;

import com.quaderen.PortalClient;

import org.json.JSONObject;

public class Jni {
	
	static {
		// If the library cannot be loaded, class initialization fails with UnsatisfiedLinkError,
		// so the first use of Jni throws.
		System.loadLibrary("hello-jni");
	}
	
	private static Jni instance = null;
	
	public static Jni getInstance() {
		if (instance == null) {
			instance = new Jni();
		}
		return instance;
	}
   
    public native String j1(String userName);
    public native String j1raw(String userName);
    
    public native String j1test(String userName);
    public native String j1rawtest(String userName);
 
    
    public native String j2(String userName);
    public native String j3(String partial);
    public native String j4(String partial);
    
    public native String j5(String partial);
    
    public native String j6(PortalClient portalClient, JSONObject json, String accept);
    
    public native String j7(String userName);

}
