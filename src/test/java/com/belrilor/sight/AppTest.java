package com.belrilor.sight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.britera.objc.NSNotificationCenter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import camera.CameraStandIn;

/** What the app's tests share: the app, camera stand-ins on free ports, and waiting for the app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
	protected CameraApp app;
	private List<CameraStandIn> standIns = new ArrayList<>();

	@Before
	public void setUpApp() {
		app = (CameraApp) RuntimeEnvironment.getApplication();
		// The host's part: a device asks its system context whether an activity that an activity
		// group starts belongs to the SDK sandbox; Robolectric has none to ask, and none does.
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
	}

	@After
	public void stopEverything() {
		List<IpCamera> cameras = new ArrayList<>(app.camera_list);
		cameras.addAll(app.camera_temp_list);
		if (CameraVideo.camera != null)
			cameras.add(CameraVideo.camera);
		for (IpCamera camera : cameras)
			camera.stop();
		for (CameraStandIn standIn : standIns)
			standIn.stop();
		NSNotificationCenter.defaultCenter().removeObserver(null);
	}

	/** A camera stand-in on a free port, with the given options. */
	protected CameraStandIn standIn(String... options) throws Exception {
		List<String> args = new ArrayList<>(List.of("--port", "0", "--pwd", "pw"));
		args.addAll(List.of(options));
		CameraStandIn standIn = CameraStandIn.start(args.toArray(new String[0]));
		standIns.add(standIn);
		return standIn;
	}

	protected IpCamera cameraOf(CameraStandIn standIn, String pwd) {
		IpCamera camera = new IpCamera("", "cam", "127.0.0.1", String.valueOf(standIn.port()), "admin", pwd, 200);
		camera.LANHost = camera.host;
		camera.LANPort = camera.port;
		return camera;
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	protected static void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		}
		fail("waited in vain for " + what);
	}

	/** Starts the activity that from has started, checking that it is cls. */
	protected static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		view.performClick();
	}
}
