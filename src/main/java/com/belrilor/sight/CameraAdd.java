/*
 * Searches the local network for cameras and lists each one found. search takes a multicast lock
 * and starts IpCamera.search. Results arrive as "camera.found" notifications in deviceFound, which
 * adds rows on the UI thread. "IPCamera_Search_Ended_Notification" reaches searchEndHandler, which
 * releases the lock and shows a toast when nothing was found. Picking a row builds an IpCamera and
 * opens CameraProperty with it, the manual button opens CameraProperty empty, and back goes to
 * VideoList. A fresh search starts on every onResume.
 */
package com.belrilor.sight;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.britera.objc.NSDictionary;
import com.britera.objc.NSNotification;
import com.britera.objc.NSNotificationCenter;
import com.britera.objc.NSSelector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CameraAdd extends Activity {
    /**
     * Each row is a map with keys cur_ip, camera_id and port. The adapter shows only cur_ip.
     */
    private List<Map<String, Object>> searchedList = new ArrayList<Map<String, Object>>();    
    private WifiManager.MulticastLock lock = null;
    private SimpleAdapter listAdapter = null;
    private ProgressBar dialogProgress = null;
    private final int searchTime = 2000;
    private CameraToast toast = null;
    private ListView listView = null;
    private Button backBtn = null;
    /**
     * Set while paused, so late search results neither show the progress bar nor toast.
     */
    boolean isPauseStatus = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_add);
        
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // A MulticastLock is reference-counted by default, so each acquire needs its own release;
        // this is why the release loops run while isHeld().
        lock = wifiManager.createMulticastLock("wifi lock");
        
        addObserver();
      
        toast = new CameraToast(this);
        dialogProgress = (ProgressBar)findViewById(R.id.progressBar);
        
        listView = (ListView) findViewById(R.id.cameraListView);
        listAdapter = new SimpleAdapter(this, searchedList,  
    	        R.layout.search_item, new String[] {"cur_ip"}, new int[] {R.id.ip}); 
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override  
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
                Map<String, Object> map = searchedList.get(position);
                // cur_ip is passed for both of the first two address arguments, with user "admin"
                // and an empty password. LANHost and LANPort then copy host and port.
                IpCamera camera = new IpCamera((String)map.get("camera_id"), 
                		(String)map.get("cur_ip"), (String)map.get("cur_ip"), 
                		(String)map.get("port"), "admin", "", 1000); 
            	camera.LANHost = camera.host;
            	camera.LANPort = camera.port;
            	Intent intent = new Intent(CameraAdd.this, CameraProperty.class);   
				Bundle mBundle = new Bundle();
				mBundle.putSerializable("camera", camera);   
				intent.putExtras(mBundle);
		    	startActivity(intent);
		    	// Finishing removes this screen, so leaving CameraProperty does not return to the
		    	// search.
		    	finish();
         	}
        }); 
        backBtn = (Button) findViewById(R.id.btnReturn);
        backBtn.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				back();
			}        	
        });
      
        Button refresh = (Button) findViewById(R.id.btnRefresh);
        refresh.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				search();
			}        	
        });
        
        Button manual = (Button) findViewById(R.id.btnManual);
        manual.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				// No extras are sent, so CameraProperty opens without a camera.
				Intent intent = new Intent(CameraAdd.this, CameraProperty.class); 
		    	startActivity(intent);
		    	finish();
			}        	
        });
    }

    public void deviceFound(NSNotification note) {
        NSDictionary camInfoMap = note.userInfo();
        final String ip = (String)camInfoMap.get("cur_ip");
        final String id = (String)camInfoMap.get("camera_id");
        final String port = (String)camInfoMap.get("port");
    	if (!ip.equals("0.0.0.0")) {
	        runOnUiThread(new Runnable() {
				public void run() {
					// The progress bar hides as soon as the first device arrives.
					dialogProgress.setVisibility(View.INVISIBLE);
			    	Map<String, Object> map = new HashMap<String, Object>();
			    	map.put("cur_ip", ip);
			    	map.put("camera_id", id);
			    	map.put("port", port);
			    	searchedList.add(map);  
			    	listAdapter.notifyDataSetChanged();
				}
	        });        	
    	}
    }
    /**
     * userInfo must hold an "error" key, which is read only when no row was added. "OK" means the
     * search finished empty and asks for a retry; any other value is shown as the message.
     */
    public void searchEndHandler(final NSNotification note) {
        runOnUiThread(new Runnable() {
			public void run() {
		    	//  Release every hold on the multicast lock
		        while (lock.isHeld()) {
		        	lock.release();	        	
		        }
				dialogProgress.setVisibility(View.INVISIBLE);
				listAdapter.notifyDataSetChanged();
				int searchedNum = searchedList.size();
				if (searchedNum == 0) {
					String searchResult = note.userInfo().get("error").toString();
					if (isPauseStatus == false) {
						if (searchResult.equals("OK")) {
							toast.show("Please Try Again.", Toast.LENGTH_SHORT);
						} else {
							toast.show(searchResult, Toast.LENGTH_SHORT);
						}										
					}
				}
			}
        });           	
    }    
    @Override
    protected void onResume() { 
    	isPauseStatus = false;
    	// isPauseStatus is cleared first so search can show the progress bar.
    	search();
    	searchedList.clear();
    	listView.setAdapter(listAdapter);
    	listAdapter.notifyDataSetChanged();
    	super.onResume();
    }
    
    private void addObserver() {
        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        nc.addObserver(this, new NSSelector("deviceFound"), "camera.found", null);
        nc.addObserver(this, new NSSelector("searchEndHandler"), "IPCamera_Search_Ended_Notification", null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NSNotificationCenter.defaultCenter().removeObserver(this);
    }
    
	@Override
    protected void onPause() {         
		isPauseStatus = true;
		dialogProgress.setVisibility(View.INVISIBLE);
		toast.hide(); 
		super.onPause();    	
        // Refresh and resume can each acquire the lock, so every hold is released.
        while (lock.isHeld()) {
        	lock.release();	        	
        }
    }
	/**
	 * Clears the old rows and acquires the lock before searching so multicast replies are
	 * received. On OK the hold stays until searchEndHandler or onPause; on any other result it is
	 * released at once.
	 */
	private void search() {
    	searchedList.clear();
    	listAdapter.notifyDataSetChanged();
	    lock.acquire();
    	IpCamera.CAMERA_ERROR error = IpCamera.search(searchTime);
    	if (IpCamera.CAMERA_ERROR.OK == error) {
        	if (isPauseStatus == false) {
        		dialogProgress.setVisibility(View.VISIBLE);    	    	
        	}
    	} else {
	        lock.release();    		     		
    	}			
	}
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// The back key goes to VideoList like the return button. Other keys use the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {						
			back();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	/**
	 * Starts VideoList explicitly and finishes this screen rather than relying on the back stack.
	 */
	private void back() {
	    Intent intent = new Intent();
	    intent.setClass(this, VideoList.class);
	    this.startActivity(intent);
	    this.finish();
	}
}
