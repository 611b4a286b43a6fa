/*
 * Forwards straight to VideoList and finishes itself, so the tab screen is never shown in normal
 * use. It also holds helpers that build three tabs from intents, plus a shared exit path: both the
 * Exit menu item and the confirm button of the back-key dialog call releaseAndExit. That method
 * stops each IpCamera held by the CameraApp application object, empties its camera lists and ends
 * the process.
 */
package com.belrilor.sight;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import java.util.Iterator;

public class MainActivity extends TabActivity implements CompoundButton.OnCheckedChangeListener
{
	private Intent activityGroupIntent,videoListIntent,instructionIntent;
	public static TabHost mainTabHost;
	
	static RadioButton cameraTab;
	static RadioGroup radioGroup;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		
		setContentView(R.layout.main);
		videoListIntent = new Intent(this, VideoList.class);
		// VideoList is started before finish() so the user lands there while this activity leaves
		// the back stack.
		startActivity(videoListIntent);
		this.finish();

	}

	private void initRadios()
	{
	}

	/**
	 * Tabs are added in the order camera list, video list, instruction, each using the matching
	 * Intent field as content, so those fields must be set before this runs.
	 */
	private void setupIntent()
	{
		this.mainTabHost = getTabHost();
		this.mainTabHost.addTab(buildTabSpec("cameraListTab", R.string.camera_list,
				R.drawable.camera_list, this.activityGroupIntent));

		this.mainTabHost.addTab(buildTabSpec("videoListTab", R.string.video_list,
				R.drawable.video_list, this.videoListIntent));

		this.mainTabHost.addTab(buildTabSpec("instructionTab",
				R.string.instruction, R.drawable.instruction,
				this.instructionIntent));
	}

	private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon,
			final Intent content)
	{
		// The tag identifies the tab inside the TabHost; the label and icon come from resource
		// ids.
		return this.mainTabHost
				.newTabSpec(tag)
				.setIndicator(getString(resLabel),
						getResources().getDrawable(resIcon)).setContent(content);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{

	}

	public static void switchToCameraTab()
	{
		// cameraTab must be non-null here.
		cameraTab.setChecked(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// Arguments are group 0, item id 0 and order 0.
		MenuItem itemExit =menu.add(0, 0, 0, "Exit");
		itemExit.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				releaseAndExit();
				return true;
			}
		});
		
		return true;
	}


	private void releaseAndExit(){
		CameraApp app=(CameraApp)getApplicationContext();
		// Each camera is stopped before the lists are cleared, so none keeps running once its
		// reference is dropped.
		Iterator<IpCamera> it=app.camera_list.iterator();
		while(it.hasNext()){
			IpCamera tempCamera=it.next();
			tempCamera.stop();
		}
		app.camera_list.clear();
		app.camera_alarm_list.clear();
		app.camera_online_list.clear();
		app.camera_offline_list.clear();
		app.camera_temp_list.clear();
		
		System.exit(0);
		ActivityManager activityMgr= (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		activityMgr.killBackgroundProcesses(getPackageName());
		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only BACK is consumed; any other key returns false and stays unhandled here.
		boolean handled=false;
		if(keyCode==KeyEvent.KEYCODE_BACK){
			AlertDialog isExit=new AlertDialog.Builder(this).create();
			isExit.setTitle(R.string.tip);
			isExit.setMessage(getString(R.string.tip_content));
			isExit.setButton(getString(R.string.sure), listener);
			isExit.setButton2(getString(R.string.cancel), listener);
			isExit.show();
			handled=true;
		}
		return handled;
	}
	DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener() {
		
		public void onClick(DialogInterface dialog, int which) {
			// BUTTON1 is the confirm button added with setButton and BUTTON2 the cancel button
			// from setButton2; cancel only lets the dialog close.
			switch(which){
			case AlertDialog.BUTTON1:
				releaseAndExit();
				break;
			case AlertDialog.BUTTON2:
				break;
			
			default:
				break;
			}
		}
	};
	


}
