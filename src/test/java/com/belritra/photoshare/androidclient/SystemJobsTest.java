package com.belritra.photoshare.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.belritra.photoshare.R;
import com.belritra.photoshare.androidclient.activity.LauncherActivity;
import com.belritra.photoshare.androidclient.model.ImageMeta;
import com.belritra.photoshare.androidclient.util.FileUtils;
import com.belritra.photoshare.androidclient.util.InterOpUtils;
import com.belritra.photoshare.androidclient.util.PreferenceUtils;
import com.belritra.photoshare.androidclient.util.StatusUtils;
import com.belritra.photoshare.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

/** J36 UpdateReceiver, the WeChat share and callback (J31), and how PreferenceUtils stores doubles. */
@RunWith(RobolectricTestRunner.class)
public class SystemJobsTest {

	/** J36 */
	@Test
	public void packageReplacedResetsUpdateStateAndRelaunches() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PreferenceUtils.setLong("ignoreUpdateTime", 1L);
		PreferenceUtils.setString("newVersionCode", "7");
		FileUtils.saveToFile(new byte[] {1}, FileUtils.getFullPath("1.0", 0), false);

		deliver(app, "package:com.other.app");
		assertEquals(1L, PreferenceUtils.getLong("ignoreUpdateTime"));
		assertNull(shadowOf(app).getNextStartedActivity());

		deliver(app, "package:com.belritra.photoshare");
		assertEquals(-1L, PreferenceUtils.getLong("ignoreUpdateTime"));
		assertEquals("", PreferenceUtils.getString("newVersionCode"));
		assertTrue(FileUtils.fileExist("1.0", 0));
		assertEquals(LauncherActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		PreferenceUtils.setInteger("oldVersionCode", 5);
		deliver(app, "package:com.belritra.photoshare");
		assertFalse(FileUtils.fileExist("1.0", 0));
	}

	/**
	 * Robolectric registers manifest receivers by action only, so an intent with data never reaches
	 * them; the receiver is found as the system finds it, through the manifest's intent filter.
	 */
	private static void deliver(Application app, String data) throws Exception {
		Intent intent = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse(data));
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
		assertEquals(1, receivers.size());
		((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).getDeclaredConstructor().newInstance())
				.onReceive(app, intent);
	}

	/** Needs InterOpUtils.initUtility in PhotoShareApplication: without it the API is null. */
	@Test
	public void weChatShareSendsTheLinkAndItsCallbackFinishes() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The app's start made the API (null without it); an API keeps the context of the process
		// that made it, and earlier tests in this JVM were other processes: share through a fresh one.
		Field api = InterOpUtils.WeixinUtils.class.getDeclaredField("wxapi");
		api.setAccessible(true);
		Object made = api.get(null);
		api.set(null, null);
		InterOpUtils.initUtility(app);
		Intent sent;
		try {
			ImageMeta image = new ImageMeta(42.0, 1.0, "", "", 0, null, null, true, "", "P", "N", null, 0D, 0D, 0D, 0D, 0D);
			InterOpUtils.shareURL(0, "http://example.com/s/1", image, 0);
			assertNull(shadowOf(app).getNextStartedActivity());

			PackageInfo weChat = new PackageInfo();
			weChat.packageName = "com.tencent.mm";
			shadowOf(app.getPackageManager()).installPackage(weChat);
			InterOpUtils.shareURL(0, "http://example.com/s/1", image, 0);
			sent = shadowOf(app).getNextStartedActivity();
			assertEquals("com.tencent.mm", sent.getPackage());
			assertTrue(sent.getExtras().toString().contains("http://example.com/s/1"));
			assertTrue(sent.getExtras().toString().contains(app.getString(R.string.default_image_description)));
		} finally {
			api.set(null, made);
		}
		WXEntryActivity callback = Robolectric.buildActivity(WXEntryActivity.class,
				sent.setClass(app, WXEntryActivity.class)).setup().get();
		assertTrue(callback.isFinishing());
	}

	/** Doubles are kept as their long bits: the signed-in user id and the map centre survive a restart. */
	@Test
	public void preferenceDoublesKeepTheirExactValue() {
		PreferenceUtils.setDouble("mapZoom", 0.1 + 0.2);
		assertEquals(0.1 + 0.2, PreferenceUtils.getDouble("mapZoom"), 0);
		assertEquals(-1.0, PreferenceUtils.getDouble("absent"), 0);
		assertEquals(2.5, PreferenceUtils.getDouble("absent", 2.5), 0);

		StatusUtils.setCurrentUser(123456789.0, "n", "e@x", "cred", 0, "1", "", "", 0.0, 0.0);
		StatusUtils.setMapCentralLocation(31.2304, 121.4737, 15.5f);
		StatusUtils.initUtility(RuntimeEnvironment.getApplication());
		assertEquals(123456789.0, StatusUtils.getCurrentUser().getId(), 0);
		assertEquals(31.2304, StatusUtils.getMapCentralLocation().latitude, 0);
		assertEquals(121.4737, StatusUtils.getMapCentralLocation().longitude, 0);
		assertEquals(15.5f, StatusUtils.getMapZoom(), 0);
	}
}
