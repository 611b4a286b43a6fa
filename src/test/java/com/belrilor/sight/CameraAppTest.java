/*
 * Tests CameraApp in three ways. It loads the saved cameras at start and starts them. It moves a
 * camera among the alarm, online and offline queues when status and alarm notifications are
 * posted. It writes config.txt and reads it back, and rejects an entry whose fields do not parse.
 */
package com.belrilor.sight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.britera.objc.NSDictionary;
import com.britera.objc.NSNotificationCenter;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Queue;

import org.junit.Test;
import org.robolectric.Robolectric;

import camera.CameraStandIn;

public class CameraAppTest extends AppTest {

	@Test
	public void startLoadsTheSavedCamerasStartsThemAndOpensVideoList() throws Exception {
		CameraStandIn standIn = standIn();
		IpCamera saved = cameraOf(standIn, "pw");
		saved.setIdentity("cam1");
		app.camera_list.add(saved);
		app.SaveConfig();
		// The list is cleared after the save, so the camera found after onCreate can only have
		// come from config.txt.
		app.camera_list.clear();

		app.onCreate();
		IpCamera loaded = app.camera_list.get(0);
		assertEquals("cam1", loaded.getIdentity());
		await("the saved camera online", () -> app.camera_online_list.contains(loaded));

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		next(main, VideoList.class);
		// MainActivity only passes control on: it starts VideoList and finishes itself.
		assertTrue(main.isFinishing());
	}

	/**
	 * Posts through the default center with the camera as sender and a one-entry dictionary as
	 * user info, the shape the app's observers read.
	 */
	private static void post(String name, IpCamera camera, String key, Object value) {
		NSNotificationCenter.defaultCenter().postNotification(name, camera, new NSDictionary(key, value));
	}

	/**
	 * Passes only when the camera is in the given queue and in neither of the other two, so a
	 * camera held in two queues fails.
	 */
	private void assertIn(Queue<IpCamera> list, IpCamera camera) {
		for (Queue<IpCamera> each : List.of(app.camera_alarm_list, app.camera_online_list, app.camera_offline_list))
			assertEquals(each == list, each.contains(camera));
	}

	@Test
	public void statusAndAlarmNotificationsMoveCamerasBetweenLists() {
		String status = "IPCamera_CameraStatusChanged_Notification";
		String alarm = "IPCamera_AlarmStatusChanged_Notification";
		IpCamera camera = new IpCamera("1", "door", "127.0.0.1", "1", "admin", "", 0);
		app.camera_list.add(camera);
		app.camera_offline_list.add(camera);

		// The trace runs as follows. An alarm while offline leaves the camera offline. CONNECTED
		// moves it online. An alarm then moves it to the alarm queue, and a second CONNECTED keeps
		// it there. "NONE" returns it online. DISCONNECTED moves it offline even with an "INPUT"
		// alarm just raised.
		post(alarm, camera, "value", "MOTION");
		assertIn(app.camera_offline_list, camera);
		post(status, camera, "status", IpCamera.CAMERA_STATUS.CONNECTED);
		assertIn(app.camera_online_list, camera);
		post(alarm, camera, "value", "MOTION");
		assertIn(app.camera_alarm_list, camera);
		post(status, camera, "status", IpCamera.CAMERA_STATUS.CONNECTED);
		assertIn(app.camera_alarm_list, camera);
		post(alarm, camera, "value", "NONE");
		assertIn(app.camera_online_list, camera);
		post(alarm, camera, "value", "INPUT");
		post(status, camera, "status", IpCamera.CAMERA_STATUS.DISCONNECTED);
		assertIn(app.camera_offline_list, camera);

		IpCamera temporary = new IpCamera("2", "yard", "127.0.0.1", "1", "admin", "", 0);
		// A camera added through AddTempCamera gets no place in the online queue when it connects.
		app.AddTempCamera(temporary);
		post(status, temporary, "status", IpCamera.CAMERA_STATUS.CONNECTED);
		assertFalse(app.camera_online_list.contains(temporary));
	}

	@Test
	public void configIsWrittenAndReadBack() throws Exception {
		IpCamera camera = new IpCamera("id1", "door", "10.0.0.9", "81", "admin", "pw", 300);
		camera.host_type = 1;
		app.camera_list.add(camera);
		app.SaveConfig();

		IpCamera read = CameraApp.readConfig(app.openFileInput("config.txt")).get(0);
		assertEquals(List.of("id1", "door", "10.0.0.9", "81", "admin", "pw", "300"), List.of(read.getIdentity(),
				read.getName(), read.getHost(), read.getPort(), read.getUser(), read.getPwd(), read.getAudio_buffer_time()));
		assertEquals(1, read.host_type);

		// host_type "x" is not a number, and readConfig answers with an empty list rather than
		// throwing.
		String bad = "<cameras number=\"1\"><camera id=\"x\" host_type=\"x\"/></cameras>";
		assertTrue(CameraApp.readConfig(new ByteArrayInputStream(bad.getBytes("UTF-8"))).isEmpty());
	}
}
