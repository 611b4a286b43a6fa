/*
 * Tests CameraList as shown inside CameraActivityGroup. Its expandable list holds group 0 for
 * alarm, 1 for online and 2 for offline cameras, each titled with its count. Rows are clicked by
 * flat position. Row buttons are pressed on views built from the adapter, and the test checks
 * which activity the group then shows. A CameraStandIn plays the live camera, both for status and
 * for Wi-Fi setup through CameraSetting.
 */
package com.belrilor.sight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.britera.objc.NSNotificationCenter;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import camera.CameraStandIn;

public class CameraListTest extends AppTest {
	/**
	 * Set by open() and read by the tests to see which screen the group switched to.
	 */
	private CameraActivityGroup group;

	private CameraList open() {
		group = Robolectric.buildActivity(CameraActivityGroup.class).setup().get();
		return (CameraList) group.getCurrentActivity();
	}

	private static ExpandableListView groups(CameraList list) {
		return (ExpandableListView) list.findViewById(R.id.alarm_online_offline_list);
	}

	private static String title(CameraList list, int group) {
		// Each group's data is a map whose title sits under CameraList.CAMERA_STATE_NAME. The
		// titles read like "Offline 2", or just "Alarm" or "Offline" in the tests below.
		return (String) ((Map<?, ?>) groups(list).getExpandableListAdapter().getGroup(group)).get(CameraList.CAMERA_STATE_NAME);
	}

	private static void clickRow(CameraList list, int group, int child) {
		ExpandableListView view = groups(list);
		// Turns group and child into a packed position and then into the flat index that
		// performItemClick expects. Group headers and child rows share that one index space.
		view.performItemClick(null, view.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
	}

	/** Presses a button of a row in edit mode. */
	private static void press(CameraList list, int group, int child, int button) {
		ExpandableListAdapter adapter = groups(list).getExpandableListAdapter();
		// Builds a new row from the adapter with no view to reuse, and then clicks the button
		// found in it.
		View row = adapter.getChildView(group, child, false, null, groups(list));
		row.findViewById(button).performClick();
	}

	private IpCamera saved(String id, String name, String port) {
		IpCamera camera = new IpCamera(id, name, "127.0.0.1", port, "admin", "pw", 200);
		// The LAN host and port are copied from the host and port, so both addresses of a saved
		// camera are the same.
		camera.LANHost = camera.host;
		camera.LANPort = camera.port;
		app.camera_list.add(camera);
		// Each saved camera starts in the offline queue, so the list shows it under group 2 until
		// it connects.
		app.camera_offline_list.add(camera);
		return camera;
	}

	@Test
	public void groupsFollowEachCamerasStatus() throws Exception {
		CameraStandIn standIn = standIn();
		// Yard stays offline while door connects. The titles go from "Offline 2" to "Online 1" and
		// "Offline 1".
		saved("2", "yard", "1");
		IpCamera door = saved("1", "door", String.valueOf(standIn.port()));
		CameraList list = open();
		assertEquals("Offline 2", title(list, 2));
		door.start();
		await("door online", () -> title(list, 1).equals("Online 1"));
		assertEquals("Alarm", title(list, 0));
		assertEquals("Offline 1", title(list, 2));

		// Once door is online, offline row 0 is yard. Clicking an offline row only toasts
		// "Disconnect", while clicking an online row opens CameraVideo with that camera in its
		// static field.
		clickRow(list, 2, 0);
		assertEquals("Disconnect", ShadowToast.getTextOfLatestToast());
		clickRow(list, 1, 0);
		assertTrue(group.getCurrentActivity() instanceof CameraVideo);
		assertEquals(door, CameraVideo.camera);
	}

	@Test
	public void aClosedListFollowsNoMore() {
		ActivityController<CameraActivityGroup> controller = Robolectric.buildActivity(CameraActivityGroup.class).setup();
		CameraList list = (CameraList) controller.get().getCurrentActivity();
		// The list is destroyed before the notification. The camera saved afterwards never shows,
		// so the title stays a bare "Offline".
		controller.pause().stop().destroy();
		saved("1", "door", "81");
		NSNotificationCenter.defaultCenter().postNotification(CameraApp.IpCameraStatusChanged, null);
		// Runs pending main-looper work, so any refresh that the notification queued would have
		// run before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Offline", title(list, 2));
	}

	@Test
	public void editModeEditsDeletesAndOpensTheWifiSetting() throws Exception {
		IpCamera door = saved("1", "door", "81");
		IpCamera yard = saved("2", "yard", "82");
		app.SaveConfig();
		CameraList list = open();
		click(list, R.id.btnEdit);
		assertEquals(list.getString(R.string.edit_finish), ((android.widget.Button) list.findViewById(R.id.btnEdit)).getText().toString());

		// Offline row 1 is yard, the one this test deletes. Deleting drops it from camera_list and
		// the offline queue and rewrites config.txt, which then holds one camera.
		press(list, 2, 1, R.id.delete);
		assertFalse(app.camera_list.contains(yard) || app.camera_offline_list.contains(yard));
		assertEquals("Offline 1", title(list, 2));
		assertEquals(1, CameraApp.readConfig(app.openFileInput("config.txt")).size());

		press(list, 2, 0, R.id.setting);
		assertTrue(group.getCurrentActivity() instanceof CameraSetting);
		// ACTION_SHOW_LIST brings the group back to CameraList, so the next press acts on the list
		// again.
		NSNotificationCenter.defaultCenter().postNotification(CameraActivityGroup.ACTION_SHOW_LIST, null);
		press(list, 2, 0, R.id.edit);
		CameraProperty property = (CameraProperty) group.getCurrentActivity();
		// CameraProperty opens with the row's camera: id "1" and port 81.
		assertEquals("1", property.id);
		assertEquals("81", ((EditText) property.findViewById(R.id.port)).getText().toString());
	}

	/**
	 * Opens CameraSetting for the one saved camera through edit mode, then starts a Wi-Fi scan on
	 * it.
	 */
	private CameraSetting wifiSetting(CameraStandIn standIn) {
		saved("1", "door", String.valueOf(standIn.port()));
		CameraList list = open();
		click(list, R.id.btnEdit);
		press(list, 2, 0, R.id.setting);
		CameraSetting setting = (CameraSetting) group.getCurrentActivity();
		click(setting, R.id.wifi_search);
		return setting;
	}

	@Test
	public void cameraJoinsTheChosenNetworkAndReboots() throws Exception {
		// "--networks" gives the networks that the camera reports, separated by commas. The first
		// is named home.
		CameraStandIn standIn = standIn("--networks", "home:0:1:2,office");
		CameraSetting setting = wifiSetting(standIn);
		ListView networks = (ListView) setting.findViewById(R.id.netListView);
		await("two networks", () -> networks.getAdapter().getCount() == 2);
		assertEquals("home", ((Map<?, ?>) networks.getAdapter().getItem(0)).get(CameraSetting.SSID));

		// Choosing a network asks for its key in a dialog. Confirming sends network and key to the
		// camera, which then reboots once.
		networks.performItemClick(null, 0, 0);
		android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edtInput)).setText("secret");
		dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		await("joined and rebooted", () -> standIn.reboots == 1);
		assertEquals("home", standIn.network);
		assertEquals("secret", standIn.networkKey);
	}

	@Test
	public void scanThatFindsNoNetworkListsNone() throws Exception {
		CameraSetting setting = wifiSetting(standIn());
		View search = setting.findViewById(R.id.wifi_search);
		// The search button becomes clickable again when the scan ends. That is awaited, because a
		// count check alone would already read 0 before the scan finished.
		await("the scan's end", search::isClickable);
		assertEquals(0, ((ListView) setting.findViewById(R.id.netListView)).getAdapter().getCount());
	}
}
