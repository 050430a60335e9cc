/*
 * Reads inbox messages from the email content provider and copies each row into an EmailItem for
 * the widget. getEmailItems queries the message table with INBOX_SELECTION, ordered by timestamp
 * descending. getMessageUri supplies the URI the widget observes for changes.
 */
package com.sec.android.widgetapp.emailwidget;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

public class EmailReader {
	private static final String TABLE_NAME = "Mailbox";
	private static final String DISPLAY_NAME = "displayName";
	private static final String SUBJECT = "subject";
	private static final String TIMESTAMP = "timeStamp";
	private static final String FLAG_LOADED = "flagLoaded";
	private static final String FLAG_READ = "flagRead";
	private static final String MESSAGE_ID = "_id";
	private static final String FLAG_ATTACHMENT = "flagAttachment";
	private static final String MAILBOX_KEY = "mailboxKey";
	private static final String ACCOUNT_KEY = "accountKey";
	
	private static final int FLAG_LOADED_COMPLETE = 1;
	private static final int FLAG_LOADED_PARTIAL = 2;
	
	public static final int TYPE_INBOX = 0;
	private static final String TYPE = "type";

	/**
	 * Matches messages whose mailbox is a Mailbox row of type 0 (inbox) and whose flagLoaded is 1
	 * or 2. The mailbox id is matched through a subquery.
	 */
	public static final String INBOX_SELECTION = MAILBOX_KEY + " IN (SELECT " + MESSAGE_ID
			+ " FROM " + TABLE_NAME + " WHERE " + TYPE + " = " + TYPE_INBOX + ")" + " AND "
			+ FLAG_LOADED + " IN (" + FLAG_LOADED_PARTIAL + "," + FLAG_LOADED_COMPLETE + ")";
	public static final String FLAG_LOADED_SELECTION = FLAG_LOADED + " IN (" + FLAG_LOADED_PARTIAL + "," + FLAG_LOADED_COMPLETE + ")";

	private static final String AUTHORITY = "com.android.email.provider";

	private static final Uri emailUri = Uri.parse("content://" + AUTHORITY);
	private static final Uri msgUri = Uri.parse(emailUri + "/message");

	/**
	 * Returns the provider root rather than msgUri; because it is registered with descendants
	 * included, changes under /message are reported too.
	 */
	static Uri getMessageUri()
	{
		return emailUri;
	}
	
	static ArrayList<EmailItem> getEmailItems (Context c) {

        String[] projection = {MESSAGE_ID, DISPLAY_NAME, SUBJECT, TIMESTAMP,
               FLAG_READ, FLAG_ATTACHMENT, MAILBOX_KEY, ACCOUNT_KEY};
        ArrayList<EmailItem> emails = new ArrayList<EmailItem>();
        // Newest first, so callers can take a prefix of the list to show the most recent mail.
        Cursor cursor = c.getContentResolver().query(msgUri, projection, INBOX_SELECTION, null, TIMESTAMP + " DESC");
        // No cursor when the email provider is missing; the widget then shows its no-email row.
        if (cursor == null) {
            return emails;
        }
        
        // Column indices are resolved once before the loop rather than per row.
        int idx_messageId = cursor.getColumnIndex(MESSAGE_ID);
        int idx_displayName = cursor.getColumnIndex(DISPLAY_NAME);
        int idx_subject = cursor.getColumnIndex(SUBJECT);
        int idx_timestamp = cursor.getColumnIndex(TIMESTAMP);
        int idx_flagRead = cursor.getColumnIndex(FLAG_READ);
        int idx_flagAttachment = cursor.getColumnIndex(FLAG_ATTACHMENT);
        int idx_mailboxId = cursor.getColumnIndex(MAILBOX_KEY);
        int idx_accountId = cursor.getColumnIndex(ACCOUNT_KEY);
        
        // An empty result leaves the list empty and is only logged; the widget then shows its
        // no-email row.
        if (cursor.moveToFirst()) {
            do {
            	emails.add(new EmailItem(cursor.getLong(idx_messageId), cursor.getString(idx_displayName), cursor.getString(idx_subject),
            			cursor.getLong(idx_timestamp), cursor.getInt(idx_flagRead), cursor.getInt(idx_flagAttachment),
            			cursor.getLong(idx_mailboxId), cursor.getLong(idx_accountId)));
            } while(cursor.moveToNext());
        } else {
            Log.e("EmailList", "getEmailItems: moveToFirst() failed!");
        }
        
        // Closed only after every row has been copied into EmailItem objects, which keep no
        // reference to the cursor.
        cursor.close();
        Log.w("EmailList", "getEmailItems() ends " + emails.size() );
        
        return emails;
	}
	
	/**
	 * Plain holder for one message row; its package-private fields are read directly by the widget
	 * provider.
	 */
	static class EmailItem {
		private static final String TAG = "EmailItem";
		long messageId;
		String displayName;
		String subject;
		long timestamp;
		int flagRead;
		int flagAttachment;
		long mailboxId;
		long accountId;
		EmailItem(long _messageId, String _displayName, String _subject, long _timestamp, 
				int _flagRead, int _flagAttachment, long _mailboxId, long _accountId) {
			messageId = _messageId;
			displayName = _displayName;
			subject = _subject;
			timestamp = _timestamp;
			flagRead = _flagRead;
			flagAttachment = _flagAttachment;
			mailboxId = _mailboxId;
			accountId = _accountId;
		}
	}
}
