package com.belrilor.sight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import camera.CameraStandIn;

public class CameraVideoTest extends AppTest {

	private CameraVideo preview(CameraStandIn standIn, String host, String pwd) {
		CameraProperty property = Robolectric.buildActivity(CameraProperty.class).setup().get();
		type(property, R.id.name, "door");
		type(property, R.id.host, host);
		type(property, R.id.port, String.valueOf(standIn.port()));
		type(property, R.id.user, "admin");
		type(property, R.id.password, pwd);
		click(property, R.id.btnPreview);
		return next(property, CameraVideo.class);
	}

	@Test
	public void enteredCameraShowsItsFrames() throws Exception {
		CameraStandIn standIn = standIn();
		CameraVideo video = preview(standIn, "127.0.0.1", "pw");
		ImageView image = (ImageView) video.findViewById(R.id.imageView1);
		await("a frame", () -> image.getDrawable() instanceof BitmapDrawable);
		assertEquals(160, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		assertEquals(View.VISIBLE, video.findViewById(R.id.btnSave).getVisibility());
	}

	@Test
	public void wrongPasswordShowsBadAuthAndHidesSave() throws Exception {
		CameraVideo video = preview(standIn(), "127.0.0.1", "wrong");
		TextView status = (TextView) video.findViewById(R.id.statustextView);
		await("BAD_AUTH", () -> status.getText().toString().equals(video.getString(R.string.BAD_AUTH)));
		assertEquals(View.INVISIBLE, video.findViewById(R.id.btnSave).getVisibility());
	}
}
