/*
 * Tests the screens around the camera list. VideoList's grid shows the saved cameras and its
 * buttons open the other screens. CameraProperty checks its input and previews a temporary camera.
 * CameraUserProperty checks the buffer time range and saves. InstrucationGroups switches to the
 * camera detail.
 */
package com.belrilor.sight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.britera.objc.NSNotificationCenter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends AppTest {

	private static String opened(Activity activity) {
		// Each call takes the next started intent off the shadow's queue, so successive clicks are
		// checked in order.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void videoListShowsEachSavedCameraAndOpensTheOtherScreens() throws Exception {
		IpCamera door = cameraOf(standIn(), "pw");
		door.name = "door";
		app.AddCamera(door);
		app.camera_list.add(new IpCamera("2", "yard", "127.0.0.1", "1", "admin", "", 0));
		VideoList list = Robolectric.buildActivity(VideoList.class).setup().get();
		GridView grid = (GridView) list.findViewById(R.id.gridViewPager);
		// Door, added and started, shows a picture. Yard, only put in camera_list, still gets a
		// tile with its name.
		await("door's picture", () -> grid.getChildCount() == 2
				&& ((ImageView) grid.getChildAt(0).findViewById(R.id.video_image_view)).getDrawable() != null);
		assertEquals("yard", ((TextView) grid.getChildAt(1).findViewById(R.id.cameraNameTextView)).getText().toString());

		// Clicking tile 1 opens CameraVideo with camera_index 1 and finishes the list.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Intent video = shadowOf(list).getNextStartedActivity();
		assertEquals(CameraVideo.class.getName(), video.getComponent().getClassName());
		assertEquals(1, video.getIntExtra("camera_index", -1));
		assertTrue(list.isFinishing());
		// The add, left and right title buttons open CameraAdd, CameraActivityGroup and
		// InstrucationGroups.
		click(list, R.id.btnAdd);
		assertEquals(CameraAdd.class.getName(), opened(list));
		click(list, R.id.title_left_btn);
		assertEquals(CameraActivityGroup.class.getName(), opened(list));
		click(list, R.id.title_right_btn);
		assertEquals(InstrucationGroups.class.getName(), opened(list));
	}

	@Test
	public void propertyNeedsHostAndUserThenPreviewsATemporaryCamera() {
		CameraProperty property = Robolectric.buildActivity(CameraProperty.class).setup().get();
		type(property, R.id.user, "admin");
		// With no host typed, preview shows invalid_setting and starts nothing.
		click(property, R.id.btnPreview);
		assertEquals(property.getString(R.string.invalid_setting), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(property).getNextStartedActivity());

		type(property, R.id.host, "127.0.0.1");
		type(property, R.id.port, "8080");
		click(property, R.id.btnPreview);
		Intent video = shadowOf(property).getNextStartedActivity();
		assertEquals(CameraVideo.class.getName(), video.getComponent().getClassName());
		// The camera travels serialized in the intent and is kept in camera_temp_list. Its LAN
		// host and port copy the typed host and port.
		IpCamera camera = (IpCamera) video.getSerializableExtra("camera");
		assertTrue(app.camera_temp_list.contains(camera));
		assertEquals(java.util.List.of("127.0.0.1", "8080", "127.0.0.1", "8080"),
				java.util.List.of(camera.getHost(), camera.getPort(), camera.getLANHost(), camera.getLANPort()));
	}

	@Test
	public void userPropertySavesOnlyABufferTimeFrom0To10000() throws Exception {
		IpCamera camera = cameraOf(standIn(), "pw");
		app.AddTempCamera(camera);
		Intent intent = new Intent(app, CameraUserProperty.class).putExtra("camera", camera);
		CameraUserProperty screen = Robolectric.buildActivity(CameraUserProperty.class, intent).setup().get();
		// 10001 is one past the top of 0 to 10000, so the save is refused with a toast and
		// camera_list stays empty.
		type(screen, R.id.audioBufferTime, "10001");
		click(screen, R.id.btnSave);
		assertEquals("Invalid Buffer Time Setting", ShadowToast.getTextOfLatestToast());
		assertTrue(app.camera_list.isEmpty());

		type(screen, R.id.name, "porch");
		// 10000, the top of the range, is accepted. The save adds the camera with its new name and
		// buffer time and opens VideoList.
		type(screen, R.id.audioBufferTime, "10000");
		click(screen, R.id.btnSave);
		assertEquals(camera, app.camera_list.get(0));
		assertEquals("porch", camera.getName());
		assertEquals("10000", camera.getAudio_buffer_time());
		next(screen, VideoList.class);
	}

	@Test
	public void instructionsSwitchToTheCameraDetail() {
		ActivityController<InstrucationGroups> controller = Robolectric.buildActivity(InstrucationGroups.class).setup();
		InstrucationGroups groups = controller.get();
		assertTrue(groups.getCurrentActivity() instanceof Instruction);
		click(groups.getCurrentActivity(), R.id.versionBtn);
		assertTrue(groups.getCurrentActivity() instanceof IpCameraDetail);

		// After destroy, ACTION_SHOW_INSTRUCTION no longer switches the group back to Instruction.
		controller.pause().stop().destroy();
		NSNotificationCenter.defaultCenter().postNotification(InstrucationGroups.ACTION_SHOW_INSTRUCTION, null);
		assertTrue(groups.getCurrentActivity() instanceof IpCameraDetail);
	}
}
