/*
 * Last step of adding a camera. It shows the name and audio buffer time of the IpCamera passed in
 * the intent. On Save it stores them, moves the camera from the application's temporary cameras to
 * its saved ones, writes the configuration and opens the video list. The camera is read in
 * onResume and set to null in onPause, so it is only held while the screen is in the foreground;
 * Return sends it back to the video screen.
 */
package com.belrilor.sight;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class CameraUserProperty  extends Activity implements View.OnClickListener
{
    IpCamera camera = null;
    private EditText name;
    private EditText bufferTime;
    private Button saveBtn;
    private Button returnBtn;
    static final String PROPERTY_NAME = "name";
    static final String PROPERTY_AUDIO_TIME = "bufTime";
    @Override
    public void onCreate (Bundle savedInstanceState)
    {
    	System.out.println("camerauser onCreate");
        super.onCreate (savedInstanceState);
        setContentView(R.layout.camera_user_property);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        addWidget();    	
    }
    @Override
    protected void onResume() {
    	super.onResume();
    	Bundle bundle=getIntent().getExtras(); 
        camera = (IpCamera)bundle.getSerializable("camera");
        bundle.clear();
        System.out.println("CameraUserProperty*****Oncreate"+camera.getHost());
        System.out.println("camera发送接收*****"+camera);
        if(camera!=null)
        {
        	 bufferTime.setText(String.valueOf(camera.getAudio_buffer_time()));
        	 name.setText(camera.getName());
        	 // When the stored name is null or empty, the host is shown in its place.
        	 if(camera.getName()!=null && !camera.getName().equals(""))
        	 {
        		 name.setText(camera.getName());
        	 }
        	 else
        	 {
        		 name.setText(camera.getHost());
        	 }
        }
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	camera=null;
    }

    private void addWidget(){
		name = (EditText)findViewById(R.id.name);
		bufferTime = (EditText)findViewById(R.id.audioBufferTime);
		returnBtn = (Button)findViewById(R.id.btnReturn);
		returnBtn.setOnClickListener(this);
		saveBtn=(Button)findViewById(R.id.btnSave);
		saveBtn.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
		switch (v.getId()){
			case R.id.btnReturn:
				Intent intent = new Intent(this, CameraVideo.class);
				Bundle mBundle = new Bundle(); 
				mBundle.putSerializable("camera",camera);   
				intent.putExtras(mBundle);
				startActivity(intent);
	   			finish();
		        break;
			case R.id.btnSave:
				saveCameraInfo();
				break;
		}
	}
	private void saveCameraInfo()
	{
		String nameValue=this.name.getText().toString();
		String bufferTimeValue=this.bufferTime.getText().toString();
		// Accepted range is 0 to 10000 inclusive: "500" is saved, while "10001", "-5" and "abc"
		// (which becomes -1) all show the toast.
		int time;
		try {
			time=Integer.parseInt(bufferTimeValue);
		} catch (NumberFormatException e) {
			// non-numeric input is treated as out of range
			time=-1;
		}
		if(time>10000||time<0)
	    	{
	    	    Toast.makeText(this,"Invalid Buffer Time Setting", Toast.LENGTH_SHORT).show();
	    	}else
	    	{
	    		camera.setName(nameValue);
	    		// The typed text is stored, not the parsed int, so "0500" passes the check and is
	    		// saved as "0500".
	    		camera.setAudio_buffer_time(bufferTimeValue);
	    		CameraApp app = (CameraApp)getApplicationContext();
	    		// The camera is removed from the temporary set before it is added as a saved
	    		// camera, so it is not kept in both.
	    		app.DeleteTempCamera(camera);
	    		app.AddCamera(camera);
	            app.SaveConfig ();
	            Intent intent = new Intent(this,VideoList.class);
	            startActivity(intent);
	            this.finish();
	    	}
			
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		CameraApp app = (CameraApp)getApplicationContext();
		if(camera!=null)
		  app.DeleteTempCamera(camera);
	}
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Every key, Back included, is reported as unhandled and skips Activity's default
    	// handling.
    	return false;
    }

}
