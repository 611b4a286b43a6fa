/*
 * Shows the application's cameras in an expandable list with three groups, alarm, online and
 * offline, rebuilt from CameraApp's queues on each resume and on each camera notification. Those
 * notifications go through a Handler, so the rebuild runs on the thread that created the activity.
 * Two adapters share the same group and row data, and the edit button swaps between them. In edit
 * mode, row buttons report back through the "click button" notification, which opens properties or
 * settings or deletes the camera. Tapping an alarm or online row posts "show video", while offline
 * rows only show a toast.
 */
package com.belrilor.sight;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.britera.objc.NSDictionary;
import com.britera.objc.NSNotification;
import com.britera.objc.NSNotificationCenter;
import com.britera.objc.NSSelector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CameraList extends Activity{
	/**
	 * Keys of the group and row maps handed to the adapters; onCreate binds CAMERA_STATE,
	 * CAMERA_NAME, CAMERA_INTO and CAMERA_STATE_NAME to views.
	 */
	static final String CAMERA = "camera";
	static final String CAMERA_INDEX = "camera_index";
	static final String CAMERA_STATE = "camera_state";
	static final String CAMERA_STATE_NAME = "camera_state_name";
	static final String CAMERA_NAME = "camera_name";
	static final String CAMERA_EDIT = "camera_edit";
	static final String CAMERA_DELETE = "camera_delete";
	static final String CAMERA_OBJECT = "camera_object";
	static final String CAMERA_INTO = "camera_into";
	static final String CAMERA_ID = "camera_id";
	static final String CAMERA_IP = "camera_ip";
	static final String CAMERA_CUR_IP = "cur_ip";
	static final String CAMERA_USER = "admin";
	static final String CAMERA_PORT = "port";
	
	
	private EditableAdapter editAdapter;
	private NonEditableAdapter noneditAdapter;
	


	/**
	 * One row list per group in the fixed order alarm, online, offline; ShowCameraList clears and
	 * refills it, and both adapters read this same list.
	 */
	private List<List<Map<String, Object>>> childData = new ArrayList<List<Map<String, Object>>>();

	/**
	 * Group headers at indices 0 to 2, matching childData; a header's title gains a count when its
	 * group is not empty.
	 */
	private List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();

	
	/**
	 * The header maps are reused, so putting a new title into one also changes the entry groupData
	 * already holds.
	 */
	Map<String,String> alarmTitleContent = new HashMap<String,String>();
	Map<String,String> onlineTitleContent = new HashMap<String,String>();
	Map<String,String> offlineTitleContent = new HashMap<String,String>();
	private ExpandableListView elv = null;
	
	private Button editFinish = null;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    setContentView(R.layout.camera_list);
	    
	    // Observers are registered before the first rebuild in onResume and removed in onDestroy.
	    addObserver();
	    
	    alarmTitleContent.put(CAMERA_STATE_NAME, this.getResources().getString(R.string.alarm));
	    onlineTitleContent.put(CAMERA_STATE_NAME, this.getResources().getString(R.string.online));
	    offlineTitleContent.put(CAMERA_STATE_NAME, this.getResources().getString(R.string.offline));
		groupData.add(alarmTitleContent);
	    groupData.add(onlineTitleContent);
	    groupData.add(offlineTitleContent);

		// Both adapters share the header layout and data; the editable one binds state and name,
		// while the other also binds the into icon.
		editAdapter = new EditableAdapter(this, groupData,
				R.layout.alarm_online_offline_title_item,
				new String[] {CAMERA_STATE_NAME },
				new int[] { R.id.title }, childData, R.layout.live_item,
				new String[] {CAMERA_STATE, CAMERA_NAME},
				new int[] {R.id.state, R.id.ip});
		
		noneditAdapter = new NonEditableAdapter(this, groupData,
				R.layout.alarm_online_offline_title_item,
				new String[] {CAMERA_STATE_NAME },
				new int[] { R.id.title }, childData, R.layout.lvitem_new,
				new String[] { CAMERA_STATE, CAMERA_NAME,CAMERA_INTO },
				new int[] {R.id.state, R.id.ip,R.id.into});
		
		elv = (ExpandableListView) findViewById(R.id.alarm_online_offline_list);
		// The screen starts in read-only mode.
		elv.setAdapter(noneditAdapter);
		elv.setOnChildClickListener(elv_onClick_listener);
		
		
		Button addNew = (Button)findViewById(R.id.btnAddNew);		
		addNew.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {												
				// This activity only posts "show search"; opening the search screen is left to
				// whoever observes that name.
				final NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
				nc.postNotification("show search", CameraList.this, null);		
			}
		});
		editFinish = (Button)findViewById(R.id.btnEdit);
		editFinish.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {				
				beginEditCameraList(null);				
			}
		});
	}

	



	private void addObserver() {
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		// Status changes and add or delete changes both lead to a full rebuild. Each selector
		// string must match the name of a public method below.
		nc.addObserver(CameraList.this, new NSSelector("cameraStatusChanged"), CameraApp.IpCameraStatusChanged, null);
		nc.addObserver(CameraList.this, new NSSelector("cameraStatusChanged"), CameraApp.IpCameraAddOrDelete, null);
		nc.addObserver(CameraList.this, new NSSelector("beginEditCameraList"), "begin edit", null);
		nc.addObserver(CameraList.this, new NSSelector("finishEditCameraList"), "finish edit", null);
		nc.addObserver(CameraList.this, new NSSelector("listButtonClicked"), "click button", null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		NSNotificationCenter.defaultCenter().removeObserver(this);
	}
	
	/**
	 * Rebuilds childData and the three headers from CameraApp's queues, then sets the adapter that
	 * matches the edit button's label and expands every group. Example: two cameras in alarm and
	 * none online give the alarm text followed by " 2" and the plain online text.
	 */
	protected void ShowCameraList() {
            		
				
		CameraApp app = (CameraApp)getApplicationContext();
		
		// Cleared first so that the three new lists land at indices 0, 1 and 2 again.
		childData.clear();

		List<Map<String, Object>> alarmCameraList = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> onlineCameraList = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> offlineCameraList = new ArrayList<Map<String, Object>>();
		int alarmNum = 0;
		int onlineNum = 0;
		int offlineNum = 0;
		for (Iterator<IpCamera> it = app.camera_alarm_list.iterator(); it.hasNext();) {
			alarmNum ++;
			IpCamera camera = it.next();
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(CAMERA_STATE, R.drawable.alarm);
			map.put(CAMERA_NAME, camera.getName());
			map.put(CAMERA_INTO, R.drawable.into_icon);
			map.put(CAMERA_EDIT, R.drawable.ic_menu_edit);
			map.put(CAMERA_DELETE, android.R.drawable.ic_delete);
			map.put(CAMERA_OBJECT, camera);
			alarmCameraList.add(map);
		}
		
		if(alarmNum>0){
			alarmTitleContent.put(CAMERA_STATE_NAME, this.getResources().getString(R.string.alarm)+" "+alarmNum);
		}else{
			alarmTitleContent.put(CAMERA_STATE_NAME, this.getResources().getString(R.string.alarm));
		}
		
		// The title was already changed through the shared map; setting it again keeps index 0
		// pointing at that map.
		this.groupData.set(0, alarmTitleContent);
		
		
		for (Iterator<IpCamera> it = app.camera_online_list.iterator(); it.hasNext();) {
			onlineNum ++;
			IpCamera camera = it.next();
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(CAMERA_STATE, R.drawable.online);
			map.put(CAMERA_NAME, camera.getName());
			map.put(CAMERA_INTO, R.drawable.into_icon);
			map.put(CAMERA_EDIT, R.drawable.ic_menu_edit);
			map.put(CAMERA_DELETE, android.R.drawable.ic_delete);
			map.put(CAMERA_OBJECT, camera);
			onlineCameraList.add(map);
		}

		if(onlineNum>0){
			onlineTitleContent.put(CAMERA_STATE_NAME, this.getResources().getString(R.string.online)+" "+onlineNum);
		}else{
			onlineTitleContent.put(CAMERA_STATE_NAME, this.getResources().getString(R.string.online));
		}
		this.groupData.set(1, onlineTitleContent);

		for (Iterator<IpCamera> it = app.camera_offline_list.iterator(); it.hasNext();) {
			offlineNum ++;
			IpCamera camera = it.next();
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(CAMERA_STATE, R.drawable.offline);
			map.put(CAMERA_NAME, camera.getName());
			map.put(CAMERA_INTO, R.drawable.into_icon);
			map.put(CAMERA_EDIT, R.drawable.ic_menu_edit);
			map.put(CAMERA_DELETE, android.R.drawable.ic_delete);
			map.put(CAMERA_OBJECT, camera);
			offlineCameraList.add(map);
		}

		if(offlineNum>0){
			offlineTitleContent.put(CAMERA_STATE_NAME, this.getResources().getString(R.string.offline)+" "+offlineNum);
		}else{
			offlineTitleContent.put(CAMERA_STATE_NAME, this.getResources().getString(R.string.offline));
		}
		this.groupData.set(2, offlineTitleContent);

		childData.add(alarmCameraList);
		childData.add(onlineCameraList);
		childData.add(offlineCameraList);
		
		// Edit mode is read from the button label, which beginEditCameraList sets to edit_finish.
		if(this.editFinish.getText().toString().equals(this.getResources().getString(R.string.edit_finish))){
			elv.setAdapter(editAdapter);
		}else{
			elv.setAdapter(noneditAdapter);
		}
		
		((BaseExpandableListAdapter)elv.getExpandableListAdapter()).notifyDataSetChanged();
		// Every group is expanded again after the adapter is set, so all rows stay visible.
		int groupCount = elv.getExpandableListAdapter().getGroupCount();
		for (int i = 0; i < groupCount; i++) {
			elv.expandGroup(i);
			}	
	}
	
	private ExpandableListView.OnChildClickListener elv_onClick_listener = new ExpandableListView.OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
				int childPosition, long id) {
			// Group positions follow the fixed order of groupData: 0 alarm, 1 online, 2 offline.
			// Returning false leaves the click unconsumed.
			switch(groupPosition){
			case 0:
				IpCamera camera = (IpCamera)childData.get(groupPosition).get(childPosition).get(CAMERA_OBJECT);
				NSNotificationCenter.defaultCenter().postNotification("show video", camera, null);
				break;
			case 1:
				 camera = (IpCamera)childData.get(groupPosition).get(childPosition).get(CAMERA_OBJECT);
				NSNotificationCenter.defaultCenter().postNotification("show video", camera, null);
				break;
			case 2:
				toast("Disconnect");
				break;
			}
						
		  return false;
		}
	};
	
	/**
	 * Switches back to the read-only adapter and relabels the button; its listener is replaced so
	 * the next tap enters edit mode. Also called by the "finish edit" notification.
	 */
	public void finishEditCameraList(NSNotification note) {
		elv.setAdapter(noneditAdapter);
		int groupCount = elv.getExpandableListAdapter().getGroupCount();
		for (int i = 0; i < groupCount; i++) {
			elv.expandGroup(i);
			}
		Button editFinish = (Button)findViewById(R.id.btnEdit);
		editFinish.setText(R.string.edit_camera);
		editFinish.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				
				beginEditCameraList(null);
				
			}
		});
		
	}

	/**
	 * Mirror of finishEditCameraList: shows the editable rows and makes the next tap on the same
	 * button finish editing.
	 */
	public void beginEditCameraList(NSNotification note) {
		
		elv.setAdapter(editAdapter);
		int groupCount = elv.getExpandableListAdapter().getGroupCount();
		for (int i = 0; i < groupCount; i++) {
			elv.expandGroup(i);
			}
		Button edit = (Button)findViewById(R.id.btnEdit);
		edit.setText(R.string.edit_finish);
		edit.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				
				finishEditCameraList(null);
				
			}
		});
		
	}
	
	/**
	 * Runs ShowCameraList on the looper of the thread that created the activity, so a rebuild
	 * requested by a notification touches the views on that thread.
	 */
	Handler refresh_lv = new Handler(){
		@Override
		public void handleMessage(Message m){
			ShowCameraList();
		}
	};
	public void cameraStatusChanged(NSNotification note) {
		final Message msg = refresh_lv.obtainMessage();		
		refresh_lv.sendMessage(msg);		
	}


	/**
	 * Handles row buttons from the editable list. userInfo must carry "button id", "group pos" and
	 * "child_count", and the object must be the row map. Edit posts "show property" with host, id
	 * and port; setting posts "show setting"; delete stops the camera, lowers the header count by
	 * one, drops the row and removes the camera from CameraApp. Example: deleting from an online
	 * group of 3 gives the online text followed by " 2".
	 */
	public void listButtonClicked(NSNotification note) {
		
		final int btn_id = (Integer)note.userInfo().get("button id");
		final int group_pos = (Integer)note.userInfo().get("group pos");
		final int child_count = (Integer)note.userInfo().get("child_count");
		final NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		final NSDictionary params = new NSDictionary();
		Map<String, Object> map = (Map<String, Object>) note.object();
		
		if(btn_id==R.id.edit){	
			System.out.println("edit=start");
			IpCamera camera = (IpCamera)map.get(CAMERA_OBJECT);
			params.put("host", camera.getHost());
			params.put("id", camera.getIdentity());
			params.put("port", camera.getPort());
			nc.postNotification("show property", camera, params);	
			System.out.println("edit=end");
		}else if(btn_id==R.id.delete){
			IpCamera camera = (IpCamera)map.get(CAMERA_OBJECT);
			camera.stop();
			this.setGroupTitle(group_pos,child_count-1);
			// List.remove matches by equals, so it drops the row map that equals the one sent with
			// the notification.
			childData.get(group_pos).remove(note.object());			
			CameraApp app = (CameraApp)getApplicationContext();
			// DeleteCamera posts nothing, so the view is refreshed and re-expanded right here.
			app.DeleteCamera(camera);
			((BaseExpandableListAdapter)elv.getExpandableListAdapter()).notifyDataSetChanged();
			int groupCount = elv.getExpandableListAdapter().getGroupCount();
			for (int i = 0; i < groupCount; i++) {
				elv.expandGroup(i);
			}
			
		}else if(btn_id==R.id.setting){	
			IpCamera camera = (IpCamera)map.get(CAMERA_OBJECT);
			NSNotificationCenter.defaultCenter().postNotification("show setting", camera, null);
		}
	
	}

	/**
	 * Sets the header at pos to its base text, adding count only when it is positive; a pos
	 * outside 0 to 2 changes nothing.
	 */
	private void setGroupTitle(int pos,int count) {
		switch(pos){
		case 0:
			if(count>0){
				alarmTitleContent.put(CAMERA_STATE_NAME, this.getResources().getString(R.string.alarm)+" "+count);
			}else{
				alarmTitleContent.put(CAMERA_STATE_NAME, this.getResources().getString(R.string.alarm));
			}
			
			this.groupData.set(0, alarmTitleContent);
			break;
		case 1:
			if(count>0){
				onlineTitleContent.put(CAMERA_STATE_NAME, this.getResources().getString(R.string.online)+" "+count);
			}else{
				onlineTitleContent.put(CAMERA_STATE_NAME, this.getResources().getString(R.string.online));
			}
			this.groupData.set(1, onlineTitleContent);
			break;
		case 2:
			if(count>0){
				offlineTitleContent.put(CAMERA_STATE_NAME, this.getResources().getString(R.string.offline)+" "+count);
			}else{
				offlineTitleContent.put(CAMERA_STATE_NAME, this.getResources().getString(R.string.offline));
			}
			this.groupData.set(2, offlineTitleContent);
			break;
		}
	}
	
	private void toast(String string) {
		Toast.makeText(this, string, Toast.LENGTH_LONG).show();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Portrait is requested on every resume, before the list is rebuilt from the current
		// camera state.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 

		ShowCameraList();
	}

	/**
	 * Every key press reaches this method and it always returns false, treating the key as not
	 * handled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		return false;
	}
	}
