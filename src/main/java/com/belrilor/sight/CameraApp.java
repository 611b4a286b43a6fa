/*
 * Keeps the application-wide set of cameras, sorts each one into alarm, online or offline queues
 * as camera notifications arrive, and saves the set as XML in a private file. On creation it
 * subscribes to two camera notifications, loads the saved list, puts every loaded camera in the
 * offline queue and starts it. The status handlers then move cameras between queues and post
 * IpCameraStatusChanged or IpCameraAddOrDelete so screens can redraw. camera_temp_list holds
 * cameras that GetCamera can find but SaveConfig never writes. AddCamera and DeleteCamera rewrite
 * the file each time.
 */
package com.belrilor.sight;

import android.app.Application;
import android.content.Context;
import android.util.Xml;

import com.britera.objc.NSNotification;
import com.britera.objc.NSNotificationCenter;
import com.britera.objc.NSSelector;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xmlpull.v1.XmlSerializer;

public class CameraApp extends Application{
	/**
	 * Names of the notifications this class posts; IpCameraAddOrDelete is also posted after alarm
	 * changes, not only after list edits.
	 */
	static final String IpCameraAddOrDelete = "AppCameraAddOrDelete";
	static final String IpCameraStatusChanged = "AppCameraStatusChanged";
	
	final String strConfigFileName = "config.txt";
	
	/**
	 * Saved cameras; onCreate replaces this list with the one readConfig returns. The handlers
	 * below move a camera between the three queues so that it normally sits in just one of them.
	 */
	List<IpCamera> camera_list = new ArrayList<IpCamera>();
	Queue<IpCamera> camera_alarm_list = new ConcurrentLinkedQueue<IpCamera>();
	Queue<IpCamera> camera_online_list = new ConcurrentLinkedQueue<IpCamera>();
	Queue<IpCamera> camera_offline_list = new ConcurrentLinkedQueue<IpCamera>();
	/**
	 * Cameras registered through AddTempCamera; OnCameraStatusChanged skips them and SaveConfig
	 * does not write them.
	 */
	Queue<IpCamera> camera_temp_list = new ConcurrentLinkedQueue<IpCamera>();
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// The selector strings must match the handler method names OnCameraStatusChanged and
		// OnCameraAlarmStatusChanged.
		NSNotificationCenter nc= NSNotificationCenter.defaultCenter();
		nc.addObserver(this, 
				new NSSelector("OnCameraStatusChanged"), 
				"IPCamera_CameraStatusChanged_Notification", 
				null);
		
		nc.addObserver(this,
				new NSSelector("OnCameraAlarmStatusChanged"),
				"IPCamera_AlarmStatusChanged_Notification",
				null);
		
		// If the file is missing, openFileInput throws and camera_list stays the empty list from
		// its initializer; parse errors are handled inside readConfig, which then returns a new
		// empty list.
		try {
			FileInputStream in = openFileInput(strConfigFileName);
			camera_list = readConfig(in);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		
		// Every loaded camera begins offline and moves to online only once a CONNECTED status
		// notification arrives for it.
		for(Iterator<IpCamera> it = camera_list.iterator(); it.hasNext();) {
			IpCamera tempCamera = it.next();
			camera_offline_list.add(tempCamera);
			tempCamera.start();
		}
		
	}
	
	/**
	 * Moves a camera according to the status in userInfo and posts IpCameraStatusChanged only when
	 * a queue actually changed. Example: a CONNECTED note for an offline camera removes it from
	 * offline and adds it to online, so need_notify is true; a repeat of the same note changes
	 * nothing and posts nothing.
	 */
	public void OnCameraStatusChanged(NSNotification note) {
		IpCamera camera = (IpCamera)note.object();
		if(camera_temp_list.contains(camera))
			return;
		
		boolean need_notify = false;
		if(note.userInfo().get("status").toString().equals("CONNECTED")) {
			if(camera_offline_list.contains(camera)) {
				need_notify = true;
				camera_offline_list.remove(camera);
			}
			
			// A camera in alarm stays there; it is online as well, and shows in one group only.
			if(!camera_online_list.contains(camera) && !camera_alarm_list.contains(camera)) {
				need_notify = true;
				camera_online_list.add(camera);
			}
		}
		else {
			// Any status other than CONNECTED counts as a disconnect, and it only applies to
			// cameras still in camera_list.
			if(!camera_list.contains(camera)) {
				return;
			}
			
			if(camera_online_list.contains(camera)) {
				need_notify = true;
				camera_online_list.remove(camera);
			}
			
			if(!camera_offline_list.contains(camera)) {
				need_notify = true;
				camera_offline_list.add(camera);
			}
			
			// A lost connection also clears an alarm, leaving the camera only in the offline
			// queue.
			if(camera_alarm_list.contains(camera)) {
				need_notify = true;
				camera_alarm_list.remove(camera);
			}
		}
		
		if(need_notify) {
			NSNotificationCenter.defaultCenter().postNotification(IpCameraStatusChanged, null);
		}
	}
	
	
	public void OnCameraAlarmStatusChanged(NSNotification note) {
		String monitorValue = note.userInfo().get("value").toString();
		IpCamera camera = (IpCamera)note.object();
		alarmStatusChangedHandler(monitorValue, camera);	
	}
	
	/**
	 * Acts only on cameras in the online or alarm queue, so offline cameras ignore alarm changes.
	 * Any value other than NONE moves the camera from online to alarm; NONE moves it back.
	 * Example: an online camera with a non-NONE value is added to alarm and removed from online.
	 */
	private void alarmStatusChangedHandler(String monitorValue,
			IpCamera camera) {
		if(camera_online_list.contains(camera)||camera_alarm_list.contains(camera)){
			if(!monitorValue.equals("NONE")){
				if(!camera_alarm_list.contains(camera))
					camera_alarm_list.add(camera);
				if(camera_online_list.contains(camera))
					camera_online_list.remove(camera);
			}else{
				
				if(!camera_online_list.contains(camera)){
					camera_online_list.add(camera);
				}
					
				if(camera_alarm_list.contains(camera)){
					camera_alarm_list.remove(camera);
				}
			}

			// Posted after every handled change, even when the camera was already in the matching
			// queue.
			NSNotificationCenter.defaultCenter().postNotification(IpCameraAddOrDelete, null);
		}
	}
	
	public void OnVideoStatusChanged(NSNotification note) {
		IpCamera camera = (IpCamera)note.object();
	}

	/**
	 * Returns the first camera with a matching identity, searching saved cameras before temporary
	 * ones, or null when none matches.
	 */
	public IpCamera GetCamera(String id) {
		for(Iterator<IpCamera> it = camera_list.iterator(); it.hasNext();) {
			IpCamera camera = it.next();
			if(camera.getIdentity().equals(id))
				return camera;
		}

		for(Iterator<IpCamera> it = camera_temp_list.iterator(); it.hasNext();) {
			IpCamera camera = it.next();
			if(camera.getIdentity().equals(id))
				return camera;
		}

		return null;
	}
	/**
	 * Always reports success and does not check for duplicates.
	 */
	public boolean AddTempCamera(IpCamera camera) {
		camera_temp_list.add(camera);
		return true;
	}
	public void DeleteTempCamera(IpCamera camera) {
		camera_temp_list.remove(camera);
	}
	
	/**
	 * A camera with a non-empty identity replaces any saved camera with the same identity: the old
	 * one is stopped and dropped from every queue first. A camera with an empty identity is
	 * appended without this check. The new camera starts offline, is started only if not already
	 * running, and the file is rewritten at once.
	 */
	public boolean AddCamera(IpCamera camera) {
		if(!camera.getIdentity().equals("")) {
			for(Iterator<IpCamera> it = camera_list.iterator(); it.hasNext();) {
				IpCamera tempCamera = it.next();
				if (tempCamera.getIdentity().equals(camera.getIdentity())) {
					tempCamera.stop();
					camera_alarm_list.remove(tempCamera);
					camera_online_list.remove(tempCamera);
					camera_offline_list.remove(tempCamera);
					camera_list.remove(tempCamera);
					// Leaving the loop right after the removal keeps the iterator from advancing
					// over a list it has just seen modified.
					break;
				}
			}
		}
		camera_list.add(camera);
		camera_offline_list.add(camera);
		NSNotificationCenter.defaultCenter().postNotification(IpCameraAddOrDelete, null);
		
		if(!camera.started)
			camera.start();
			
		SaveConfig();
		
		return true;
	}
	/**
	 * Unlike AddCamera this posts no notification, so the caller refreshes its own view.
	 */
	public void DeleteCamera(IpCamera camera) {
		camera_list.remove(camera);
		camera_alarm_list.remove(camera);
		camera_online_list.remove(camera);
		camera_offline_list.remove(camera);
		camera.stop();
		SaveConfig();
	}

	/**
	 * Overwrites the private config file with the XML from produceConfig. Write errors are only
	 * printed, so the file can be left behind the in-memory list.
	 */
	public void SaveConfig() {
		try {
			FileOutputStream os = openFileOutput(strConfigFileName,  Context.MODE_PRIVATE);
			OutputStreamWriter outWriter = new OutputStreamWriter(os, "UTF-8");
	        String content = produceConfig();
	        outWriter.write(content);
	        outWriter.flush();
	        outWriter.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private String produceConfig() {
		XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
        	serializer.setOutput(writer);
        	// Writes a cameras root whose number attribute is the camera count, then one empty
        	// camera element per saved camera.
        	serializer.startDocument("UTF-8", true);
        	serializer.startTag("", "cameras");
        	serializer.attribute("", "number", String.valueOf(camera_list.size()));
        	for (IpCamera camera : CameraApp.this.camera_list) {
        		serializer.startTag("", "camera");
        		serializer.attribute("", "id", camera.getIdentity());
        		serializer.attribute("", "name", camera.getName());
        		serializer.attribute("", "host", camera.getHost());
        		serializer.attribute("", "port", camera.getPort());
        		serializer.attribute("", "LANHost", camera.getLANHost());
        		serializer.attribute("", "LANPort", camera.getLANPort());
        		serializer.attribute("", "ddns", camera.getDdns());
        		serializer.attribute("", "user", camera.getUser());
        		serializer.attribute("", "password", camera.getPwd());
        		serializer.attribute("", "audio_play_time", camera.getAudio_buffer_time());
        		serializer.attribute("", "host_type",String.valueOf(camera.host_type));
        		serializer.endTag("", "camera");
        	}
        	serializer.endTag("", "cameras");
        	serializer.endDocument();
        	return writer.toString();
        } catch (Exception e) {
            // Serializer failures become unchecked exceptions, which SaveConfig does not catch, so
            // they reach its caller.
            throw new RuntimeException(e);
        }
	}

	/**
	 * Parses the stream with a namespace-aware SAX parser and returns the list the handler
	 * collected. On any failure it prints the error, closes the stream and returns a new empty
	 * list.
	 */
	public static List<IpCamera> readConfig(InputStream inStream) {
		List<IpCamera> camera_list;
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser saxParser = spf.newSAXParser();
			ConfigContentHandler handler = new ConfigContentHandler();
            saxParser.parse(inStream, handler);
            inStream.close();
            camera_list = handler.getCamera_list();
		} catch(Exception e) {
			e.printStackTrace();
			camera_list = new ArrayList<IpCamera>();
			try {
				inStream.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		return camera_list;
	}
}
