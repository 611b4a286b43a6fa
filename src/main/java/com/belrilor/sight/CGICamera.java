/*
 * Sends CGI GET requests to a camera over HTTP and turns the response into app-wide notifications.
 * getDDNSReq and setAlarm build a URL with Uri-encoded user and password and pass it to
 * sendURLReq. sendURLReq fetches the body on a new thread, reads it into one string and runs three
 * regular expressions over it. A found DDNS host posts GET_DDNS_NOTIFICATION and a found alarm
 * value posts GET_ALARM_NOTIFICATION. Results reach callers only through NSNotificationCenter,
 * whose observers are invoked on the request thread, not the UI thread.
 */
package com.belrilor.sight;

import android.net.Uri;

import com.britera.objc.NSDictionary;
import com.britera.objc.NSNotificationCenter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.impl.client.DefaultHttpClient;

public class CGICamera {
	/**
	 * Notification names posted from sendURLReq; the userInfo key is "ddns" or "alarm".
	 */
	public final static String GET_DDNS_NOTIFICATION = "GET_DDNS_NOTIFICATION";
	public final static String GET_ALARM_NOTIFICATION = "GET_ALARM_NOTIFICATION";
	private static CGICamera cgiCamera = null;
	/**
	 * The lookbehind and lookahead keep only the text between "var ddns_host='" and "';", so
	 * group() returns the bare value. Without DOTALL, .* stays on one line but runs to the last
	 * "';" on it.
	 */
	private final static String GET_DDNS_HOST_REGEX = "(?<=var ddns_host=').*(?=';)";
	private final static String GET_DDNS_USER_REGEX = "(?<=var ddns_user=').*(?=';)";
	/**
	 * Captures everything after "=" up to the last ";" on the line, so "var alarm_motion_armed =
	 * 1;" yields " 1" with the leading space.
	 */
	private final static String GET_ALARM_REGEX = "(?<=var alarm_motion_armed =).*(?=;)";
	
	/**
	 * Lazily creates one shared instance; the class keeps no per-instance state.
	 */
	public static CGICamera shareCGICamera() {
		if (cgiCamera == null) {
			cgiCamera = new CGICamera();
		}
		return cgiCamera;
	}
	
	public void getDDNSReq(String hostString, String port, String userString, String passwordString) {
		String requestString = "http://" + hostString + ":" + port + "/get_params.cgi?user=" + Uri.encode(userString) + "&pwd=" + Uri.encode(passwordString);
		sendURLReq(requestString);
	}

	/**
	 * isAlarm is unboxed, so a null value throws NullPointerException here. Arming sends
	 * sensitivity 5 and disarming sends 0. The reply goes through the same parser, so any ddns or
	 * alarm variables it holds also post notifications.
	 */
	public void setAlarm(String hostString, String port, String userString, String passwordString, Boolean isAlarm) {
		String requestString = null;
		if (isAlarm) {
			requestString = "http://" + hostString + ":" + port + "/set_alarm.cgi?user=" + Uri.encode(userString) + "&pwd=" + Uri.encode(passwordString) + "&motion_armed=1&motion_sensitivity=5";
		} else {
			requestString = "http://" + hostString + ":" + port + "/set_alarm.cgi?user=" + Uri.encode(userString) + "&pwd=" + Uri.encode(passwordString) + "&motion_armed=0&motion_sensitivity=0";
		}
		sendURLReq(requestString);
	}
	/**
	 * Returns at once. Each call starts its own thread and its own DefaultHttpClient.
	 */
	private void sendURLReq(final String url) {

		// The password is masked before logging
		System.out.println("sendURLReq " + url.replaceAll("pwd=[^&]*", "pwd=***"));

		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				HttpClient httpclient = new DefaultHttpClient();
				InputStream instream = null;
				try {
                    HttpGet httpget=new HttpGet(url);
                    
                	httpclient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.RFC_2109);    
                    HttpResponse response;
            		response = httpclient.execute(httpget);
            		//由HttpResponse获取其中的Entity
            		 HttpEntity entity = response.getEntity();
            		if (entity != null) {
                        // Create a new InputStream with the HttpEntity
                        instream = entity.getContent();
                          
                        // convertStreamToString already closes instream in its finally block.
                        String result = convertStreamToString(instream);  
                        String hostString = getMatchRegexString(result, GET_DDNS_HOST_REGEX);
                        String userString = getMatchRegexString(result, GET_DDNS_USER_REGEX);
                        String ddnsString = "http://" + userString + '.' + hostString;
                        System.out.println("getDDNS " + ddnsString);
                        // The DDNS notification is posted only when a host was found. The alarm
                        // check below runs regardless.
                        if (hostString.length() > 0) {
	                        NSDictionary params1 = new NSDictionary("ddns", ddnsString);
	                    	NSNotificationCenter.defaultCenter().postNotification(GET_DDNS_NOTIFICATION, null, params1);
                        }
                        
                        String alarmString = getMatchRegexString(result, GET_ALARM_REGEX);                        
                        if (alarmString.length() > 0) {
	                        NSDictionary params1 = new NSDictionary("alarm", alarmString);
	                    	NSNotificationCenter.defaultCenter().postNotification(GET_ALARM_NOTIFICATION, null, params1);
                        }
                        //  Close the InputStream
                        instream.close();
                    }
                } catch (Exception e) {
                    if (instream != null)
                        try {
                            instream.close();
                        } catch (IOException e1) { e1.printStackTrace(); }
                }				
				// Reached after success and after a caught Exception, so the connection manager is
				// shut down on both paths.
				httpclient.getConnectionManager().shutdown();
			}			
		});
		thread.start();
	}
	
	/**
	 * Compiles the pattern on every call. It returns the first match, or "" when none is found,
	 * never null, so callers can call length() directly.
	 */
	private String getMatchRegexString(String srcString, String regexString) {
        Pattern pattern = Pattern.compile(regexString);  
        Matcher matcher = pattern.matcher(srcString);  
        // 查找字符串中是否有匹配正则表达式的字符/字符串 
        if (matcher.find()) {
            return matcher.group();	     		
        } 
        return "";
	}
	
	/**
	 * Joins lines with "\n", which normalises line endings and adds a trailing newline. It uses
	 * the platform default charset. A read error stops reading and returns the text read so far.
	 */
	private static String convertStreamToString(InputStream is)  
            throws IOException {  
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));  
        StringBuilder sb = new StringBuilder();  
        String line = null;  
        try {  
            while ((line = reader.readLine()) != null) {      
                sb.append(line + "\n");  
            }  
        } catch (IOException e) {  
            e.printStackTrace();  
        } finally {  
            try {  
                is.close();  
            } catch (IOException e) {  
                e.printStackTrace();  
            }  
        }  
        return sb.toString();  
    }  
}
