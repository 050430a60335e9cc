/*
 * Drives a home-screen widget that lists inbox emails, rebuilding its RemoteViews from rows read
 * by EmailReader. Redraws come from three paths: the framework's onUpdate, a custom resize
 * broadcast handled in onReceive, and a ContentObserver on the email provider that redraws every
 * instance when mail data changes. Each widget's height in cells is kept in the "emailwidget"
 * preferences. It is written on resize and removed on delete, and buildWidgetView reads it back to
 * decide how many rows fit. The observer is held in a static field, registered from onEnabled and
 * onUpdate and unregistered in onDisabled.
 */
package com.sec.android.widgetapp.emailwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Handler;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Date;

public class EmailListAppWidgetProvider extends AppWidgetProvider {
	private static final String TAG = "EmailListAppWidgetProvider";
	private static final String WIDGET_RESIZE ="com.sec.android.widgetapp.APPWIDGET_RESIZE";
	private static final String ACTION_EMAIL = "com.seven.Z7.ACTION_EMAIL";

	private static final String PREF_NAME = "emailwidget";
	/**
	 * Static so it outlives any one provider object handling a broadcast; null until
	 * setContentObserver first runs and again after onDisabled.
	 */
	private static EmailObserver mObserver = null;

	/* Ref. : MessageView */
	private static final String EXTRA_MESSAGE_ID = "com.android.email.MessageView_message_id";
	private static final String EXTRA_MAILBOX_ID = "com.android.email.activity.MAILBOX_ID";
	private static final String EXTRA_ACCOUNT_ID = "com.android.email.activity._ACCOUNT_ID";
	private static final String LOG_VIEW_ACTION = "com.android.email.LogProvider";
	private static final String DATA_SCHEME = "appwidgetrow";


    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches the standard widget broadcasts to onUpdate, onEnabled,
        // onDisabled and onDeleted, so only the resize action needs handling here.
        super.onReceive(context, intent);
        
        if (intent.getAction().equals(WIDGET_RESIZE)) {
        	int widgetSpanX = intent.getIntExtra("widgetspanx", 0);
        	int widgetSpanY = intent.getIntExtra("widgetspany", 0);
        	int widgetId = intent.getIntExtra("widgetId", -1);
        	
        	// A resize broadcast without a widgetId reads as -1 and is only logged; missing spans
        	// read as 0.
        	if (widgetId < 0) {
        		Log.e(TAG, "invalid widgetId : " + widgetId);
     	    } else {
     	    	Log.i(TAG, "WIDGET_RESIZE W: " + widgetId + " (" + widgetSpanX + ", " + widgetSpanY + ")");
     	    	// Size is stored before the redraw because buildWidgetView reads the Y span back
     	    	// from preferences to size the list.
     	    	storeSizeInformation(context, widgetId, widgetSpanX, widgetSpanY);
  	    		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
     	    	updateAppWidget(context, appWidgetManager, widgetId);
     	    }
        }
    }
    
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		Log.d(TAG, "onUpdate()");
		// There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
		setContentObserver(context);
	}
	
	@Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
		Log.i(TAG, "onEnabled");
		setContentObserver(context);
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
		Log.i(TAG, "onDisabled");
        ContentResolver cr = context.getContentResolver();
        // Cleared to null so the next onEnabled builds a fresh observer with that call's context.
        if (mObserver != null) {
        	cr.unregisterContentObserver(mObserver);
        	mObserver = null;
        }
    }
    
    @Override
    public void onDeleted(Context c, int[] appWidgetIds) {
    	for (int appWidgetId : appWidgetIds) {
    		removeSizeInformation(c, appWidgetId);
    	}
    }
	
    /**
     * Key prefix for a widget's stored size: widget 5 uses the keys "5X" and "5Y".
     */
    private String getPrefNameBase(int appWidgetId) {
    	return String.format("%d", appWidgetId);
    }

	private void storeSizeInformation(Context c, int appWidgetId, int sizeX, int sizeY) {
		SharedPreferences pref = c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		String prefNameBase = getPrefNameBase(appWidgetId);
		
		int oldSizeX = pref.getInt(prefNameBase + "X", -1);
		int oldSizeY = pref.getInt(prefNameBase + "Y", -1);
		
		// Commits only when a span changed, so repeated resize broadcasts with the same size do
		// not rewrite preferences; a first resize always writes because missing keys read as -1.
		if (oldSizeX != sizeX || oldSizeY != sizeY) {
			editor.putInt(prefNameBase + "X", sizeX);
			editor.putInt(prefNameBase + "Y", sizeY);
			
			editor.commit();
		}
	}
	
	private void removeSizeInformation(Context c, int appWidgetId) {
		SharedPreferences pref = c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		String prefNameBase = getPrefNameBase(appWidgetId);
			
		editor.remove(prefNameBase + "X");
		editor.remove(prefNameBase + "Y");
		editor.commit();
	}
	
	private int getSizeInformationY(Context c, int appWidgetId) {
		SharedPreferences pref = c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		String prefNameBase = getPrefNameBase(appWidgetId);
		
		// A widget that was never resized has no stored value and is treated as 2 cells tall.
		return pref.getInt(prefNameBase + "Y", 2);
	}
	
	private void setContentObserver(Context c) {
		Log.i(TAG, "setContentObserver");
        ContentResolver cr = c.getContentResolver();
        // Creates the observer once and reuses it; notifyForDescendants is true, so a change to
        // any URI under the provider root triggers onChange.
        if (mObserver == null) {
        	mObserver = new EmailObserver(c);
        }
        cr.registerContentObserver(EmailReader.getMessageUri(), true, mObserver);
	}
	
	void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
            int appWidgetId) {

		Log.i(TAG, "updateAppWidget() Id=" + appWidgetId);
        RemoteViews views = buildWidgetView(context, appWidgetId);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
	
	/**
	 * Rows that fit: (height - title + item - min) / item equals floor((height - title - min) /
	 * item) + 1, so a last row counts when at least the minimum row height is left. For example, 2
	 * cells of 100 px, a 40 px title, 50 px rows and a 30 px minimum give (200 - 40 + 50 - 30) /
	 * 50 = 3.
	 */
	int getMaxItems(Context c, int widgetSizeY) {
		int cellHeight = c.getResources().getDimensionPixelSize(R.dimen.cell_height);
		int widgetHeight = widgetSizeY * cellHeight;
		int titleHeight = c.getResources().getDimensionPixelSize(R.dimen.email_title_height);
		int itemHeight = c.getResources().getDimensionPixelSize(R.dimen.email_item_height);
		int itemHeightMin = c.getResources().getDimensionPixelSize(R.dimen.email_item_height_min);
		return ((widgetHeight - titleHeight) + itemHeight - itemHeightMin) / itemHeight;
	}
	
	RemoteViews buildWidgetView(Context context, int appWidgetId) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.main_appwidget);
		
		// Clears the list container so each rebuild starts empty instead of appending to rows
		// already in the layout.
		views.removeAllViews(R.id.ll_email_list);
		
		ArrayList<EmailReader.EmailItem> emailItems = EmailReader.getEmailItems(context);
		Intent intent = new Intent(ACTION_EMAIL);
		// Request code 0 with no flags; tapping the empty-list row starts the activity that
		// handles ACTION_EMAIL.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		
		if  (emailItems.size() == 0) {
			/* no email */
			views.addView(R.id.ll_email_list, new RemoteViews(context.getPackageName(),
					R.layout.more_item));
			views.setOnClickPendingIntent(R.id.tv_more, pendingIntent);
			views.setTextViewText(R.id.tv_more, context.getText(R.string.no_email));
			
		} else {
			int sizeY = getSizeInformationY(context, appWidgetId);
			int maxItems = getMaxItems(context, sizeY);
			// The list is already sorted newest first, so this shows the most recent emails,
			// capped by what fits.
			int showItemCnt = Math.min(maxItems, emailItems.size());
			
			for (int i = 0; i < showItemCnt; i++) {
				views.addView(R.id.ll_email_list, buildMailItemView(context, emailItems.get(i), i));
			}
		}
		
		return views;
	}
	
	String timestampToString(Context c, long timeMs) {
		String rc;
		long curTimeMs = System.currentTimeMillis();
		Date timestamp = new Date(timeMs);
		Date curTime = new Date(curTimeMs);
		// getDay() is the day of the week, so the 24-hour window is what rules out a match a week
		// or more apart; a message from 23:00 viewed at 01:00 the next day falls on a different
		// weekday and shows a date.
		if (timestamp.getDay() == curTime.getDay() &&
				(curTimeMs - timeMs) < DateUtils.DAY_IN_MILLIS) {
			/* same day - time format */
			rc = DateFormat.getTimeFormat(c).format(timeMs);
		} else {
			/* else - date format */
			rc = DateFormat.getDateFormat(c).format(timeMs);
		}
		return rc;
	}
	
	RemoteViews buildMailItemView(Context c, EmailReader.EmailItem item, int position) {
		RemoteViews views;
		int layoutId;
		// Any nonzero flagRead picks the read layout; zero picks the separate unread layout.
		if (item.flagRead != 0)
			layoutId = R.layout.email_item_read;
		else
			layoutId = R.layout.email_item_noread;
		
		views = new RemoteViews(c.getPackageName(), layoutId);
		
		views.setTextViewText(R.id.email_subject, item.subject);
		views.setTextViewText(R.id.email_name, item.displayName);
		views.setTextViewText(R.id.email_timestamp, timestampToString(c, item.timestamp));
		// The icon is set only when there is an attachment, so rows without one keep whatever
		// image the layout declares.
		if (item.flagAttachment > 0) {
			views.setImageViewResource(R.id.email_attachment, R.drawable.email_clip);
		}

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setType("vnd.android.cursor.item/email");
		intent.putExtra(EXTRA_MESSAGE_ID, item.messageId);
		intent.putExtra(EXTRA_MAILBOX_ID, item.mailboxId);
		intent.putExtra(EXTRA_ACCOUNT_ID, item.accountId);
		intent.putExtra(LOG_VIEW_ACTION, LOG_VIEW_ACTION);
		
		// Using the message id as request code gives each row its own PendingIntent. Extras are
		// not part of PendingIntent matching, so with a shared code every row would open the same
		// message. FLAG_UPDATE_CURRENT replaces the extras when an id is reused.
		PendingIntent pendingIntent = PendingIntent.getActivity(c, (int)item.messageId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.email_item, pendingIntent);
	   
		return views;
	}

    /**
     * Redraws every instance of this widget whenever the email provider reports a change.
     */
    private class EmailObserver extends ContentObserver {
    	private final static String TAG = "EmailObserver";
    	private Context mContext;
    	EmailObserver(Context c) {
    	     // The Handler ties onChange delivery to the looper of the thread that constructs the
    	     // observer.
    	     super(new Handler());
    	     mContext = c;
    	}
    	
    	@Override
    	public void onChange(boolean selfChange) {
    		Log.i(TAG, "onChange: " + selfChange);
    		super.onChange(selfChange);
     	
        	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
        	ComponentName thisWidget = new ComponentName(EmailListAppWidgetProvider.class.getPackage().getName(),
        			EmailListAppWidgetProvider.class.getName());
        	int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
     	
        	/* update all widgets */
        	for (int appWidgetId : appWidgetIds) {
        		RemoteViews views = buildWidgetView(mContext, appWidgetId);
        		appWidgetManager.updateAppWidget(appWidgetId, views);
        	}
    	}
     }
}
