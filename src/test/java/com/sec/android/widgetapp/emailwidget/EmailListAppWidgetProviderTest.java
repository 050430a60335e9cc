/*
 * Robolectric tests for the email list widget provider, run against the in-memory email content
 * provider. setUp registers that provider and seeds inbox mailbox 1. Each test then inserts
 * messages through the content resolver and creates widgets through the shadow AppWidgetManager.
 * It reads back the rows each widget last drew inside ll_email_list, or the sizes stored in the
 * "emailwidget" preferences. Message inserts and resize broadcasts idle the main looper so the
 * widget reacts before assertions run, and tearDown sends the disable broadcast after every test.
 * EmailReaderTest reuses the static helpers addMailbox and addMessage.
 */
package com.sec.android.widgetapp.emailwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.android.email.provider.EmailProvider;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class EmailListAppWidgetProviderTest {
	/**
	 * One minute in milliseconds (60,000), used to space message timestamps.
	 */
	private static final long MINUTE = 60 * 1000;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The shadow creates widgets and hands back the view each widget was last updated with.
	 */
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
	/**
	 * The file the resize tests read stored spans from; mode 0 is Context.MODE_PRIVATE.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("emailwidget", 0);

	@Before
	public void setUp() {
		// This must run before addMailbox, because the resolver reaches the in-memory tables only
		// once the provider is registered for this authority.
		Robolectric.setupContentProvider(EmailProvider.class, "com.android.email.provider");
		// addMessages files every message under mailbox 1, so this inbox is what the widget lists.
		addMailbox(app, 1, EmailReader.TYPE_INBOX);
	}

	/** The last widget goes, as the system ends it, so the static observer does not outlive the test. */
	@After
	public void tearDown() {
		disable();
	}

	private void disable() {
		new EmailListAppWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
	}

	/**
	 * The id is set explicitly so that messages can point at the mailbox through mailboxKey.
	 */
	static void addMailbox(Application app, long id, int type) {
		ContentValues box = new ContentValues();
		box.put("_id", id);
		box.put("type", type);
		app.getContentResolver().insert(EmailProvider.MAILBOX_URI, box);
	}

	/**
	 * accountKey is fixed at 9, which rowTapViewsThatMessage expects in the account extra. The
	 * looper idle lets a change notification from the insert reach the widget before the caller
	 * asserts.
	 */
	static void addMessage(Application app, long mailbox, int flagLoaded, int flagRead, int flagAttachment,
			long timestamp, String sender, String subject) {
		ContentValues msg = new ContentValues();
		msg.put("mailboxKey", mailbox);
		msg.put("accountKey", 9);
		msg.put("flagLoaded", flagLoaded);
		msg.put("flagRead", flagRead);
		msg.put("flagAttachment", flagAttachment);
		msg.put("timeStamp", timestamp);
		msg.put("displayName", sender);
		msg.put("subject", subject);
		app.getContentResolver().insert(EmailProvider.MESSAGE_URI, msg);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void addMessages(int count) {
		long now = System.currentTimeMillis();
		for (int i = 0; i < count; i++) {
			// For count 5, message i is stamped now minus (5 - i) minutes, from 5 minutes ago up
			// to 1 minute ago, so message 4 is newest. Odd i are read (flagRead = i % 2), and only
			// i = 0 has an attachment.
			addMessage(app, 1, 1, i % 2, i == 0 ? 1 : 0, now - (count - i) * MINUTE, "sender" + i, "subject" + i);
		}
	}

	private ViewGroup rows(int widgetId) {
		// The tests read mail rows from this container, and also the tv_more row shown when there
		// is no mail.
		return widgets.getViewFor(widgetId).findViewById(R.id.ll_email_list);
	}

	private List<String> subjects(int widgetId) {
		List<String> subjects = new ArrayList<>();
		ViewGroup list = rows(widgetId);
		for (int i = 0; i < list.getChildCount(); i++) {
			// This assumes every child is a mail row with an email_subject view, so it fails on a
			// tv_more row.
			subjects.add(((TextView) list.getChildAt(i).findViewById(R.id.email_subject)).getText().toString());
		}
		return subjects;
	}

	private void resize(Intent intent) {
		// The action is set here so callers pass only the extras, and the idle runs the receiver
		// before the caller asserts.
		app.sendBroadcast(intent.setAction("com.sec.android.widgetapp.APPWIDGET_RESIZE"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void updateDrawsNewestRowsThatFitTwoCells() {
		addMessages(5);
		// By the arithmetic in lastRowCountsWhenMinimumHeightIsLeft, 2 cells give 148 - 30 = 118
		// px. That holds 2 rows of 40 and leaves 38, which is at least 30, so 3 rows show:
		// subject4, subject3, subject2.
		int[] ids = widgets.createWidgets(EmailListAppWidgetProvider.class, R.layout.main_appwidget, 2);
		for (int id : ids) {
			assertEquals(List.of("subject4", "subject3", "subject2"), subjects(id));
		}
		// Row 0 is message 4, which is even and so unread. Row 1 is message 3, which is odd and so
		// read.
		View unread = rows(ids[0]).getChildAt(0);
		View read = rows(ids[0]).getChildAt(1);
		assertEquals("sender4", ((TextView) unread.findViewById(R.id.email_name)).getText().toString());
		int readColor = app.getColor(R.color.email_list_read_color);
		assertEquals(readColor, ((TextView) read.findViewById(R.id.email_subject)).getCurrentTextColor());
		assertTrue(readColor != ((TextView) unread.findViewById(R.id.email_subject)).getCurrentTextColor());
		// Only message 0 has flagAttachment set, so the newest row shows no clip.
		assertNull(((ImageView) unread.findViewById(R.id.email_attachment)).getDrawable());
	}

	@Test
	public void attachmentShowsClip() {
		// The only message is message 0, which has flagAttachment 1.
		addMessages(1);
		int id = widgets.createWidget(EmailListAppWidgetProvider.class, R.layout.main_appwidget);
		assertNotNull(((ImageView) rows(id).getChildAt(0).findViewById(R.id.email_attachment)).getDrawable());
	}

	@Test
	public void emptyInboxRowOpensEmailApp() {
		// No messages are added, so the inbox from setUp is empty.
		int id = widgets.createWidget(EmailListAppWidgetProvider.class, R.layout.main_appwidget);
		TextView more = rows(id).findViewById(R.id.tv_more);
		assertEquals(app.getString(R.string.no_email), more.getText().toString());
		more.performClick();
		assertEquals("com.seven.Z7.ACTION_EMAIL", shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void rowTapViewsThatMessage() {
		// SQLite numbers the two messages _id 1 and 2 in insertion order. Rows run newest first,
		// so row 1 is message _id 1, in mailbox 1 and account 9.
		addMessages(2);
		int id = widgets.createWidget(EmailListAppWidgetProvider.class, R.layout.main_appwidget);
		rows(id).getChildAt(1).performClick();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("vnd.android.cursor.item/email", started.getType());
		assertEquals(1, started.getLongExtra("com.android.email.MessageView_message_id", -1));
		assertEquals(1, started.getLongExtra("com.android.email.activity.MAILBOX_ID", -1));
		assertEquals(9, started.getLongExtra("com.android.email.activity._ACCOUNT_ID", -1));
	}

	@Test
	public void resizeStoresSizeAndRedrawsRowsThatFit() {
		addMessages(6);
		int id = widgets.createWidget(EmailListAppWidgetProvider.class, R.layout.main_appwidget);
		// A height of 3 cells fits 5 rows, as worked out in lastRowCountsWhenMinimumHeightIsLeft.
		// The sizes are stored under the widget id followed by X and Y.
		resize(new Intent().putExtra("widgetId", id).putExtra("widgetspanx", 4).putExtra("widgetspany", 3));
		assertEquals(4, prefs.getInt(id + "X", -1));
		assertEquals(3, prefs.getInt(id + "Y", -1));
		assertEquals(5, rows(id).getChildCount());
	}

	@Test
	public void resizeWithoutWidgetIdStoresNothing() {
		resize(new Intent().putExtra("widgetspanx", 4).putExtra("widgetspany", 3));
		// This passes only because nothing else in setUp or the test writes to these preferences.
		assertTrue(prefs.getAll().isEmpty());
	}

	@Test
	public void newMessageRedrawsEveryWidget() {
		// The widgets are drawn before the message exists, so only the change notification from
		// the insert can make them show it.
		int[] ids = widgets.createWidgets(EmailListAppWidgetProvider.class, R.layout.main_appwidget, 2);
		// flagLoaded 2 is accepted like 1, as EmailReaderTest also shows.
		addMessage(app, 1, 2, 0, 0, System.currentTimeMillis(), "sender", "new");
		for (int id : ids) {
			assertEquals(List.of("new"), subjects(id));
		}
	}

	@Test
	public void deleteRemovesStoredSize() {
		int id = widgets.createWidget(EmailListAppWidgetProvider.class, R.layout.main_appwidget);
		resize(new Intent().putExtra("widgetId", id).putExtra("widgetspanx", 4).putExtra("widgetspany", 4));
		// The broadcast goes straight to a new provider instance; the widget itself stays in the
		// shadow manager.
		new EmailListAppWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		assertFalse(prefs.contains(id + "X"));
		assertFalse(prefs.contains(id + "Y"));
	}

	@Test
	public void disabledWidgetNoLongerFollowsProvider() {
		int id = widgets.createWidget(EmailListAppWidgetProvider.class, R.layout.main_appwidget);
		disable();
		// After disable, the insert must leave the view as it was first drawn: the empty inbox row
		// with tv_more.
		addMessages(1);
		assertNotNull(rows(id).findViewById(R.id.tv_more));
	}

	@Test
	public void lastRowCountsWhenMinimumHeightIsLeft() {
		// Both helpers are called directly here, with no widget involved.
		EmailListAppWidgetProvider provider = new EmailListAppWidgetProvider();
		// 3 cells: 222 - 30 = 192 px hold 4 rows of 40 px and leave 32, at least the 30 px minimum.
		assertEquals(5, provider.getMaxItems(app, 3));
		// 4 cells: 296 - 30 = 266 px hold 6 rows and leave 26, under the minimum.
		assertEquals(6, provider.getMaxItems(app, 4));
	}

	@Test
	public void timestampShowsTimeTodayAndDateOtherwise() {
		EmailListAppWidgetProvider provider = new EmailListAppWidgetProvider();
		long now = System.currentTimeMillis();
		assertEquals(android.text.format.DateFormat.getTimeFormat(app).format(now), provider.timestampToString(app, now));
		// Three days back is never today, so the date format applies.
		long old = now - 3 * 24 * 60 * MINUTE;
		assertEquals(android.text.format.DateFormat.getDateFormat(app).format(old), provider.timestampToString(app, old));
	}
}
