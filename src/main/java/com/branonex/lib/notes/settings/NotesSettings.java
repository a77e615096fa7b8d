/*
 * Wraps one preference file, named from the package name plus ".NOTES_SETTINGS_PREF", that holds
 * the notes settings: the daily event time, the popup, plan-my-day and vibrate flags, the
 * notification sound and a preferred calendar account. Each getter supplies its own default when
 * its key is absent, and changing the daily time also reschedules it through NotesUtil.
 */
package com.branonex.lib.notes.settings;

import android.content.Context;
import android.media.RingtoneManager;

import com.branonex.lib.notes.util.NotesUtil;
import com.branonex.lib.personalassistant.utils.SharedPreferenceManager;

import java.util.Calendar;

public class NotesSettings {
	private Context mContext;
	private SharedPreferenceManager mSharedPrefManager; 
	private final String sharedPrefFileName;
	
	private final String DAILY_EVENT_HOUR = "daily_event_hour";
	private final String DAILY_EVENT_MINUTE = "daily_event_minute";
	private final String VIBRATE = "vibrate";
	private final String NOTIFICATION_SOUND = "notification_sound";
	private final String POPUP_ENABLED = "show_enabled";
	private final String PLAN_MY_DAY = "plan_my_day";
	private final String GCAL_PREF_ACCOUNT_NAME = "GCalaccountName";
	
	public NotesSettings(Context context){
		this.mContext = context;
		sharedPrefFileName = this.mContext.getPackageName() + ".NOTES_SETTINGS_PREF";
		mSharedPrefManager = new SharedPreferenceManager(mContext, sharedPrefFileName);
	}
	
	/**
	 * Returns the next occurrence of the stored time, which defaults to 09:00. For example, at
	 * 10:30 a stored 09:00 has already passed today, so one day is added, while a time exactly
	 * equal to now stays today.
	 */
	public Calendar getDailyEventTime(){
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, mSharedPrefManager.getInt(DAILY_EVENT_HOUR,9));
		calendar.set(Calendar.MINUTE, mSharedPrefManager.getInt(DAILY_EVENT_MINUTE,0));
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		if(calendar.getTimeInMillis() < System.currentTimeMillis()){
			calendar.add(Calendar.DATE, 1);
		}
		return calendar;
	}
	
	public void setDailyEventTime(int hour, int minute){
		mSharedPrefManager.putInt(DAILY_EVENT_HOUR, hour);
		mSharedPrefManager.putInt(DAILY_EVENT_MINUTE, minute);
		// Rescheduling runs only after both the hour and the minute have been written.
		NotesUtil.scheduleDailyEventAM(mContext);
	}
	
	public void setPopupEnable(boolean flag){
		mSharedPrefManager.putBoolean(POPUP_ENABLED, flag);
	}
	
	/**
	 * Popup, plan-my-day and vibrate all default to true until they are set.
	 */
	public boolean isPopupEnabled(){
		return mSharedPrefManager.getBoolean(POPUP_ENABLED, true);
	}
	
	public void setPlanMyDayEnable(boolean flag){
		mSharedPrefManager.putBoolean(PLAN_MY_DAY, flag);
	}
	
	public boolean isPlanMyDayEnabled(){
		return mSharedPrefManager.getBoolean(PLAN_MY_DAY, true);
	}
	
	public boolean isVibrateOnNotification() {
		return mSharedPrefManager.getBoolean(VIBRATE, true);
	}

	public void setVibration(boolean flag) {
		mSharedPrefManager.putBoolean(VIBRATE, flag);
	}
	
	public String getNotificationSound() {
		// When unset, the sound is the system default notification ringtone URI as a string.
		return mSharedPrefManager.getString(NOTIFICATION_SOUND, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
	}

	public void setNotificationSound(String uri) {
		mSharedPrefManager.putString(NOTIFICATION_SOUND, uri);
	}
	
	public void setGCalPreferedAccount(String accountName) {
		mSharedPrefManager.putString(GCAL_PREF_ACCOUNT_NAME, accountName);
	}
	
	public String getGcalPreferedAccount() {
		// Null means no account has been chosen.
		return mSharedPrefManager
				.getString(GCAL_PREF_ACCOUNT_NAME, null);
	}
}
