/*
 * Checks which rows EmailReader.getEmailItems returns from the in-memory provider, seeded through
 * the helpers of EmailListAppWidgetProviderTest.
 */
package com.sec.android.widgetapp.emailwidget;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import com.android.email.provider.EmailProvider;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmailReaderTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void readsLoadedInboxMailNewestFirst() {
		Robolectric.setupContentProvider(EmailProvider.class, "com.android.email.provider");
		EmailListAppWidgetProviderTest.addMailbox(app, 1, EmailReader.TYPE_INBOX);
		// Type 4 is not the inbox type, so the message in mailbox 2 must be left out.
		EmailListAppWidgetProviderTest.addMailbox(app, 2, 4);
		EmailListAppWidgetProviderTest.addMessage(app, 1, 1, 0, 0, 100, "a", "complete");
		EmailListAppWidgetProviderTest.addMessage(app, 1, 2, 0, 0, 300, "b", "partial");
		EmailListAppWidgetProviderTest.addMessage(app, 1, 0, 0, 0, 400, "c", "not loaded");
		EmailListAppWidgetProviderTest.addMessage(app, 1, 3, 0, 0, 500, "d", "other flag");
		EmailListAppWidgetProviderTest.addMessage(app, 2, 1, 0, 0, 200, "e", "other mailbox");
		List<String> subjects = new ArrayList<>();
		for (EmailReader.EmailItem item : EmailReader.getEmailItems(app)) {
			subjects.add(item.subject);
		}
		// Only inbox messages with flagLoaded 1 or 2 remain, so flag 0, flag 3 and the other
		// mailbox are dropped. They come newest first: 300 before 100.
		assertEquals(List.of("partial", "complete"), subjects);
	}

	@Test
	public void readsNoMailWithoutTheProvider() {
		// This test registers no provider, so the read yields an empty list rather than an
		// exception.
		assertEquals(0, EmailReader.getEmailItems(app).size());
	}
}
