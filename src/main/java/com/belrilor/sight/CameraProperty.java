/*
 * Edit screen for a camera's LAN address and login. It fills the fields from a serialized IpCamera
 * passed in the intent. On Preview it builds a fresh camera from the typed values, registers it
 * with the application as a temporary camera and opens the video screen with it. Return and the
 * back key both go to the add-camera screen and close this one. handleActivityResult can refill
 * the four fields from a semicolon-separated result string.
 */
package com.belrilor.sight;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

public class CameraProperty  extends Activity implements View.OnClickListener
{
    /**
     * Null unless the launching intent carries a "camera" extra; checkPreview replaces it with a
     * new instance once the input passes validation.
     */
    IpCamera camera = null;
    /**
     * Identity handed to the new IpCamera in checkPreview; onCreate turns a missing one into an
     * empty string.
     */
    String id=null;
    private Button preview;
    private Button returnBtn;
    private EditText host;
    private EditText port;
    private EditText user;
    private EditText password;
    private ArrayList<TextButton> buttons;
    /**
     * Copied from the incoming camera to the one built on Preview; it stays 0 when no camera was
     * passed in.
     */
    private int host_type;    
    static final String PROPERTY_HOST = "host";
    static final String PROPERTY_PORT = "port";
    static final String PROPERTY_USER = "user";
    static final String PROPERTY_PWD = "password";
    static final String PROPERTY_ID = "id"; 
    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        setContentView(R.layout.camera_property);
        if(getIntent().hasExtra("camera"))
        {
            Bundle bundle=getIntent().getExtras(); 
            camera = (IpCamera)bundle.getSerializable("camera");
        	id = bundle.getString("camera_id");// cam id
        }
        // The widgets must be looked up before the block below fills them, or host and the other
        // EditTexts would still be null there.
        addWidget();
        
        if(camera!=null)
        {
        	host.setText(camera.getLANHost());
        	port.setText(String.valueOf(camera.getLANPort()));
        	user.setText(camera.getUser());
        	password.setText(camera.getPwd());
        	host_type = camera.host_type;
        	System.out.println("camera host*****"+camera.getHost());
        	System.out.println("camera port*****"+camera.getPort());
        }
		if (id == null)
		    id = "";
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Asks for the soft keyboard each time the screen comes back to the foreground.
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    private void initButton(TextButton btn, View.OnClickListener click){
    	btn.setOnClickListener(click);
    	buttons.add(btn);
    	
		btn.setVisibility(View.INVISIBLE);
    }
    private void addWidget(){
    	host = (EditText)findViewById(R.id.host);
		port = (EditText)findViewById(R.id.port);
		user = (EditText)findViewById(R.id.user);
		password = (EditText)findViewById(R.id.password);
    	returnBtn = (Button)findViewById(R.id.btnReturn);
		returnBtn.setOnClickListener(this);
		preview= (Button)findViewById(R.id.btnPreview);
		preview.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
		switch (v.getId()){
			case R.id.btnReturn:
				back();
				break;
			case R.id.btnPreview:
			    checkPreview();
				break;
		}
	}
	private void back()
	{
		Intent intent = new Intent(this, CameraAdd.class);
		startActivity(intent);
		finish();
	}
	public void handleActivityResult(int requestCode, int resultCode, Intent data){
		if (resultCode == RESULT_OK) {
			String rs = data.getExtras().getString("result");
			String [] rsStr = rs.split(";");
			Log.e("result length", String.valueOf(rsStr.length));
			for (int i = 0; i < rsStr.length; i++)
			{
				String [] rsSubStr = rsStr[i].split(":");
				// A segment without a colon is skipped and leaves its field as it was. For "a:b:c"
				// only "b" is used, because the split yields three parts and index 1 is taken.
				if (rsSubStr.length > 1)
				{
					switch(i)
					{
					case 0:
						host.setText(rsSubStr[1]);
						break;
					case 1:
						port.setText(rsSubStr[1]);
						break;
					case 2:
						user.setText(rsSubStr[1]);
						break;
					case 3:
						password.setText(rsSubStr[1]);
						break;
					}
				}
			}
		}
	}	
    private void checkPreview()
    {
    	String hostValue = host.getText().toString();
    	String portValue = port.getText().toString();
    	String userValue = user.getText().toString();
    	String passwordValue = password.getText().toString();

        Log.e("hostValue:", hostValue);
    	// Port and password may be empty; only a blank host or user stops the preview, with a
    	// toast.
    	if(hostValue.equals("")|| userValue.equals(""))
    	{
    	    Toast.makeText(this, getResources().getString(R.string.invalid_setting), Toast.LENGTH_SHORT).show();
    	}
    	else
    	{	
    		CameraApp app = (CameraApp)getApplicationContext();
            this.camera=new IpCamera(this.id,"",hostValue,portValue,userValue,passwordValue,200);
            EditText name = (EditText)findViewById(R.id.name);
            camera.name = name.getText().toString();
            // The LAN host and port take whatever the constructor stored in host and port, so both
            // pairs hold the typed address.
            camera.LANHost = camera.host;
            camera.LANPort = camera.port;
            camera.host_type = host_type;
            // Added only as a temporary camera; CameraUserProperty later removes it from the
            // temporary set and adds it as a saved camera.
            app.AddTempCamera(camera);
            Intent intent = new Intent(this, CameraVideo.class);
            Bundle mBundle = new Bundle(); 
            // Both the identity and the whole serialized camera are passed to the video screen.
            mBundle.putString("camera_id",camera.getIdentity());
            mBundle.putSerializable("camera",camera);   
            intent.putExtras(mBundle);
            startActivity(intent);
   		   	finish();
    	}
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
    	// Back is consumed here, so it leads to the add-camera screen instead of only closing this
    	// activity.
    	if(keyCode == KeyEvent.KEYCODE_BACK)
    	{
            back();
            ret = true;
    	}
    	else
    		ret = super.onKeyDown(keyCode, event);

    	return ret;
    }

}
