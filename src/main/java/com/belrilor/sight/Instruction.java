/*
 * Instruction page shown inside InstrucationGroups. Its version button posts
 * ACTION_SHOW_IPCAMERA_DETAIL on the default notification center, and the group answers by
 * switching to the camera detail screen. Portrait orientation is requested on every resume, and
 * key presses are left unhandled.
 */
package com.belrilor.sight;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.britera.objc.NSNotificationCenter;

public class Instruction extends Activity
{
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);       
        setContentView(R.layout.instruction);
        Button sms = (Button)findViewById(R.id.versionBtn);
        sms.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View view){
        		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
    			// No object or user info is sent, since ipCameraDetailView does not read the note.
    			nc.postNotification(InstrucationGroups.ACTION_SHOW_IPCAMERA_DETAIL, null, null);
        	}
        });
        
    }    
    @Override
    protected void onResume() {
    	super.onResume();
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	return false;
    }
}
