/*
 * Tests that a camera posts its status notification once per change rather than on every poll, and
 * that stop() posts DISCONNECTED before it returns. Statuses records the "status" entry of each
 * notification's user info.
 */
package com.belrilor.sight;

import static org.junit.Assert.assertEquals;

import com.britera.objc.NSNotification;
import com.britera.objc.NSNotificationCenter;
import com.britera.objc.NSSelector;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class IpCameraTest extends AppTest {

	public static class Statuses {
		/**
		 * Thread-safe list: the test thread reads it while notifications may be added from another
		 * thread.
		 */
		public final List<Object> heard = new CopyOnWriteArrayList<>();

		public void heard(NSNotification note) {
			heard.add(note.userInfo().get("status"));
		}
	}

	@Test
	public void statusIsPostedOncePerChangeAndStopPostsTheDisconnect() throws Exception {
		IpCamera camera = cameraOf(standIn(), "pw");
		Statuses statuses = new Statuses();
		NSNotificationCenter.defaultCenter().addObserver(statuses, new NSSelector("heard"),
				"IPCamera_CameraStatusChanged_Notification", camera);
		camera.start();
		await("connected", () -> statuses.heard.contains(IpCamera.CAMERA_STATUS.CONNECTED));
		// Waits past two poll intervals, so a repeated CONNECTED posted on each poll would show
		// up.
		Thread.sleep(IpCamera.POLL_INTERVAL * 2 + 500);
		assertEquals(List.of(IpCamera.CAMERA_STATUS.CONNECTING, IpCamera.CAMERA_STATUS.CONNECTED), statuses.heard);
		// Checked with no wait, so DISCONNECTED must be posted within stop() itself.
		camera.stop();
		assertEquals(List.of(IpCamera.CAMERA_STATUS.CONNECTING, IpCamera.CAMERA_STATUS.CONNECTED,
				IpCamera.CAMERA_STATUS.DISCONNECTED), statuses.heard);
	}
}
