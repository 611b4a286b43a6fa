/*
 * Wi-Fi setup screen for a camera. Search runs the camera's scan on a worker thread, the answer is
 * parsed into one map per access point, and the maps are shown in a list. Tapping an entry asks
 * for a password, sends the chosen network to the camera and then reboots it. The handler brings
 * control back to the UI thread in two steps: SEARCH_SEARCH parses scanResult into searchedList,
 * and SEARCH_END refreshes the list, hides the progress dialog and re-enables Search.
 */
package com.belrilor.sight;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.britera.objc.NSNotificationCenter;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CameraSetting extends Activity
{
	private Button search=null;
	private Button back=null;
	private IpCamera camera=null;
	private ListView listView;
	private EditText pwdText;
	public static final int SEARCH_TIME = 6000;
	/**
	 * Handler message codes: SEARCH_SEARCH is sent after a scan attempt and SEARCH_END after
	 * parsing.
	 */
	public static final int SEARCH_SEARCH   = 1;
	public static final int SEARCH_END  = 2;
	/**
	 * Keys of each access-point map in searchedList; only SSID is bound to the list row.
	 */
	public static final String SSID = "SSID";
	public static final String MODE = "MODE";
	public static final String AUTH = "AUTH";
	public static final String ENCRYPT = "ENCRYPT";
	private DialogToast dialogProgress = null;
	/**
	 * Shared by the adapter and getScanResult; it is changed only on the UI thread, because
	 * parsing runs inside the handler rather than on the worker.
	 */
	private List<Map<String, String>> searchedList = new ArrayList<Map<String, String> >();
	private SimpleAdapter adapter = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_setting);
		
		dialogProgress = new DialogToast(this);
    	dialogProgress.setCanceledOnTouchOutside(false);
    	
		Bundle bundle = getIntent().getExtras();
		camera = (IpCamera)bundle.get("camera");
		System.out.println(camera);
		
		search = (Button)this.findViewById(R.id.wifi_search);
		search.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Old results are cleared and Search is made unclickable before the worker starts,
				// so a second tap cannot begin an overlapping scan until SEARCH_END turns the
				// button back on.
				searchedList.clear();
				adapter.notifyDataSetChanged();	
				search.setClickable(false);
				dialogProgress.show();	
				new Thread()
				{
                    public void run()
                    {
                    	netScan(camera);            
                    }
               }.start();		
			}
		});
		
		back = (Button)this.findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The progress dialog shows while a scan is running, so Back does nothing until
				// SEARCH_END dismisses it.
				if(!dialogProgress.isShowing())
				{
					NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
					nc.postNotification("return", null, null);
				}
			}
		});
		
		listView = (ListView)this.findViewById(R.id.netListView);
		// Both the adapter and the password dialog below use the parent activity as their context.
		adapter = new SimpleAdapter(this.getParent(),
				searchedList, R.layout.netsearch_item,
				new String[] {CameraSetting.SSID},
				new int[] {R.id.net_item});
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				// The row's map is captured by the dialog's confirm button and handed to setWifi
				// together with the typed password.
				Map<String, String> map = searchedList.get(position);
				String netName = map.get(SSID);
				{
					LayoutInflater factory = LayoutInflater.from(CameraSetting.this.getParent());
            		View textEntryView = factory.inflate(R.layout.pwdwindow, null);  
                    // pwdText is replaced each time a row is tapped, so setWifi reads the field of
                    // the latest dialog.
                    pwdText = (EditText)textEntryView.findViewById(R.id.edtInput);  
                    AlertDialog.Builder ad =  new AlertDialog.Builder(CameraSetting.this.getParent());
                    ad.setCancelable(false);
                    ad.setTitle(netName);
                    ad.setMessage(getString(R.string.pwd_tip));
                    ad.setView(textEntryView);  
                    ad.setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener()  
                    { 
                		@Override  
                        public void onClick(DialogInterface dialog, int whichButton)
                		{ 
                			setWifi(camera, map);
                        }
                	});
                    ad.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()  
            		{ 
                		@Override  
                        public void onClick(DialogInterface dialog, int whichButton)
                		{ 
                        }
                	});
                    
                    ad.show();
				}
			}
		});	
	}
	/**
	 * The password is read on the UI thread before the worker starts. SSID and password are
	 * URL-encoded, while mode, auth type and encryption are sent exactly as the scan reported
	 * them. The reboot is attempted even when set_wifi.cgi throws, because that IOException is
	 * only printed.
	 */
	public void setWifi(IpCamera camera, Map<String, String> map){
		final String key = pwdText.getText().toString();
		new Thread()
		{
			public void run()
			{
				try {
					camera.request("set_wifi.cgi", "ssid=" + URLEncoder.encode(map.get(SSID), "UTF-8")
							+ "&mode=" + map.get(MODE) + "&authtype=" + map.get(AUTH)
							+ "&encrypt=" + map.get(ENCRYPT) + "&key=" + URLEncoder.encode(key, "UTF-8"));
				} catch (IOException e) {
					e.printStackTrace();
				}
				rebootCamera(camera);
			}
		}.start();
	}
	/**
	 * The camera's last scan answer, read by getScanResult.
	 */
	private String scanResult = "";
	/**
	 * Runs on the worker thread and triggers a scan before fetching its result. An IOException
	 * from either call leaves scanResult empty, which getScanResult turns into an empty list.
	 * SEARCH_SEARCH is sent in both cases, so the dialog still gets closed.
	 */
	public void netScan(IpCamera camera){
		try {
			camera.request("wifi_scan.cgi", null);
			scanResult = camera.request("get_wifi_scan_result.cgi", null);
		} catch (IOException e) {
			scanResult = "";
		}
		handler.sendEmptyMessage(SEARCH_SEARCH);
	}
	
	public void rebootCamera(IpCamera camera){
		try {
			camera.request("reboot.cgi", null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads ap_ssid[0], ap_ssid[1] and so on until IpCamera.value returns null, so entries must be
	 * numbered without gaps: with ap_ssid[0] and ap_ssid[2] only the first is listed. A missing
	 * mode, auth or encrypt value is stored as null.
	 */
	public void getScanResult(){
		for (int i = 0; IpCamera.value(scanResult, "ap_ssid[" + i + "]") != null; i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put(SSID, IpCamera.value(scanResult, "ap_ssid[" + i + "]"));
			map.put(MODE, IpCamera.value(scanResult, "ap_mode[" + i + "]"));
			map.put(AUTH, IpCamera.value(scanResult, "ap_authtype[" + i + "]"));
			map.put(ENCRYPT, IpCamera.value(scanResult, "ap_encrypt[" + i + "]"));
			searchedList.add(map);
		}
		handler.sendEmptyMessage(SEARCH_END);
	}
	
	/**
	 * Created on the UI thread, so handleMessage runs there and may touch the adapter and the
	 * views.
	 */
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler()
	{
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			switch(msg.what)
			{
				case CameraSetting.SEARCH_SEARCH:
				{
					getScanResult();					
					break;
				}
				case CameraSetting.SEARCH_END:
				{
					adapter.notifyDataSetChanged();					
					dialogProgress.dismiss();
					search.setClickable(true);
					break;
				}
				
			}
			
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{    
		 // Key presses are reported as unhandled and skip Activity's own onKeyDown handling.
		 return false;
	}
	
	protected void onResume() 
	{	
		super.onResume();
		// Each return to the screen empties the list, so results must be fetched again with
		// Search.
		searchedList.clear();
		listView.setAdapter(adapter);		
		adapter.notifyDataSetChanged();
	}
}
