/*
 * Shows a live picture from one IpCamera and lets the user steer it, snapshot it, set brightness,
 * contrast and alarm, and choose mute, listen or talk. The camera comes either from a "camera"
 * intent extra, for a camera not yet saved, or from an index into the application's camera list.
 * onResume registers selector callbacks on the shared notification centre before starting the
 * camera, and onPause removes them all. Frames, status changes and parameter replies arrive as
 * notifications and are applied to views through runOnUiThread. Audio data is passed to a separate
 * looper thread that writes it to an audio track.
 */
package com.belrilor.sight;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.AudioFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.format.Time;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.britera.objc.NSData;
import com.britera.objc.NSNotification;
import com.britera.objc.NSNotificationCenter;
import com.britera.objc.NSSelector;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraVideo extends Activity {

	/**
	 * Static, so every callback, anonymous listener and worker thread here reaches the same
	 * camera; onCreate overwrites it each time the activity is created.
	 */
	public static IpCamera camera;

	/**
	 * Last decoded frame, written in OnImageChanged and read later by its UI runnable, so the
	 * runnable shows whatever frame is stored when it runs.
	 */
	Bitmap bitmap;

	private ProgressBar cameraVideoProgress;
	private DialogToast dialogProgress;

	private ImageView image;
	CameraToast toast;

	RadioButton radio2;
	RadioButton radio32;
	RadioButton radio8;

	Thread arthread = null;
	/**
	 * Identity of the current audio playback thread; stopAudioPlay sets it to null so a thread
	 * that has not yet made its handler can see that it was cancelled.
	 */
	volatile Thread apthread = null;
	Thread video_thread = null;

	boolean iscapturing = false;
	/**
	 * Taken once, at the first global layout, so a later full-screen landscape layout cannot
	 * overwrite the height used to restore portrait.
	 */
	private int imageHeight; // 实时影像view的高度
	private int imageWidth; // 实时影像view的宽度
	/**
	 * True while a panel animation runs; the show* handlers ignore taps until it ends so panels do
	 * not drift out of step.
	 */
	boolean isMoveView;
	private static final byte VIDEO_ACTIVE_NORMAL = 0;
	private static final byte VIDEO_ACTIVE_FLIP_VERTICAL = 1;
	private static final byte VIDEO_ACTIVE_HORIZONTAL_MIRRORING = 2;
	private static final byte VIDEO_ACTIVE_FLIP_VERTICAL_HORIZONTAL_MIRRORING = 3;
	private static final byte VIDEO_ACTIVE_RESOLUTION_160_120 = 2;
	private static final byte VIDEO_ACTIVE_RESOLUTION_320_240 = 8;
	private static final byte VIDEO_ACTIVE_RESOLUTION_640_480 = 32;

	/**
	 * Distance each control panel slides, taken from the top of audioRelativeLayout; moveView uses
	 * it both up and down.
	 */
	float control_move_pos;

	/**
	 * Handler bound to the audio thread's looper; it stays null when no thread is ready, and
	 * OnAudio then drops data.
	 */
	private volatile Handler mChildHandler;

	private ImageView ivReset_go;
	private ImageView ivReset_set;
	private static final int DIALOG_RESET_GO_ID = 0;
	private static final int DIALOG_RESET_SET_ID = 1;
	private Handler mVideoHandler;

	Button soundButton;
	Button alarmButton;
	Button brightnessButton;
	Button contrastButton;

	/**
	 * Folder for snapshots, created on demand by checkFilePath and shown in the success toast.
	 */
	public String FILE_PATH = "/mnt/sdcard/belrilor_images";
	/**
	 * Request for a snapshot; the next frame rendered in OnImageChanged is saved and the flag is
	 * cleared.
	 */
	private boolean snapShotFlag = false;
	private String selectedReset = "1";
	private boolean getImageInfoFlag = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_video);

		cameraVideoProgress = (ProgressBar) findViewById(R.id.cameraVideoProgress);
		display = getWindowManager().getDefaultDisplay();
		// 获取摄像头
		CameraApp app = (CameraApp) getApplicationContext();
		// A "camera" extra marks a camera that is not yet saved: the Save button appears, and
		// back() stops it and returns to CameraProperty.
		if (getIntent().hasExtra("camera")) {
			camera = (IpCamera) getIntent().getExtras().getSerializable(
					"camera");
		} else {
			int index = getIntent().getExtras().getInt("camera_index");
			camera = app.camera_list.get(index);
		}

		System.out.println("CameraVideo"+"的onCreate "+camera.host);
		image = (ImageView) findViewById(R.id.imageView1);
		dialogProgress = new DialogToast(CameraVideo.this);
		dialogProgress.setCanceledOnTouchOutside(false);//点击dialog外面时不取消dialog

		//获取实时影像view的宽度和高度
		ViewTreeObserver vto=image.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Global layout fires on every layout pass, so the flag keeps only the first
				// measurement.
				if(getImageInfoFlag){
					getImageInfoFlag = false;
					imageHeight=image.getMeasuredHeight();
					imageWidth=image.getMeasuredWidth();
				}
			}
		});

		// 返回按钮
		final Button back = (Button) findViewById(R.id.btnReturn);
		back.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				back();
			}
		});

		// 增加摄像头
		final Button save = (Button) findViewById(R.id.btnSave);
		// Saving is offered only for a camera passed in the intent; a camera from the list is
		// already stored.
		if (getIntent().hasExtra("camera")) {
			System.out.println("View.VISIBLE");
			save.setVisibility(View.VISIBLE);
			save.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					saveCameraInfo();

				}
			});

		} else {
			save.setVisibility(View.INVISIBLE);
			System.out.println("no View.VISIBLE");
		}

		// 云镜按钮
		setPTZListener();

		soundButton = (Button) findViewById(R.id.soundButton);
		alarmButton = (Button) findViewById(R.id.alarmButton);
		brightnessButton = (Button) findViewById(R.id.brightnessButton);
		contrastButton = (Button) findViewById(R.id.contrastButton);

		setSeekBarListener();

		Button goPresetButton = (Button) findViewById(R.id.goPresetButton);
		goPresetButton.setSelected(true);
		// 把audioRelativeLayout的位置记录下来
		final RelativeLayout audioRelativeLayout = (RelativeLayout) findViewById(R.id.audioRelativeLayout);
		ViewTreeObserver vto2 = audioRelativeLayout.getViewTreeObserver();
		vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The field starts at 0, so the top is recorded on each layout until it exceeds 1
				// and then stays fixed.
				if (control_move_pos <= 1) {
					control_move_pos = audioRelativeLayout.getTop();
				}
			}
		});

		isMoveView = false;

	}

	/**
	 * Called by name through the notification centre's selector, so the name, the public access
	 * and the NSNotification parameter must stay as they are.
	 */
	public void OnParamChanged(NSNotification note) {
		// 根据现在相机的参数改变显示
		System.out.println("OnParamChanged");
		updateCameraParam();
	}
	
	/**
	 * 亮度、对比度参数变化
	 */
	private void updateCameraParam() {
		// 亮度
		SeekBar brightnessSeekBar = (SeekBar) findViewById(R.id.brightnessSeekBar);
		System.out.println("updateCameraParam "+camera.get_brightness());
		// Maps the camera's 0–127 brightness onto the 0–100 slider with integer division, e.g.
		// 64*100/127 = 50.
		brightnessSeekBar.setProgress(camera.get_brightness()*100/127);
		// 对比度
		SeekBar contrastSeekBar = (SeekBar) findViewById(R.id.contrastSeekBar);
		// Contrast 0–6 mapped to 0–100, e.g. 3*100/6 = 50.
		contrastSeekBar.setProgress(camera.get_contrast()*100/6);
	}


	/**
	 * 亮度、对比度算法：亮度调节范围为0~127，对比度调节范围为0~6. 本项目滑块滑动范围为0~100所以要重新计算。 亮度为:
	 * (int)(127*percentage),percentage为progress/100 对比度
	 * (int)(6*percentage),percentage为
	 * progress/100
	 */
	private void setSeekBarListener() {

		SeekBar brightnessSeekBar = (SeekBar) findViewById(R.id.brightnessSeekBar);
		brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {//停止滑动

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {//开始滑动

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				float percentage=0;
				// Only user drags are sent, so the setProgress calls in updateCameraParam do not
				// echo back to the camera; e.g. progress 50 sends (int)(127*0.5) = 63, which later
				// reads back as 63*100/127 = 49.
				if (fromUser == true) {
					percentage  = (float) (progress/100.0);				
					camera.set_brightness((int) (127 * percentage));
				}
			}
		});

		SeekBar contrastSeekBar = (SeekBar) findViewById(R.id.contrastSeekBar);
		contrastSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						float percentage=0;
						// Truncation means progress 99 still sends (int)5.94 = 5; only 100 reaches
						// contrast 6.
						if (fromUser == true) {
							percentage = (float) (progress / 100.0);
							camera.set_contrast((int) (6 * percentage));
						}
					}
				});

	}

	private void saveCameraInfo() {
		CameraApp app = (CameraApp) getApplicationContext();
		// The temporary entry is removed before the camera is added, then the configuration is
		// saved and the video list opened.
		app.DeleteTempCamera(camera);
		app.AddCamera(camera);

		// 保存设置
		app.SaveConfig();

		// 跳转到视频列表
		Intent intent = new Intent(CameraVideo.this, VideoList.class);
		startActivity(intent);
		CameraVideo.this.finish();
	}

	/**
	 * 云镜按键监听
	 */
	private void setPTZListener() {
		// One listener serves all sixteen direction buttons; each button's tag string is parsed as
		// the PTZ command number sent on press.
		View.OnTouchListener listener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				System.out.println(v.getTag());
				switch (event.getAction()) {

				// Returning true for ACTION_DOWN is what makes Android deliver the matching
				// ACTION_UP or ACTION_CANCEL, so the stop command is always sent after a press.
				case MotionEvent.ACTION_DOWN:
					v.setPressed(true);
					camera.ptz_control(Integer.parseInt(v.getTag()
							.toString()));
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					v.setPressed(false);
					// 停止云台转动
					camera.ptz_control(IpCamera.PTZ_COMMAND.PT_STOP.ordinal());
					break;
				}
				return true;
			}

		};

		// portrait
		findViewById(R.id.upButton).setOnTouchListener(listener);
		findViewById(R.id.rightUpButton).setOnTouchListener(listener);
		findViewById(R.id.rightButton).setOnTouchListener(listener);
		findViewById(R.id.rightDownButton).setOnTouchListener(listener);
		findViewById(R.id.downButton).setOnTouchListener(listener);
		findViewById(R.id.leftDownButton).setOnTouchListener(listener);
		findViewById(R.id.leftButton).setOnTouchListener(listener);
		findViewById(R.id.leftUpButton).setOnTouchListener(listener);
		// landscape
		findViewById(R.id.upLandscapeButton).setOnTouchListener(listener);
		findViewById(R.id.rightUpLandspaceButton).setOnTouchListener(listener);
		findViewById(R.id.rightLandspaceButton).setOnTouchListener(listener);
		findViewById(R.id.rightDownLandspaceButton).setOnTouchListener(
				listener);
		findViewById(R.id.downLandspaceButton).setOnTouchListener(listener);
		findViewById(R.id.leftDownLandspaceButton).setOnTouchListener(listener);
		findViewById(R.id.leftLandspaceButton).setOnTouchListener(listener);
		findViewById(R.id.leftUpLandspaceButton).setOnTouchListener(listener);
	}

	/**
	 * 判断文件路径，没有就创建
	 */
	private void checkFilePath() {
		// check for path
		File path = new File("/mnt/sdcard/DCIM");
		if (!path.exists()) {
			path.mkdir();
		}

		File f = new File(FILE_PATH);
		if (!f.exists()) {
			f.mkdir();
		}
	}

	/**
	 * 保存截图
	 * 
	 * @param bitmap
	 * @return 是否保存成功
	 */
	private boolean savePicture(Bitmap bitmap) {

		if (bitmap == null)
			return false;

		try {

			checkFilePath();

			// 获得系统时间,作为文件名称
			Time t = new Time();
			t.setToNow();
			String filename = FILE_PATH
					+ String.format("/%04d%02d%02d%02d%02d%02d.jpg", t.year,
							t.month + 1, t.monthDay, t.hour, t.minute, t.second);

			System.out.println("snapshot " + filename);

			File f = new File(filename);
			f.createNewFile();
			FileOutputStream fileOutputStream = new FileOutputStream(f);
			// The finally block closes the stream even when compress or flush throws; the
			// IOException then reaches the catch below and the method returns false.
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
				fileOutputStream.flush();
			} finally {
				fileOutputStream.close();
			}
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 添加notification
	 */
	private void addObserver() {
		// Each registration names a public method of this class; most are filtered to this camera,
		// while audio status, DDNS and alarm pass null as the object and so accept senders of any
		// camera.
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		nc.addObserver(this, new NSSelector("cameraStatusChanged"),
				"IPCamera_CameraStatusChanged_Notification", camera);
		nc.addObserver(this, new NSSelector("videoStatusChanged"),
				"IPCamera_VideoStatusChanged_Notification", camera);
		nc.addObserver(this, new NSSelector("OnAudioStatusChanged"),
				"IPCamera_AudioStatusChanged_Notification", null);
		nc.addObserver(this, new NSSelector("talkStatusChanged"),
				"IPCamera_TalkStatusChanged_Notification", camera);
		nc.addObserver(this, new NSSelector("OnImageChanged"),
				"IPCamera_Image_Notification", camera);
		nc.addObserver(this, new NSSelector("OnParamChanged"),
				"IPCamera_CameraParamChanged_Notification", camera);
		nc.addObserver(this, new NSSelector("getDDNS"), "GET_DDNS_NOTIFICATION",null);
		nc.addObserver(this, new NSSelector("getAlarm"), "GET_ALARM_NOTIFICATION",null);

	}

	public void cameraStatusChanged(NSNotification note) {
		// CONNECTED starts the video; any other status shows the spinner and an error text.
		if (note.userInfo().get("status").toString().equals("CONNECTED")) {
			// 播放视频
			camera.play_video();
		} else {
			show_camera_status();
		}
	}

	/**
	 * 显示摄像头状态
	 */
	private void show_camera_status() {
		// View changes are posted to the UI thread, as the code does in every notification handler
		// here.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				cameraVideoProgress.setVisibility(View.VISIBLE);
				TextView statustextView = (TextView) findViewById(R.id.statustextView);
				TextView tintTextView = (TextView) findViewById(R.id.tintTextView);
				if (camera.error == IpCamera.CAMERA_ERROR.OK) {
					statustextView.setText("");
					tintTextView.setText("");
				} else {
					// Bad credentials also hide Save, so a camera that failed authentication
					// cannot be stored.
					if (camera.error == IpCamera.CAMERA_ERROR.BAD_AUTH) {
						Button saveButton = (Button) findViewById(R.id.btnSave);
						saveButton.setVisibility(View.INVISIBLE);
						image.setVisibility(View.INVISIBLE);
						statustextView.setText(R.string.BAD_AUTH);
						tintTextView.setText(R.string.BAD_AUTH_TINT);
					} else {
						image.setVisibility(View.INVISIBLE);
						statustextView.setText(R.string.Connect_Failed);
						tintTextView.setText(R.string.Connect_Failed_Tint);
					}
				}
			}
		});
	}

	public void OnImageChanged(NSNotification note) {
		// Frames from other cameras are ignored, since this observer follows only one camera.
		if (note.object().equals(camera)) {
			// 隐藏进度条和状态文字
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					cameraVideoProgress.setVisibility(View.GONE);
					TextView statustextView = (TextView) findViewById(R.id.statustextView);
					statustextView.setText("");
					TextView tintTextView = (TextView) findViewById(R.id.tintTextView);
					tintTextView.setText("");
				}
			});

			NSData data = (NSData) note.userInfo().get("data");
			// A frame too large to decode is dropped; data that is not an image makes
			// decodeByteArray return null, which clears the view and makes any snapshot fail.
			try {
				// Get bitmap
				bitmap = BitmapFactory.decodeByteArray(data.bytes(), 0,
						data.length());
			} catch (OutOfMemoryError err) {
				return;
			}

			// Get image view
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					image.setVisibility(View.VISIBLE);
					image.setImageBitmap(bitmap);

					// The flag is cleared before saving, so one request produces at most one file.
					if (snapShotFlag) {
						System.out.println("paizhao");
						snapShotFlag = false;
						boolean result = savePicture(bitmap);

						if (result)
							Toast.makeText(
									CameraVideo.this,
									getResources().getString(
											R.string.successfully_snapshot)
											+ FILE_PATH, Toast.LENGTH_SHORT)
									.show();
					}

				}
			});
		}
	}

	public void videoStatusChanged(NSNotification note) {
		String videoStatus = note.userInfo().get("status").toString();
		Log.e("videoStatusChanged videoStatus", "videoStatus: " + videoStatus);

		// A stopped video also ends audio playback, and if the camera is still marked started the
		// video is asked to play again.
		if (videoStatus.equals("STOPPED")) {

			stopAudioPlay();
			if (camera.started == true) {
				camera.play_video();
				Log.e("videoStatusChanged videoStatus 0000", "videoStatus: "
						+ videoStatus);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Observers are registered before the camera is started below, so its first status
		// notifications reach this screen.
		addObserver();
		// The reply is handled by getDDNS and getAlarm, registered just above.
		CGICamera.shareCGICamera().getDDNSReq(camera.host, camera.port,camera.user, camera.pwd);
		// 获取参数
		if (camera.camera_status == IpCamera.CAMERA_STATUS.CONNECTED) {
			System.out.println("add_op_params_fetch_req");
			camera.add_op_params_fetch_req();
			// A camera that connected before this screen opened gets its video started here.
			camera.play_video();
		}

		// 根据传感器旋转屏幕
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		// 登陆

		if (camera.started == false) {
			// 子线程
			Thread thread = new Thread(new Runnable() {
				public void run() {
					camera.start();
				}
			});
			thread.start();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// 移除监听
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		// This drops every registration for this activity, including the audio-data observer added
		// in startAudioPlay. The audio thread itself is stopped in onDestroy.
		nc.removeObserver(this);

	}

	/**
	 * Without an audio thread this only unregisters the audio-data observer and clears apthread.
	 */
	protected void stopAudioPlay() {
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		nc.removeObserver(this,
				"IPCamera_Audio_Notification", camera);

		apthread = null;
		if (mChildHandler != null) {
			// 向audio子线程发消息结束子线程
			Message msg = mChildHandler.obtainMessage();
			// A null payload is the stop sign the audio thread's handler looks for.
			msg.obj = null;
			mChildHandler.sendMessage(msg);
		}

	}

	/**
	 * 转发音频数据
	 * 
	 * @param note
	 */
	public void OnAudio(NSNotification note) {
		// Packets that arrive before the audio thread has its handler, or after it quit, are
		// dropped.
		if (mChildHandler != null) {
			// 向audio子线程发消息播放音频
			Message msg = mChildHandler.obtainMessage();
			msg.obj = note;
			mChildHandler.sendMessage(msg);
		}

	}

	public void OnAudioStatusChanged(NSNotification note) {
		IpCamera camera = (IpCamera) note.object();
		Log.e("AUDIO STATUS", camera.getHost() + ":"
				+ note.userInfo().get("status").toString());

		String status = note.userInfo().get("status").toString();
		if (status.equals("PLAYING")) {
			startAudioPlay();
		} else if (status.equals("STOPPED")) {
			stopAudioPlay();
		}
	}

	/**
	 * The playback thread creates an 8000 Hz mono 16-bit track; if setup throws, the thread ends
	 * with mChildHandler still null, and OnAudio drops every packet.
	 */
	protected void startAudioPlay() {
		apthread = new Thread(new Runnable() {
			public void run() {
				// Audio track
				int MusicSampleRate = 8000;
				int MusicChannels = AudioFormat.CHANNEL_CONFIGURATION_MONO;
				int MusicFormat = AudioFormat.ENCODING_PCM_16BIT;

				final SimpleAudioTrack audioTrack;

				try {
					audioTrack = new SimpleAudioTrack(MusicSampleRate,
							MusicChannels, MusicFormat);
					audioTrack.init();
					Log.e("AudioTrack", "Ready");
				} catch (Throwable t) {
					Log.e("AudioTrack", "Playback Failed");
					return;
				}
				// Looper.prepare must come before the Handler is built so the handler binds to
				// this thread's queue.
				Looper.prepare();
				mChildHandler = new Handler() {

					@Override
					public void handleMessage(Message msg) {
						NSNotification note = (NSNotification) msg.obj;

						// The null sign from stopAudioPlay clears the handler first, so later
						// OnAudio calls stop queuing, then ends the loop.
						if (note == null) {
							// 关闭子线程
							mChildHandler = null;
							Log.e("AudioTrack", "Playback Quit");
							Looper.myLooper().quit();
						} else {
							// 音频数据写入AudioTrack
							int play_time = (Integer) note.userInfo().get(
									"tick");
							int t = (Integer) note.userInfo().get("t");
							int now_time = IpCamera.times(null);
							// Packets more than 10 time units behind IpCamera.times are skipped:
							// with now 1000, tick 990 plays and tick 989 is dropped.
							if (play_time - now_time >= -10) {

								NSData data = (NSData) note.userInfo().get(
										"data");
								// play on playback track
								audioTrack.playAudioTrack(data.bytes(), 0,
										data.length());

							}
						}
					}
				};
				// A stop that came before mChildHandler was set found nothing to send to; the
				// thread then ends here.
				if (apthread != Thread.currentThread())
					Looper.myLooper().quit();
				Looper.loop();

			}

		});
		apthread.start();

		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		// Audio data is subscribed only after the thread starts; packets that arrive before the
		// handler exists are lost.
		nc.addObserver(this, new NSSelector("OnAudio"),
				"IPCamera_Audio_Notification", camera);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.out.println("CameraVideo的onDestroy方法");
		// Ends the audio thread when the screen is destroyed; onPause has already dropped the
		// observers.
		stopAudioPlay();
	}

	/**
	 * 屏幕旋转
	 */
	Display display;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		int isRotation = Settings.System.getInt(getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION, 0);
		// With auto-rotate off in system settings the screen is held in portrait and no layout
		// change is made.
		if (isRotation == 0) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

			final LinearLayout titleLayout = (LinearLayout) findViewById(R.id.titleLayout);
			final RelativeLayout controlRelativeLayout = (RelativeLayout) findViewById(R.id.ControlLayout);

			int screenWidth; // 屏幕的宽度
			int screenHeight; // 屏幕的高度

			Point point = new Point();
			// Display.getSize exists from API 13; older devices use the deprecated getWidth and
			// getHeight.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {

				display.getSize(point);
				screenWidth = point.x;
				screenHeight = point.y;
			} else {
				Display display = getWindowManager().getDefaultDisplay();
				screenWidth = display.getWidth();
				screenHeight = display.getHeight();
			}

			// Checks the orientation of the screen
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				Log.e("横竖屏切换之横屏", "in onConfigurationChanged()");
				titleLayout.setVisibility(View.GONE);
				controlRelativeLayout.setVisibility(View.GONE);
				image
						.setLayoutParams(new RelativeLayout.LayoutParams(
								screenWidth, screenHeight));

				// 全屏显示
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				System.out.println("横竖屏切换之竖屏");
				titleLayout.setVisibility(View.VISIBLE);
				controlRelativeLayout.setVisibility(View.VISIBLE);
				// Back to the portrait place below the title, at the height first measured.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, imageHeight);
				params.addRule(RelativeLayout.BELOW, R.id.titleLayout);
				image.setLayoutParams(params);
				getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}

		}
	}

    /**
     * 获取ddns
     * @param note
     */
	public void getDDNS(NSNotification note){
		// The DDNS reply only updates the camera object; nothing is shown.
		camera.ddns = (String)note.userInfo().get("ddns");
		
	}
	
    /**
     * 获取alarm
     * @param note
     */
	public void getAlarm(NSNotification note){
		
		final String alarmString = (String) note.userInfo().get("alarm");
		runOnUiThread(new Runnable() {// 对控件进行操作要在UI线程
			@Override
			public void run() {
				CheckBox alarmCheckBox = (CheckBox) findViewById(R.id.alarmCheckBox);
				// 0 unchecks the box and any other number checks it.
				int armed = Integer.valueOf(alarmString);
				if (armed == 0) {
					alarmCheckBox.setChecked(false);
				} else {
					alarmCheckBox.setChecked(true);
				}
			}
		
		});
	}
	
    /**
     * 设置报警
     * @param v
     */
	public void setAlarm(View v){
		CheckBox cb = (CheckBox)v;
		System.out.println(cb.isChecked());
		// Sends the checkbox's state after the click.
		CGICamera.shareCGICamera().setAlarm(camera.host,camera.port,camera.user, camera.pwd,cb.isChecked());
	}
	
	
	
	/**
	 * 拍照，保存图片到sdcard中
	 * 
	 * @param v
	 */
	public void snapshot(View v) {

		// 获得sdcard状态
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// Only a flag is set; the file is written when the next frame arrives, so without
			// frames nothing is saved.
			if (!snapShotFlag) {
				snapShotFlag = true;
			}

		} else {
			Toast.makeText(this,
					"Please insert SD card for storage",
					Toast.LENGTH_SHORT).show();
		}

	}

	
	public void moveView(View v, boolean isUp) {
		// The parent of the tapped button is the panel that moves; isUp moves it by
		// -control_move_pos.
		View moveView = (View) v.getParent();
		float pos;
		if (isUp) {
			pos = -control_move_pos;
		} else {
			pos = control_move_pos;
		}
		// From API 12 the panel is animated along y and isMoveView is true during the animation;
		// older devices change bottomMargin at once, where pos -X adds X to the margin and lifts
		// the panel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			moveView.animate().y(moveView.getY() + pos);
			// The listener is attached to the same animator right after y(), before the animation
			// starts on a later frame, so start and end are reported.
			moveView.animate().setListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {
					System.out.println("onAnimationStart");
					isMoveView = true;
				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}

				@Override
				public void onAnimationEnd(Animator animation) {
					isMoveView = false;
				}

				@Override
				public void onAnimationCancel(Animator animation) {

				}
			});
		} else {

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) moveView
					.getLayoutParams();
			params.bottomMargin -= pos;
			moveView.setLayoutParams(params);

		}
	}

	public void setSelectButton(View v) {
		// Exactly one of the four panel buttons remains selected after this call.
		soundButton.setSelected(false);
		alarmButton.setSelected(false);
		brightnessButton.setSelected(false);
		contrastButton.setSelected(false);
		v.setSelected(true);
	}

	public void showSound(View v) {
		// The four panels work as a stack: with panel i selected, panels 1 to i are lifted.
		// Choosing sound lowers the panels above it, and with nothing selected it lifts sound
		// alone.
		if (isMoveView == false) {

			boolean selected = !v.isSelected();
			v.setSelected(selected);
			if (selected) {
				if (alarmButton.isSelected()) {
					moveView(alarmButton, false);
				} else {
					if (brightnessButton.isSelected()) {
						moveView(alarmButton, false);
						moveView(brightnessButton, false);
					} else {
						if (contrastButton.isSelected()) {
							moveView(alarmButton, false);
							moveView(brightnessButton, false);
							moveView(contrastButton, false);
						} else {
							moveView(soundButton, true);
						}
					}
				}

				setSelectButton(v);

				// 如果不是说话就播放语音
				Button speak = (Button) findViewById(R.id.speakButton);

				// Opening the sound panel starts listening unless talk is active, and shows listen
				// as the chosen mode.
				if (!speak.isSelected()) {
					Button quiet = (Button) findViewById(R.id.noSoundButton);
					quiet.setSelected(false);
					Button audio = (Button) findViewById(R.id.audioButton);
					audio.setSelected(true);
					camera.play_audio();
				}

			} else {
				moveView(v, false);
			}
		}
	}

	public void showAlarm(View v) {
		if (isMoveView == false) {

			boolean selected = !v.isSelected();
			v.setSelected(selected);
			if (selected) {
				// From sound only alarm rises; from brightness or contrast the panels above alarm
				// are lowered; from nothing both sound and alarm rise.
				if (soundButton.isSelected()) {
					moveView(alarmButton, true);
				} else {
					if (brightnessButton.isSelected()) {
						moveView(brightnessButton, false);
					} else {
						if (contrastButton.isSelected()) {
							moveView(brightnessButton, false);
							moveView(contrastButton, false);
						} else {
							moveView(soundButton, true);
							moveView(alarmButton, true);
						}
					}
				}
				setSelectButton(v);
			} else {
				// Closing alarm lowers both lifted panels, sound and alarm.
				moveView(soundButton, false);
				moveView(alarmButton, false);
			}
		}
	}

	public void showBrightness(View v) {
		if (isMoveView == false) {

			boolean selected = !v.isSelected();
			v.setSelected(selected);
			if (selected) {
				// E.g. from sound, alarm and brightness rise so three panels are lifted.
				if (soundButton.isSelected()) {
					moveView(alarmButton, true);
					moveView(brightnessButton, true);
				} else {
					if (alarmButton.isSelected()) {
						moveView(brightnessButton, true);
					} else {
						if (contrastButton.isSelected()) {
							moveView(contrastButton, false);
						} else {
							moveView(soundButton, true);
							moveView(alarmButton, true);
							moveView(brightnessButton, true);
						}
					}
				}
				setSelectButton(v);
			} else {
				moveView(soundButton, false);
				moveView(alarmButton, false);
				moveView(brightnessButton, false);
			}
		}
	}

	public void showContrast(View v) {
		if (isMoveView == false) {

			boolean selected = !v.isSelected();
			v.setSelected(selected);
			if (selected) {
				// Contrast is the top panel, so selecting it lifts whatever is not yet up, and
				// closing it lowers all four.
				if (soundButton.isSelected()) {
					moveView(alarmButton, true);
					moveView(brightnessButton, true);
					moveView(contrastButton, true);
				} else {
					if (alarmButton.isSelected()) {
						moveView(brightnessButton, true);
						moveView(contrastButton, true);
					} else {
						if (brightnessButton.isSelected()) {
							moveView(contrastButton, true);
						} else {
							moveView(soundButton, true);
							moveView(alarmButton, true);
							moveView(brightnessButton, true);
							moveView(contrastButton, true);
						}
					}
				}
				setSelectButton(v);
			} else {
				moveView(soundButton, false);
				moveView(alarmButton, false);
				moveView(brightnessButton, false);
				moveView(contrastButton, false);
			}

		}
	}

	/**
	 * 静音，语音，对讲选择音频模式
	 * 
	 * @param v
	 */
	public void selectSoundModel(View v) {
		Button bt = (Button) v;
		System.out.println("button.isSelected() " + bt.isSelected());
		boolean flag = bt.isSelected();

		// Tapping the mode already chosen does nothing; otherwise the other audio streams are
		// stopped first and then only this button is highlighted.
		if (!flag) {
			int tag = Integer.valueOf((String) bt.getTag());
			System.out.println("selectSoundIndex " + tag);
			switch (tag) {
			case 0:// 静音
				camera.stop_audio();
				camera.stop_talk();
				break;
			case 1:// 语音
				camera.stop_talk();
				camera.play_audio();
				break;
			case 2:// 对讲
				camera.stop_audio();
				camera.start_talk();
				break;
			}

			// button
			Button quiet = (Button) findViewById(R.id.noSoundButton);
			quiet.setSelected(false);
			Button audio = (Button) findViewById(R.id.audioButton);
			audio.setSelected(false);
			Button speak = (Button) findViewById(R.id.speakButton);
			speak.setSelected(false);
			bt.setSelected(!flag);

		}

	}

	/**
	 * 设置
	 * 预置
	 * 预设模式
	 * */
	public void presetModel(View v) {
		Button setPreset = (Button) findViewById(R.id.setPresetButton);
		// Both buttons are flipped together; onCreate selects goPreset, so as long as setPreset
		// starts unselected they stay opposite.
		setPreset.setSelected(!setPreset.isSelected());
		Button goPreset = (Button) findViewById(R.id.goPresetButton);
		goPreset.setSelected(!goPreset.isSelected());

		// 1，2，3设为false
		Button one = (Button) findViewById(R.id.onePresetButton);
		one.setSelected(false);
		Button two = (Button) findViewById(R.id.twoPresetButton);
		two.setSelected(false);
		Button three = (Button) findViewById(R.id.threePresetButton);
		three.setSelected(false);

	}

	/* 预设位置1~6 */
	private void setPTZResetCmd(int setType, int number) {
		// Numbers outside 1–6 send no command.
		if (setType == 0) { // go=0,set=1
			switch (number) {
			case 1:
				camera.ptz_control(IpCamera.PTZ_COMMAND.PT_GO_RESET1.ordinal());
				break;
			case 2:
				camera.ptz_control(IpCamera.PTZ_COMMAND.PT_GO_RESET2.ordinal());
				break;
			case 3:
				camera.ptz_control(IpCamera.PTZ_COMMAND.PT_GO_RESET3.ordinal());
				break;
			case 4:
				camera.ptz_control(IpCamera.PTZ_COMMAND.PT_GO_RESET4.ordinal());
				break;
			case 5:
				camera.ptz_control(IpCamera.PTZ_COMMAND.PT_GO_RESET5.ordinal());
				break;
			case 6:
				camera.ptz_control(IpCamera.PTZ_COMMAND.PT_GO_RESET6.ordinal());
				break;
			}
		} else {
			switch (number) {
			case 1:
				camera.ptz_control(IpCamera.PTZ_COMMAND.PT_SET_RESET1
						.ordinal());
				break;
			case 2:
				camera.ptz_control(IpCamera.PTZ_COMMAND.PT_SET_RESET2
						.ordinal());
				break;
			case 3:
				camera.ptz_control(IpCamera.PTZ_COMMAND.PT_SET_RESET3
						.ordinal());
				break;
			case 4:
				camera.ptz_control(IpCamera.PTZ_COMMAND.PT_SET_RESET4
						.ordinal());
				break;
			case 5:
				camera.ptz_control(IpCamera.PTZ_COMMAND.PT_SET_RESET5
						.ordinal());
				break;
			case 6:
				camera.ptz_control(IpCamera.PTZ_COMMAND.PT_SET_RESET6
						.ordinal());
				break;
			}
		}
	}

	public void preset(View v) {

		Button bt = (Button) v;
		Button setPreset = (Button) findViewById(R.id.setPresetButton);

		// In set mode the tapped slot stores the current position; otherwise the camera moves to
		// it.
		if (setPreset.isSelected()) {
			setPTZResetCmd(1, Integer.valueOf((String) bt.getTag()));
		} else {
			setPTZResetCmd(0, Integer.valueOf((String) bt.getTag()));
		}

		// Only the first three preset buttons are cleared before the tapped one is highlighted.
		Button one = (Button) findViewById(R.id.onePresetButton);
		one.setSelected(false);

		Button two = (Button) findViewById(R.id.twoPresetButton);
		two.setSelected(false);

		Button three = (Button) findViewById(R.id.threePresetButton);
		three.setSelected(false);

		bt.setSelected(true);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consume = false;
		// The Back key goes through back() so the camera is handled the same way as with the Back
		// button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			consume = true;
		} else {
			consume = super.onKeyDown(keyCode, event);
		}
		return consume;
	}

	private void back() {
		// 停止播放
		Intent intent;
		// A camera that is not yet saved is stopped fully and handed back to CameraProperty; for a
		// saved one only audio, talk and recording are stopped before the list opens. Both targets
		// get the camera as a serialized extra.
		if (getIntent().hasExtra("camera")) {
			camera.stop();
			intent = new Intent(CameraVideo.this, CameraProperty.class);
		} else {
			camera.stop_audio();
			camera.stop_talk();
			camera.stop_record();

			intent = new Intent(CameraVideo.this, VideoList.class);

		}
		Bundle mBundle = new Bundle();
		mBundle.putSerializable("camera", camera);
		intent.putExtras(mBundle);
		startActivity(intent);
		CameraVideo.this.finish();
	}

}
