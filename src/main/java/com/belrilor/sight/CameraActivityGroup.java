/*
 * Hosts child screens inside one container view and switches between them when notifications
 * arrive. addObserver maps seven ACTION_ names to show methods. Each show method builds a Bundle
 * from the posted IpCamera and calls switchToNewView, which starts the child through the local
 * activity manager and pushes the class of the screen being left onto activityStack.
 * OnReturnAction pops that class and reopens it with returning set, so the return itself is
 * neither pushed nor cleared to top. Touch and key events are forwarded to the current child.
 */
package com.belrilor.sight;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;

import com.britera.objc.NSNotification;
import com.britera.objc.NSNotificationCenter;
import com.britera.objc.NSSelector;

import java.util.Stack;

public class CameraActivityGroup extends ActivityGroup {
	/**
	 * Notification names. Only VIDEO, PROPERTY, SEARCH, RETURN, LIST, USER and SETTING are
	 * observed here.
	 */
	public final static String ACTION_SHOW_VIDEO  = "show video"; 
	public final static String ACTION_PREVIEW  = "preview";
	public final static String ACTION_SHOW_PROPERTY  = "show property";
	public final static String ACTION_SHOW_USER  = "show user info";
	public final static String ACTION_SHOW_SEARCH  = "show search";
	public final static String ACTION_SHOW_LIST  = "show list";
	public final static String ACTION_BEGIN_EDIT  = "begin edit";
	public final static String ACTION_FINISH_EDIT  = "finish edit";
	public final static String ACTION_SHOW_SETTING  = "show setting";
	public final static String ACTION_RETURN  = "return";
	/**
	 * History of screen classes: pushed on forward switches and popped in OnReturnAction.
	 * CameraUserProperty is never pushed.
	 */
	private Stack<Class<?>> activityStack = new Stack<Class<?>>();
	private ViewGroup container = null;
    /**
     * Holds cls.toString(), used as the id passed to startActivity, so each class has a single id.
     */
    private String curActivity = null;               
    /**
     * True while OnReturnAction reopens a screen. It suppresses both the push and the clear-top
     * flag.
     */
    private boolean returning = false;
    
	@Override 
	protected void onCreate(Bundle savedInstanceState) 
	{ 
		super.onCreate(savedInstanceState);           
	    setContentView(R.layout.camera_activity_group);
	    
        container = (ViewGroup) findViewById(R.id.linearLayout_one); 
        container.setBackgroundColor(Color.WHITE);
        addObserver();
        // The first screen is the list. No child is running yet, so nothing is pushed.
        showCameraListView(null);        
	} 	
	private void addObserver() {
        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        nc.addObserver(this, new NSSelector("showCameraVideoView"), ACTION_SHOW_VIDEO, null);
        nc.addObserver(this, new NSSelector("showCameraPropertyView"), ACTION_SHOW_PROPERTY, null);
        nc.addObserver(this, new NSSelector("showSearchCameraView"), ACTION_SHOW_SEARCH, null);
        nc.addObserver(this, new NSSelector("OnReturnAction"), ACTION_RETURN, null);
        nc.addObserver(this, new NSSelector("showCameraListView"), ACTION_SHOW_LIST, null);
        nc.addObserver(this, new NSSelector("showCameraUserView"), ACTION_SHOW_USER, null);
        nc.addObserver(this, new NSSelector("showCameraSettingView"), ACTION_SHOW_SETTING, null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		NSNotificationCenter.defaultCenter().removeObserver(this);
	}
	
	public void showCameraSettingView(NSNotification note) {
		System.out.println("showCameraSettingView");
        // The posted object must be an IpCamera. A null note throws here.
        IpCamera camera = (IpCamera)note.object();
        Bundle bundle = new Bundle();
		bundle.putSerializable("camera", camera);   	
		switchToNewView(CameraSetting.class, bundle);                        		
	}
	
	public void showCameraListView(NSNotification note) {
		container.removeAllViews();
		switchToNewView(CameraList.class, null);                        		
	}
	
	public void showCameraUserView(NSNotification note) {
		container.removeAllViews();
        IpCamera camera = (IpCamera)note.object();
        Bundle bundle = new Bundle();
		bundle.putString("camera_id", camera.getIdentity());                        
		bundle.putSerializable("camera", camera);
		switchToNewView(CameraUserProperty.class, bundle);        						
	}
	
	/**
	 * At least one forward switch must have pushed a class, or Stack.pop throws
	 * EmptyStackException. A popped class other than the four handled below is discarded with no
	 * switch.
	 */
	public void OnReturnAction(NSNotification note) {
		Class<?> cls = activityStack.pop();
		Log.e("stack", "pop " + cls.toString());	
		returning = true;
		if (cls.equals(CameraList.class)) {
			showCameraListView(null);
		} else if (cls.equals(CameraAdd.class)) {
			showSearchCameraView(null);
		} else if (cls.equals(CameraProperty.class)) {
			showCameraPropertyView(null);
		} else if (cls.equals(CameraVideo.class)) {
			// The video branch clears returning first, so this switch pushes the current screen
			// and uses clear-top. The camera is taken from the return notification's object, so it
			// must be an IpCamera.
			returning = false;
			showCameraVideoView(note);
        }
		// Reset after every branch so later forward switches push again.
		returning = false;
	}
		                                    
    public void showCameraVideoView(NSNotification note) {
        IpCamera camera = (IpCamera)note.object();
        Bundle bundle = new Bundle();
		bundle.putString("camera_id", camera.getIdentity());                        
        bundle.putSerializable("camera", camera);           
        switchToNewView(CameraVideo.class, bundle);                        		        	
	}	
	
	public void showCameraPropertyView(NSNotification note) {
		Bundle bundle = new Bundle();
        IpCamera camera = null;
		// A null note, as from OnReturnAction, or a null object leaves the bundle empty, so
		// CameraProperty opens with no camera extras.
		if (note != null) {
			camera = (IpCamera)note.object();
	        if (camera != null) {
			    bundle.putString("camera_id", camera.getIdentity());                        
		        bundle.putSerializable("camera", camera);       
	        }
		}                                    
        switchToNewView(CameraProperty.class, bundle);                        				
	}
        
	public void showSearchCameraView(NSNotification note) {
        switchToNewView(CameraAdd.class, null);
	}
	/**
	 * Forward opens of CameraUserProperty, CameraVideo or CameraProperty use
	 * FLAG_ACTIVITY_CLEAR_TOP. For example, returning to CameraProperty has returning true, so
	 * cleartop stays false.
	 */
	protected void switchToNewView(Class<?> cls, Bundle bundle) {   
		boolean cleartop = false;
		if (returning == false && (cls.equals(CameraUserProperty.class) || cls.equals(CameraVideo.class) || cls.equals(CameraProperty.class))) {
			cleartop = true;
		}
		switchToNewView(cls, bundle, cleartop);
	}
	
	protected void switchToNewView(Class<?> cls, Bundle bundle, boolean cleartop) {                    		
		container.removeAllViews();
		curActivity = cls.toString();
		Activity current = getCurrentActivity();
		// Skipping CameraUserProperty makes a return skip it. For example, List → Property → User
		// → Setting leaves the stack as [List, Property], so a return pops Property.
		if (current != null && returning == false && current.getClass().equals(CameraUserProperty.class) == false) {
			activityStack.push(current.getClass());
	        Log.e("stack", "push " + current.toString());        
		}
		Intent intent = new Intent(CameraActivityGroup.this, cls);
		if (cleartop) {
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		// The child's window is returned, and its decor view becomes the only content of
		// container.
		Window childActivity = getLocalActivityManager().startActivity(curActivity, intent); 
		container.addView(childActivity.getDecorView());  
	} 
	@Override  
	public boolean onTouchEvent(MotionEvent event) {                           
		// Assumes a child is running. The group always reports the touch as handled, whatever the
		// child returns.
		Activity current = getLocalActivityManager().getCurrentActivity();
		current.onTouchEvent(event);
        return true;   
    } 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The key result is whatever the current child returns.
		return getCurrentActivity().onKeyDown(keyCode, event);        	
	}
}
