/*
 * The start: a stand-in for the home screen and the email app, which host the widget on a phone.
 * Under Robolectric it registers the EmailProvider stand-in, then carries out the steps of the file
 * named by -Dsteps through the real EmailListAppWidgetProvider, printing after each step what every
 * widget shows, the "emailwidget" preferences and the widget's log lines. Run only when named:
 *   mvn -q test -Dtest=WidgetHost -Dsteps=steps.txt
 * Steps, one a line ('#' starts a comment):
 *   mailbox <id> <type>                      (type 0 is the inbox)
 *   message <mailboxKey> <accountKey> <flagLoaded> <flagRead> <flagAttachment> <minutesAgo> <sender> <subject...>
 *   add <n>                                  adds n widgets
 *   resize <spanX> <spanY> [<widgetId>]      sends the resize broadcast
 *   delete <widgetId>
 *   tap <widgetId> <row>                     taps a shown row, counted from 0
 */
package com.sec.android.widgetapp.emailwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.android.email.provider.EmailProvider;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WidgetHost {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
	private final List<Integer> shown = new ArrayList<>();
	private int logsPrinted = 0;

	@Test
	public void run() throws Exception {
		Robolectric.setupContentProvider(EmailProvider.class, "com.android.email.provider");
		for (String line : Files.readAllLines(Paths.get(System.getProperty("steps")))) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			System.out.println("> " + line);
			step(line.split("\\s+", 9));
			shadowOf(Looper.getMainLooper()).idle();
			print();
		}
	}

	private void step(String[] w) {
		switch (w[0]) {
		case "mailbox":
			ContentValues box = new ContentValues();
			box.put("_id", Long.parseLong(w[1]));
			box.put("type", Integer.parseInt(w[2]));
			app.getContentResolver().insert(EmailProvider.MAILBOX_URI, box);
			break;
		case "message":
			ContentValues msg = new ContentValues();
			msg.put("mailboxKey", Long.parseLong(w[1]));
			msg.put("accountKey", Long.parseLong(w[2]));
			msg.put("flagLoaded", Integer.parseInt(w[3]));
			msg.put("flagRead", Integer.parseInt(w[4]));
			msg.put("flagAttachment", Integer.parseInt(w[5]));
			msg.put("timeStamp", System.currentTimeMillis() - Long.parseLong(w[6]) * 60000);
			msg.put("displayName", w[7]);
			msg.put("subject", w[8]);
			app.getContentResolver().insert(EmailProvider.MESSAGE_URI, msg);
			break;
		case "add":
			for (int id : widgets.createWidgets(EmailListAppWidgetProvider.class, R.layout.main_appwidget,
					Integer.parseInt(w[1]))) {
				shown.add(id);
			}
			break;
		case "resize":
			Intent resize = new Intent("com.sec.android.widgetapp.APPWIDGET_RESIZE")
					.putExtra("widgetspanx", Integer.parseInt(w[1]))
					.putExtra("widgetspany", Integer.parseInt(w[2]));
			if (w.length > 3) resize.putExtra("widgetId", Integer.parseInt(w[3]));
			app.sendBroadcast(resize);
			break;
		case "delete":
			int id = Integer.parseInt(w[1]);
			shown.remove(Integer.valueOf(id));
			new EmailListAppWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
					.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
			// On a phone the system sends ACTION_APPWIDGET_DISABLED itself once a provider's last
			// widget is removed. This host sends it by hand when its own list of shown ids runs
			// empty.
			if (shown.isEmpty()) {
				new EmailListAppWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
			}
			break;
		case "tap":
			rows(Integer.parseInt(w[1])).getChildAt(Integer.parseInt(w[2])).performClick();
			Intent started = shadowOf(app).getNextStartedActivity();
			Bundle extras = started.getExtras();
			TreeMap<String, Object> values = new TreeMap<>();
			if (extras != null) for (String key : extras.keySet()) values.put(key, extras.get(key));
			System.out.println("  starts: action=" + started.getAction() + " type=" + started.getType()
					+ " extras=" + values);
			break;
		default:
			throw new IllegalArgumentException("unknown step: " + w[0]);
		}
	}

	private ViewGroup rows(int widgetId) {
		return (ViewGroup) widgets.getViewFor(widgetId).findViewById(R.id.ll_email_list);
	}

	private void print() {
		int readColor = app.getColor(R.color.email_list_read_color);
		for (int id : shown) {
			System.out.println("  widget " + id + ":");
			ViewGroup list = rows(id);
			for (int i = 0; i < list.getChildCount(); i++) {
				View row = list.getChildAt(i);
				TextView more = row.findViewById(R.id.tv_more);
				if (more != null) {
					System.out.println("    [" + more.getText() + "]");
					continue;
				}
				TextView subject = row.findViewById(R.id.email_subject);
				System.out.println("    " + (subject.getCurrentTextColor() == readColor ? "read   " : "unread ")
						+ text(row, R.id.email_name) + " | " + subject.getText() + " | " + text(row, R.id.email_timestamp)
						+ (((ImageView) row.findViewById(R.id.email_attachment)).getDrawable() != null ? " | clip" : ""));
			}
		}
		System.out.println("  prefs: " + new TreeMap<>(app.getSharedPreferences("emailwidget", 0).getAll()));
		List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
		for (ShadowLog.LogItem item : logs.subList(logsPrinted, logs.size())) {
			if (Arrays.asList("EmailListAppWidgetProvider", "EmailObserver").contains(item.tag)) {
				System.out.println("  log " + item.tag + ": " + item.msg);
			}
		}
		logsPrinted = logs.size();
	}

	private static CharSequence text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText();
	}
}
