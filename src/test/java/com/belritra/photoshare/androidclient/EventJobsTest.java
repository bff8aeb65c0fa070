package com.belritra.photoshare.androidclient;

import static com.belritra.photoshare.androidclient.ContactJobsTest.clickMenu;
import static com.belritra.photoshare.androidclient.ContactJobsTest.count;
import static com.belritra.photoshare.androidclient.ContactJobsTest.id;
import static com.belritra.photoshare.androidclient.ContactJobsTest.relate;
import static com.belritra.photoshare.androidclient.ContactJobsTest.row;
import static com.belritra.photoshare.androidclient.ContactJobsTest.started;
import static com.belritra.photoshare.androidclient.ContactJobsTest.text;
import static com.belritra.photoshare.androidclient.ContactJobsTest.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import com.belritra.photoshare.R;
import com.belritra.photoshare.TestServer;
import com.belritra.photoshare.androidclient.activity.EventActivity;
import com.belritra.photoshare.androidclient.activity.ImageDetailActivity;
import com.belritra.photoshare.androidclient.activity.ViewHistoryActivity;
import com.belritra.photoshare.androidclient.core.PhotoShareApplication;
import com.belritra.photoshare.androidclient.intent.ArgumentIntent;
import com.belritra.photoshare.androidclient.model.EventBrief;
import com.belritra.photoshare.androidclient.model.ImageMeta;
import com.belritra.photoshare.androidclient.model.User;
import com.belritra.photoshare.androidclient.util.CacheUtils;
import com.belritra.photoshare.androidclient.util.DatabaseUtils;
import com.belritra.photoshare.androidclient.util.StatusUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/** J14 events and view history, J24 the viewed-images page, and the event rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class EventJobsTest {

	@Test
	public void eventsFromPollingHistoryFilterAndClearing() throws Exception {
		// b and c follow a, so one poll stores two follow events and the badge count reaches 2.
		Map<String, Object> a = TestServer.signIn("a"), b = TestServer.newAccount("b"), c = TestServer.newAccount("c");
		relate(b, a, "follow");
		relate(c, a, "follow");
		Map<String, Object> viewed = images(b, "viewed")[0];
		view(viewed);
		poll();
		TestServer.await(() -> StatusUtils.getEventCount() == 2);

		ActivityController<EventActivity> controller = Robolectric.buildActivity(EventActivity.class).setup();
		EventActivity events = controller.get();
		// The badge shows "2" on opening. Showing the list consumes the events, so the count drops
		// to 0 and the badge is hidden after a restart.
		assertEquals("2", text(events, R.id.eventCount));
		// The rows arrive with b first and c second. The wait covers all three parts: the count,
		// the second row being laid out, and its name.
		TestServer.await(() -> count(events, R.id.eventHolder) == 2 && row(events, R.id.eventHolder, 1) != null
				&& text(row(events, R.id.eventHolder, 1), R.id.userName).equals(c.get("userName")));
		View first = row(events, R.id.eventHolder, 0);
		assertEquals(b.get("userName"), text(first, R.id.userName));
		assertEquals("started following you", text(first, R.id.eventDescription));
		assertNotNull(User.getLocalUser(id(b)));
		assertEquals(0, StatusUtils.getEventCount());
		controller.pause().stop().restart().start().resume();
		assertEquals(View.GONE, events.findViewById(R.id.eventCount).getVisibility());

		((Spinner) events.findViewById(R.id.contentFilter)).setSelection(1);
		// Filter position 1 shows the view history: a single image row, the one viewed above.
		TestServer.await(() -> count(events, R.id.eventHolder) == 1 && row(events, R.id.eventHolder, 0) != null);
		View image = row(events, R.id.eventHolder, 0);
		assertEquals("viewed", text(image, R.id.description));
		image.findViewById(R.id.imageHolder).performClick();
		// Tapping the image opens its detail for a result with request code 12288, carrying the
		// same image id.
		Intent detail = started(events, ImageDetailActivity.class, 12288);
		assertEquals(viewed.get("id"), ((ImageMeta) detail.getExtras().get("imageMeta")).getId());

		// Unfollowing and then following again produces exactly one new event, so the badge shows
		// "1" after the restart.
		relate(b, a, "unfollow");
		relate(b, a, "follow");
		poll();
		TestServer.await(() -> StatusUtils.getEventCount() == 1);
		controller.pause().stop().restart().start().resume();
		assertEquals("1", text(events, R.id.eventCount));
		clear(events, 0); // events only, while the history is shown
		assertEquals(0, StatusUtils.getEventCount());
		assertEquals(View.GONE, events.findViewById(R.id.eventCount).getVisibility());
		// Clearing only the events empties the badge but keeps the one history row. Clearing index
		// 1 then empties both the list and the ViewHistory table.
		assertEquals(1, count(events, R.id.eventHolder));
		clear(events, 1);
		assertEquals(0, count(events, R.id.eventHolder));
		assertTrue(DatabaseUtils.queryForList("select id from ViewHistory").isEmpty());
	}

	@Test
	public void viewHistoryNewestFirstOpensImagesAndGoesBack() throws Exception {
		TestServer.signIn("a");
		Map<String, Object> b = TestServer.newAccount("b");
		// The server lists the newer upload first, so shown[1] is "older".
		Map<String, Object>[] shown = images(b, "older", "newer");
		view(shown[1]); // "older" is viewed first, then "newer" (the list's first)
		view(shown[0]);
		ViewHistoryActivity history = Robolectric.buildActivity(ViewHistoryActivity.class).setup().get();
		// The views were a second apart, so the descending view time puts "newer" at row 0 and
		// "older" at row 1.
		TestServer.await(() -> row(history, R.id.historyHolder, 1) != null);
		assertEquals(2, count(history, R.id.historyHolder));
		assertEquals("newer", text(row(history, R.id.historyHolder, 0), R.id.description));
		assertEquals("older", text(row(history, R.id.historyHolder, 1), R.id.description));
		// Row 1 opens the older image, and Back finishes the screen.
		row(history, R.id.historyHolder, 1).findViewById(R.id.imageHolder).performClick();
		Intent detail = started(history, ImageDetailActivity.class, 12288);
		assertEquals(shown[1].get("id"), ((ImageMeta) detail.getExtras().get("imageMeta")).getId());
		history.findViewById(R.id.bBack).performClick();
		assertTrue(history.isFinishing());
	}

	@Test
	public void pollingStoresNewEventsOnceAndTheBadgeCountsUnconsumedOnes() throws Exception {
		Map<String, Object> a = TestServer.signIn("a"), b = TestServer.newAccount("b"), c = TestServer.newAccount("c");
		// Before any poll, the UserEvent table is empty and the latest event time is null.
		assertEquals(null, EventBrief.getLatestEventTime());
		relate(b, a, "follow");
		poll();
		TestServer.await(() -> StatusUtils.getEventCount() == 1);
		// The stored row keeps b's id, the type "follow" and isConsumed "0". Its eventDateTime
		// becomes the latest event time used by the next poll.
		Map<String, Object> stored = DatabaseUtils.queryForMap("select * from UserEvent");
		assertEquals(id(b), stored.get("userId"));
		assertEquals("follow", stored.get("eventType"));
		assertEquals("0", stored.get("isConsumed"));
		assertEquals(stored.get("eventDateTime"), EventBrief.getLatestEventTime());
		// Marking the first event consumed means the badge after the next poll counts only the new
		// event.
		DatabaseUtils.execute("update UserEvent set isConsumed='1'");

		relate(c, a, "follow");
		poll(); // the server sends the last known event again with the new one
		TestServer.await(() -> StatusUtils.getEventCount() == 1);
		List<EventBrief> all = EventBrief.parseList(DatabaseUtils.queryForList("select * from UserEvent order by id"));
		// The resent event is not stored again, so the table holds two rows with c's event second.
		assertEquals(2, all.size());
		assertEquals(id(c), all.get(1).getUserId());
		assertTrue(EventBrief.parseList(null).isEmpty());
	}

	// ---- steps

	/** Pulls events now, as the application's polling does every three minutes. */
	static void poll() throws Exception {
		// The field is found by name, so renaming it in PhotoShareApplication makes this throw
		// NoSuchFieldException.
		Field last = PhotoShareApplication.class.getDeclaredField("latestPullingTime");
		last.setAccessible(true);
		last.setLong(null, 0); // static: a poll in an earlier test must not hold this one back
		((PhotoShareApplication) RuntimeEnvironment.getApplication()).pollingUserEvent();
	}

	/** Uploads images as the owner and returns them as the lists show them, cached as they cache them. */
	@SuppressWarnings("unchecked")
	static Map<String, Object>[] images(Map<String, Object> owner, String... descriptions) throws Exception {
		for (String description : descriptions) {
			upload(owner, description);
		}
		// The list is fetched with the signed-in user's credential, so it shows the images as a
		// viewer sees them, not as the owner does.
		Map<String, Object>[] list = TestServer.call("image/getImageList.do", "credential",
				(String) StatusUtils.getCurrentUser().getCredential(), "userId", "" + id(owner), "mode", "personal")
				.getList();
		for (Map<String, Object> image : list) {
			CacheUtils.cacheImage(image);
		}
		return list;
	}

	/** Opens the image's detail page, which records the view; views are a second apart. */
	static void view(Map<String, Object> image) throws InterruptedException {
		// ViewHistoryActivity orders rows by view time, so consecutive views need distinct times
		// to keep a fixed order.
		Thread.sleep(1100);
		Robolectric.buildActivity(ImageDetailActivity.class, new ArgumentIntent(RuntimeEnvironment.getApplication(),
				ImageDetailActivity.class, "imageMeta", ImageMeta.buildImageMetaByMap(image))).setup();
		TestServer.awaitReplies(); // the view is recorded when the detail reply arrives
	}

	/** Clears the checked content through the popup's dialog. */
	static void clear(Activity activity, int checked) {
		// Clicking a list position toggles that item's check. The positive button then runs the
		// clear, and the idle lets its effects reach the screen.
		clickMenu(activity, R.id.mClearData);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getListView().performItemClick(null, checked, 0);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}
}
