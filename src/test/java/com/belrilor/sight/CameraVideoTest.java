/*
 * Tests CameraVideo against a CameraStandIn. It covers frames, the status texts for a bad password
 * and an unreachable host, and saving a previewed camera. It also covers pan and presets, the
 * brightness and contrast sliders, sound both ways, alarm arming, snapshots and turning the
 * screen. The screen is reached in two ways: by entering a camera in CameraProperty and previewing
 * it, or by opening a saved, already connected camera by its list index. Several checks read the
 * static CameraVideo.camera.
 */
package com.belrilor.sight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import camera.CameraStandIn;

public class CameraVideoTest extends AppTest {

	/** Enters a camera by hand in CameraProperty and previews it. */
	private CameraVideo preview(int port, String pwd) {
		CameraProperty property = Robolectric.buildActivity(CameraProperty.class).setup().get();
		type(property, R.id.name, "door");
		type(property, R.id.host, "127.0.0.1");
		type(property, R.id.port, String.valueOf(port));
		type(property, R.id.user, "admin");
		type(property, R.id.password, pwd);
		// Preview opens CameraVideo for the entered camera without saving it.
		click(property, R.id.btnPreview);
		return next(property, CameraVideo.class);
	}

	private CameraVideo playing(CameraStandIn standIn) {
		CameraVideo video = preview(standIn.port(), "pw");
		ImageView image = (ImageView) video.findViewById(R.id.imageView1);
		// A BitmapDrawable in the image view means at least one frame arrived and was decoded.
		await("a frame", () -> image.getDrawable() instanceof BitmapDrawable);
		return video;
	}

	/** A saved camera, connected, opened from the list by its index. */
	private ActivityController<CameraVideo> listed(CameraStandIn standIn, String pwd) {
		IpCamera camera = cameraOf(standIn, pwd);
		app.AddCamera(camera);
		// Waits for CONNECTED before opening, so the screen starts on a camera that is already
		// online but has no video running.
		await("connected", () -> camera.camera_status == IpCamera.CAMERA_STATUS.CONNECTED);
		// Index 0 is the camera just added by AddCamera when camera_list started empty.
		Intent intent = new Intent(app, CameraVideo.class).putExtra("camera_index", 0);
		return Robolectric.buildActivity(CameraVideo.class, intent).setup();
	}

	private static void touch(View view, int action) {
		// Builds an event at x and y 0 with down and event time 0. The action is the only part the
		// tests vary.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	@Test
	public void enteredCameraShowsItsFrames() throws Exception {
		CameraVideo video = playing(standIn());
		ImageView image = (ImageView) video.findViewById(R.id.imageView1);
		// The CameraStandIn's frames are 160 pixels wide. A previewed camera offers Save.
		assertEquals(160, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		assertEquals(View.VISIBLE, video.findViewById(R.id.btnSave).getVisibility());
	}

	@Test
	public void connectedCameraWithStoppedVideoShowsItsFrames() throws Exception {
		CameraVideo video = listed(standIn(), "pw").get();
		ImageView image = (ImageView) video.findViewById(R.id.imageView1);
		await("a frame", () -> image.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void turningToLandscapeAndBackRestoresThePicture() throws Exception {
		Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
		ActivityController<CameraVideo> controller = listed(standIn(), "pw");
		View image = controller.get().findViewById(R.id.imageView1);
		// Portrait top and height are recorded, so after landscape and back the picture must
		// return to the same place and size.
		int top = image.getTop();
		int height = image.getHeight();
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		RuntimeEnvironment.setQualifiers("+port");
		controller.configurationChange();
		await("the picture's place", () -> image.getTop() == top && image.getHeight() == height);
	}

	@Test
	public void wrongPasswordShowsBadAuthAndHidesSave() throws Exception {
		CameraVideo video = preview(standIn().port(), "wrong");
		TextView status = (TextView) video.findViewById(R.id.statustextView);
		await("BAD_AUTH", () -> status.getText().toString().equals(video.getString(R.string.BAD_AUTH)));
		// Save stays invisible when the camera rejects the login, so a camera with a wrong
		// password cannot be saved from here.
		assertEquals(View.INVISIBLE, video.findViewById(R.id.btnSave).getVisibility());
	}

	@Test
	public void unreachableCameraShowsConnectFailed() throws Exception {
		int closedPort;
		// Binding port 0 takes a free port. Closing the socket at the end of the block leaves
		// nothing listening there.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		CameraVideo video = preview(closedPort, "pw");
		TextView status = (TextView) video.findViewById(R.id.statustextView);
		await("Connect_Failed", () -> status.getText().toString().equals(video.getString(R.string.Connect_Failed)));
	}

	@Test
	public void saveAddsTheCameraToTheListAndTheConfig() throws Exception {
		CameraStandIn standIn = standIn();
		CameraVideo video = playing(standIn);
		click(video, R.id.btnSave);
		// Save moves the camera from camera_temp_list to camera_list and writes config.txt with
		// its port, then opens VideoList.
		assertTrue(app.camera_list.contains(CameraVideo.camera));
		assertTrue(app.camera_temp_list.isEmpty());
		assertEquals(String.valueOf(standIn.port()), CameraApp.readConfig(app.openFileInput("config.txt")).get(0).getPort());
		next(video, VideoList.class);
	}

	@Test
	public void directionAndPresetButtonsMoveTheCamera() throws Exception {
		CameraStandIn standIn = standIn();
		CameraVideo video = playing(standIn);
		View right = video.findViewById(R.id.rightButton);
		touch(right, MotionEvent.ACTION_DOWN);
		// Holding right moves at step 1 while pan rises. Releasing sets the step back to 0.
		await("moving right", () -> standIn.panStep == 1 && standIn.pan > 0);
		touch(right, MotionEvent.ACTION_UP);
		await("stopped", () -> standIn.panStep == 0);
		// The pan where right stopped is stored as preset 1, and the camera is then moved away
		// from it to the left.
		int stored = standIn.pan;

		click(video, R.id.setPresetButton);
		click(video, R.id.onePresetButton);
		View left = video.findViewById(R.id.leftButton);
		touch(left, MotionEvent.ACTION_DOWN);
		await("moving left", () -> standIn.pan < stored);
		touch(left, MotionEvent.ACTION_UP);
		await("stopped", () -> standIn.panStep == 0);

		// goPresetButton then onePresetButton recalls preset 1, and pan must return exactly to the
		// stored value.
		click(video, R.id.goPresetButton);
		click(video, R.id.onePresetButton);
		await("back at preset 1", () -> standIn.pan == stored);
	}

	@Test
	public void slidersFollowTheCameraAndSetIt() throws Exception {
		CameraStandIn standIn = standIn();
		// With brightness 127 and contrast 6 the sliders must read 100. At 50 the test expects 63
		// (half of 127, rounded down) and 3 (half of 6).
		standIn.brightness = 127;
		standIn.contrast = 6;
		CameraVideo video = listed(standIn, "pw").get();
		SeekBar brightness = (SeekBar) video.findViewById(R.id.brightnessSeekBar);
		SeekBar contrast = (SeekBar) video.findViewById(R.id.contrastSeekBar);
		await("fetched values", () -> brightness.getProgress() == 100 && contrast.getProgress() == 100);

		// Calls the listener directly with fromUser true, as a user's drag would.
		shadowOf(brightness).getOnSeekBarChangeListener().onProgressChanged(brightness, 50, true);
		shadowOf(contrast).getOnSeekBarChangeListener().onProgressChanged(contrast, 50, true);
		await("new values", () -> standIn.brightness == 63 && standIn.contrast == 3);
	}

	@Test
	public void listenTalkAndMute() throws Exception {
		CameraStandIn standIn = standIn();
		CameraVideo video = playing(standIn);
		AtomicInteger played = new AtomicInteger();
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.addAndGet(data.length);
		ShadowAudioTrack.addAudioDataListener(listener);
		// Each read waits size/16 milliseconds and fills the whole buffer, for example 1600 bytes
		// in 100 ms, so recorded talk arrives paced. An interrupt ends the read with 0 bytes.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(size / 16);
				} catch (InterruptedException e) {
					return 0;
				}
				return size;
			}
		});
		try {
			click(video, R.id.audioButton);
			// More than 1600 bytes written to an AudioTrack shows that the camera's sound is being
			// played.
			await("sound played", () -> played.get() > 1600);
			click(video, R.id.speakButton);
			// Starting talk turns listening off, so audio_status becomes STOPPED while talk bytes
			// reach the camera.
			await("talk received, sound stopped", () -> standIn.talkBytes > 0
					&& CameraVideo.camera.audio_status == RECORD_STATUS.STOPPED);
			click(video, R.id.noSoundButton);
			// noSoundButton stops talk as well.
			await("all quiet", () -> CameraVideo.camera.talk_status == RECORD_STATUS.STOPPED);
		} finally {
			// The listener and the record source are static in the shadows. Removing them keeps
			// them out of other tests.
			ShadowAudioTrack.removeAudioDataListener(listener);
			ShadowAudioRecord.clearSource();
		}
	}

	@Test
	public void leavingWhileListeningEndsTheSoundThread() throws Exception {
		ActivityController<CameraVideo> controller = listed(standIn(), "pw");
		CameraVideo video = controller.get();
		click(video, R.id.audioButton);
		// apthread is set once listening starts, and the await yields the sound thread to watch.
		await("the sound thread", () -> video.apthread != null);
		Thread sound = video.apthread;
		click(video, R.id.btnReturn);
		controller.pause().stop().destroy();
		// The sound thread must end within 5 seconds of the screen's destroy.
		sound.join(5000);
		assertFalse(sound.isAlive());
	}

	@Test
	public void alarmBoxArmsTheCameraAndReadsItBack() throws Exception {
		// The password must reach the CameraStandIn unchanged, &, space and # included, for login
		// and arming to work.
		CameraStandIn standIn = standIn("--pwd", "p&w #");
		// An armed camera is read back as a checked box and puts the camera in the alarm queue.
		standIn.armed = true;
		CameraVideo video = listed(standIn, "p&w #").get();
		IpCamera camera = CameraVideo.camera;
		CheckBox box = (CheckBox) video.findViewById(R.id.alarmCheckBox);
		await("armed state read back", box::isChecked);
		await("in the alarm group", () -> app.camera_alarm_list.contains(camera));

		box.performClick();
		// Unchecking disarms the camera and returns it to the online queue. Checking again arms
		// it.
		await("disarmed", () -> !standIn.armed);
		await("back online", () -> app.camera_online_list.contains(camera));
		box.performClick();
		await("armed", () -> standIn.armed);
	}

	@Test
	public void snapshotSavesTheNextFrame() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CameraVideo video = playing(standIn());
		File folder = Files.createTempDirectory("snapshots").toFile();
		// Points snapshots at a new temp folder, so exactly one file is expected there.
		video.FILE_PATH = folder.getPath();
		click(video, R.id.snapshotButton);
		await("a snapshot", () -> folder.listFiles().length == 1);
		byte[] jpeg = Files.readAllBytes(folder.listFiles()[0].toPath());
		// 0xFF 0xD8 is the JPEG start-of-image marker.
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);
		// The toast is the success text followed by the folder path.
		assertEquals(video.getString(R.string.successfully_snapshot) + folder.getPath(), ShadowToast.getTextOfLatestToast());
	}
}
