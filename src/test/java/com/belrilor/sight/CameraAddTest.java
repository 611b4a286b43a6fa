/*
 * Tests CameraAdd's camera search. When a CameraStandIn answers, the found camera is listed by its
 * IP and opens a filled-in CameraProperty. When nothing answers, a toast asks the user to try
 * again.
 */
package com.belrilor.sight;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import camera.CameraStandIn;

public class CameraAddTest extends AppTest {

	@Test
	public void searchListsTheCameraByIpAndOpensItsProperty() throws Exception {
		// "--id" sets the identity that the CameraStandIn gives. It is checked at the end through
		// property.camera.getIdentity().
		CameraStandIn standIn = standIn("--id", "CAM7");
		CameraAdd add = Robolectric.buildActivity(CameraAdd.class).setup().get();
		ListView list = (ListView) add.findViewById(R.id.cameraListView);
		await("the camera found", () -> list.getAdapter().getCount() == 1);
		// Refresh empties the list at once and then searches again, so the count reads 0 before
		// the second await.
		click(add, R.id.btnRefresh);
		assertEquals(0, list.getAdapter().getCount());
		await("the camera found again", () -> list.getAdapter().getCount() == 1);
		assertEquals("127.0.0.1", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.ip)).getText().toString());

		// Clicking row 0 opens CameraProperty with the host, port and identity of the found
		// camera.
		list.performItemClick(null, 0, 0);
		CameraProperty property = next(add, CameraProperty.class);
		assertEquals("127.0.0.1", ((EditText) property.findViewById(R.id.host)).getText().toString());
		assertEquals(String.valueOf(standIn.port()), ((EditText) property.findViewById(R.id.port)).getText().toString());
		assertEquals("CAM7", property.camera.getIdentity());
	}

	@Test
	public void searchThatNobodyAnswersAsksToTryAgain() {
		Robolectric.buildActivity(CameraAdd.class).setup();
		await("the toast", () -> "Please Try Again.".equals(ShadowToast.getTextOfLatestToast()));
	}
}
