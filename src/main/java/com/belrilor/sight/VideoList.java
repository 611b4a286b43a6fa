/*
 * Shows the cameras of the app's camera_list as grid cells. Each cell holds the camera's name and,
 * once a frame arrives, its picture. While resumed, the screen listens for status and image
 * notifications. A camera that is connected, or becomes connected, has its video started. Each
 * decoded frame is put into the cell at the camera's index on the UI thread. Tapping a cell or a
 * title button starts another screen and finishes this one.
 */
package com.belrilor.sight;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.britera.objc.NSData;
import com.britera.objc.NSNotification;
import com.britera.objc.NSNotificationCenter;
import com.britera.objc.NSSelector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A grid of the saved cameras, one cell each with its name and its latest picture. The list
 * plays the video of every connected camera; tapping a cell opens its CameraVideo.
 */
public class VideoList extends Activity {
	static final String NAME = "name";
	static final String IMAGE = "image";

	private CameraApp app;
	private List<Map<String, Object>> cells = new ArrayList<Map<String, Object>>();
	private SimpleAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_list);
		app = (CameraApp) getApplicationContext();

		adapter = new SimpleAdapter(this, cells, R.layout.gridview_item,
				new String[] { NAME, IMAGE },
				new int[] { R.id.cameraNameTextView, R.id.video_image_view });
		// Only ImageViews get the bitmap here; returning false lets SimpleAdapter bind the name
		// text itself.
		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object data, String text) {
				if (!(view instanceof ImageView))
					return false;
				((ImageView) view).setImageBitmap((Bitmap) data);
				return true;
			}
		});
		GridView grid = (GridView) findViewById(R.id.gridViewPager);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(VideoList.this, CameraVideo.class);
				// The position is the camera's index in camera_list, since onResume builds the
				// cells in that order.
				intent.putExtra("camera_index", position);
				open(intent);
			}
		});
		openOnClick(R.id.btnAdd, CameraAdd.class);
		openOnClick(R.id.title_left_btn, CameraActivityGroup.class);
		openOnClick(R.id.title_right_btn, InstrucationGroups.class);
	}

	private void openOnClick(int buttonId, final Class<?> cls) {
		findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				open(new Intent(VideoList.this, cls));
			}
		});
	}

	private void open(Intent intent) {
		startActivity(intent);
		// Finishing keeps this screen off the back stack once another is opened.
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		// Observers are added on resume and removed in onPause, so notifications arriving while
		// the screen is hidden are not handled.
		nc.addObserver(this, new NSSelector("cameraStatusChanged"),
				"IPCamera_CameraStatusChanged_Notification", null);
		nc.addObserver(this, new NSSelector("OnImageChanged"), "IPCamera_Image_Notification", null);
		// Rebuilt on each resume so cells follow camera_list; pictures are empty until the next
		// frame arrives.
		cells.clear();
		for (IpCamera camera : app.camera_list) {
			Map<String, Object> cell = new HashMap<String, Object>();
			cell.put(NAME, camera.getName());
			cells.add(cell);
			if (camera.camera_status == IpCamera.CAMERA_STATUS.CONNECTED)
				camera.play_video();
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		super.onPause();
		NSNotificationCenter.defaultCenter().removeObserver(this);
	}

	public void cameraStatusChanged(NSNotification note) {
		IpCamera camera = (IpCamera) note.object();
		// Cameras not in camera_list, such as unsaved ones, are ignored.
		if (note.userInfo().get("status") == IpCamera.CAMERA_STATUS.CONNECTED
				&& app.camera_list.contains(camera))
			camera.play_video();
	}

	public void OnImageChanged(NSNotification note) {
		// A camera outside camera_list gives -1, and its frames are dropped.
		final int index = app.camera_list.indexOf(note.object());
		if (index < 0)
			return;
		NSData data = (NSData) note.userInfo().get("data");
		// Decoded on the posting thread, before the switch to the UI thread; bytes that are not an
		// image give a null bitmap.
		final Bitmap bitmap = BitmapFactory.decodeByteArray(data.bytes(), 0, data.length());
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Checked again on the UI thread, as onResume may have rebuilt cells with fewer
				// entries in the meantime.
				if (index < cells.size()) {
					cells.get(index).put(IMAGE, bitmap);
					adapter.notifyDataSetChanged();
				}
			}
		});
	}
}
