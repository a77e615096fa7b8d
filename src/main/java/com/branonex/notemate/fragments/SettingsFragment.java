/*
 * Presents the notes app's settings screen, where switches, a ringtone picker, a daily time
 * picker, a theme chooser and a policy link each write straight to NotesSettings or AppSettings.
 * onCreate builds both settings objects from the context captured in onAttach, so onAttach must
 * run first. onCreateView inflates the layout and lets init fill the controls from stored values
 * before any listener is attached, so those first setChecked calls save nothing. The picked
 * ringtone comes back through onActivityResult under request code 7. A theme change is found when
 * OK is pressed, by comparing the snapshot in currentTheme with ThemeListAdapter.currentTheme, and
 * then the activity is recreated.
 */
package com.branonex.notemate.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.branonex.lib.notes.settings.NotesSettings;
import com.branonex.lib.notes.util.NotesUtil;
import com.branonex.lib.personalassistant.analytics.FlurryAnalytics;
import com.branonex.lib.personalassistant.analytics.GAManager;
import com.branonex.lib.personalassistant.callback.EventBus;
import com.branonex.lib.personalassistant.settings.AppSettings;
import com.branonex.lib.personalassistant.settings.ThemeManager;
import com.branonex.lib.personalassistant.utils.FragmentUtils;
import com.branonex.lib.personalassistant.utils.TimeUtil;
import com.branonex.notemate.R;
import com.branonex.notemate.activity.BaseActivity;
import com.branonex.notemate.adapters.ThemeListAdapter;

import java.util.Calendar;

/**
 * mRootView, mBaseActivity, mColorSettings and setTitle are inherited, not declared here.
 */
public class SettingsFragment extends BaseFragment {
	/**
	 * Set in onAttach and needed by onCreate to build the settings objects, so any use before
	 * attach finds it null.
	 */
	private Context mContext;
	private LayoutInflater mInflater;

	private NotesSettings mNotesSettings;
	private AppSettings mAppSettings;

	private TextView mNotificationTone, mDailyEventTime;
	private TextView mThemeText, mTimeFormatText;
	private SwitchCompat mSwitchVibrate, mSwitchPopup, mSwitchPlanMyDay;
	private View mNotificationToneContainer;
	private View mDailyEventTimeContainer;
	private SwitchCompat mTimeFormat;
	private View mThemeContainer, mPolicyContainer;
	/**
	 * Last URI returned by the ringtone picker, null when the picker returned no URI.
	 */
	private Uri notificationToneUri;
	public static final String FRAGMENT_TAG = "FragmentSettings";

	/**
	 * Only the tag goes into the arguments.
	 */
	public static SettingsFragment newInstance(String tag, PanelFragment.PanelType type) {
		SettingsFragment f = new SettingsFragment();

		// Supply the fragment tag as an argument.
		Bundle args = new Bundle();
		args.putString(FragmentUtils.BUNDLE_FRAGMENT_TAG_KEY, tag);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		// Assigned before super.onAttach so the context is ready before any lifecycle code that
		// follows.
		mContext = activity;
		super.onAttach(activity);

		EventBus.register(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Analytics code
		GAManager.sendEvent("Panel", "View", getResources().getString(R.string.settings));

		mNotesSettings = new NotesSettings(mContext);
		mAppSettings = new AppSettings(mContext);

		// get current theme
		currentTheme = mAppSettings.getAppTheme();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A cached root view is reused with its listeners still attached unless there is no view
		// yet or state is being restored, in which case views are looked up again and refilled.
		if (mRootView == null || savedInstanceState != null) {
			// get view inflater
			this.mInflater = inflater;

			// inflate layout
			mRootView = mInflater.inflate(R.layout.fragment_settings, null);
			mSwitchVibrate = (SwitchCompat) mRootView.findViewById(R.id.switch_vibrate);
			mNotificationToneContainer = mRootView.findViewById(R.id.notification_tone_container);
			mNotificationTone = (TextView) mRootView.findViewById(R.id.notification_tone);
			mDailyEventTimeContainer = mRootView.findViewById(R.id.daily_event_time_container);
			mSwitchPopup = (SwitchCompat) mRootView.findViewById(R.id.switch_popup);
			mSwitchPlanMyDay = (SwitchCompat) mRootView.findViewById(R.id.switch_plan_my_day);
			mThemeContainer = mRootView.findViewById(R.id.theme_container);
			mPolicyContainer = mRootView.findViewById(R.id.policy_container);
			mThemeText = (TextView) mRootView.findViewById(R.id.theme_text);
			mDailyEventTime = (TextView) mRootView.findViewById(R.id.daily_event_time);
			mTimeFormat = (SwitchCompat) mRootView.findViewById(R.id.time_format);
			mTimeFormatText = (TextView) mRootView.findViewById(R.id.time_format_text);

			init();
			updateStyle();
		}

		// Runs on every call, outside the inflate branch, so the theme label follows the stored
		// theme even when the cached view is reused.
		mThemeText.setText(ThemeManager.Themes.getTheme(mAppSettings.getAppTheme()).getTitle());

		setTitle(getResources().getString(R.string.settings));
		mBaseActivity.showHomeUpButton(true, BaseActivity.HomeUpType.UP);

		return mRootView;
	}

	private void updateStyle() {
	}

	private void init() {
		// vibrate
		mSwitchVibrate.setChecked(mNotesSettings.isVibrateOnNotification());

		// popup
		mSwitchPopup.setChecked(mNotesSettings.isPopupEnabled());
		mSwitchPlanMyDay.setChecked(mNotesSettings.isPlanMyDayEnabled());
		// Plan-my-day can only be toggled while popups are on; the popup listener keeps this in
		// step later.
		mSwitchPlanMyDay.setEnabled(mSwitchPopup.isChecked());

		// notification tone
		Ringtone ringtone = RingtoneManager.getRingtone(mContext, Uri.parse(mNotesSettings.getNotificationSound()));
		// getRingtone can return null when the stored URI resolves to nothing, and the label then
		// falls back to "None".
		if (ringtone != null) {
			mNotificationTone.setText(ringtone.getTitle(mContext));
		} else {
			mNotificationTone.setText("None");
		}

		// daily event time
		Calendar eventTime = mNotesSettings.getDailyEventTime();
		mDailyEventTime.setText(TimeUtil.getFormatedTime(eventTime.get(Calendar.HOUR_OF_DAY), eventTime.get(Calendar.MINUTE)));

		// time format
		mTimeFormat.setChecked(mAppSettings.isTime24Format());
		// A fixed 13:00 sample shows the chosen format, since that hour reads differently in 12-
		// and 24-hour form (1 PM vs 13:00).
		mTimeFormatText.setText(TimeUtil.getFormatedTime(13, 0));

		// Called last so the setChecked calls above fire no listeners and write nothing back.
		setListeners();
	}

	private void setListeners() {
		mSwitchVibrate.setOnCheckedChangeListener(vibrateCheckedChangedListener);
		mNotificationToneContainer.setOnClickListener(notificationToneClickListener);
		mDailyEventTimeContainer.setOnClickListener(dailyEventTimeClickListener);
		mPolicyContainer.setOnClickListener(policyClickListener);
		mThemeContainer.setOnClickListener(themeClickListener);
		mTimeFormat.setOnCheckedChangeListener(timeFormatChange);
		mSwitchPopup.setOnCheckedChangeListener(popupCheckedListener);
		// One listener serves both switches and tells them apart by view id.
		mSwitchPlanMyDay.setOnCheckedChangeListener(popupCheckedListener);
	}

	// Opens Url in browser
	public void openWebPage(String url) {
		Uri webpage = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
		// Starting only when some activity resolves the VIEW intent avoids an
		// ActivityNotFoundException on devices with no browser.
		if (intent.resolveActivity(mContext.getPackageManager()) != null) {
			startActivity(intent);
		}
	}

	/***** Listeners ********/

	private View.OnClickListener policyClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			openWebPage("http://www.notes-vendor.example/privacy-policy/");
		}
	};

	private CompoundButton.OnCheckedChangeListener vibrateCheckedChangedListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			mNotesSettings.setVibration(isChecked);
		}
	};

	private View.OnClickListener notificationToneClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
			// Passing the stored URI lets the picker open with the current tone already selected.
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(mNotesSettings.getNotificationSound()));
			// Request code 7 is the value onActivityResult matches to recognise this picker's
			// result.
			startActivityForResult(intent, 7);
		}
	};

	private View.OnClickListener dailyEventTimeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			TimePickerDialog timePickerDialog = new TimePickerDialog(mBaseActivity, onTimeSetListener,
					mNotesSettings.getDailyEventTime().get(Calendar.HOUR_OF_DAY), mNotesSettings.getDailyEventTime().get(Calendar.MINUTE),
					mAppSettings.isTime24Format());
			// A dialog shown on a finishing activity would fail to attach to its window, so it is
			// skipped.
			if (!mBaseActivity.isFinishing()) {
				timePickerDialog.show();
			}
		}
	};

	private TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// Persist first, then show the new time in the same format the row uses elsewhere.
			mNotesSettings.setDailyEventTime(hourOfDay, minute);
			mDailyEventTime.setText(TimeUtil.getFormatedTime(hourOfDay, minute));
		}
	};

	private CompoundButton.OnCheckedChangeListener timeFormatChange = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			mAppSettings.setTime24Format(isChecked);
			// Both the sample and the daily time text are formatted again right after the flag is
			// saved, so both rows are rebuilt after each toggle.
			mTimeFormatText.setText(TimeUtil.getFormatedTime(13, 0));

			// Update daily event time text.
			Calendar eventTime = mNotesSettings.getDailyEventTime();
			mDailyEventTime.setText(TimeUtil.getFormatedTime(eventTime.get(Calendar.HOUR_OF_DAY), eventTime.get(Calendar.MINUTE)));
		}
	};

	private CompoundButton.OnCheckedChangeListener popupCheckedListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (buttonView.getId() == R.id.switch_popup) {
				mNotesSettings.setPopupEnable(isChecked);
				// Turning popups off also greys out plan-my-day, but its stored value is left as
				// it was.
				mSwitchPlanMyDay.setEnabled(isChecked);
			} else if (buttonView.getId() == R.id.switch_plan_my_day) {
				mNotesSettings.setPlanMyDayEnable(isChecked);
			}
		}
	};

	private View.OnClickListener themeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mBaseActivity);
			builder.setTitle("Select Theme");

			Drawable drawable = mContext.getResources().getDrawable(R.drawable.ic_theme);
			// SRC_ATOP tints only the icon's opaque pixels with the theme's primary background
			// color.
			drawable.setColorFilter(mColorSettings.getPrimaryBgColor(), PorterDuff.Mode.SRC_ATOP);
			builder.setIcon(drawable);

			ThemeListAdapter themeListAdapter = new ThemeListAdapter(mBaseActivity);
			ListView themeListView = new ListView(mContext);
			themeListView.setAdapter(themeListAdapter);
			themeListView.setOnItemClickListener(themeListAdapter);
			builder.setView(themeListView);
			builder.setPositiveButton("OK", themeDismissListener);

			// show theme chooser
			currentTheme = mAppSettings.getAppTheme();
			if (!mBaseActivity.isFinishing()) {
				AlertDialog themeChooser = builder.create();
				themeChooser.show();
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Store Notification Sound
		if (requestCode == 7) {
			// data is null when the picker is cancelled, and then neither the label nor the stored
			// sound changes.
			if (data != null) {
				this.notificationToneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				Ringtone ringtone = RingtoneManager.getRingtone(mContext, notificationToneUri);
				if (this.notificationToneUri != null) {
					mNotificationTone.setText(ringtone.getTitle(mContext));
				} else {
					mNotificationTone.setText("None");
				}
				// Save Notification Sound, empty when none was picked
				mNotesSettings.setNotificationSound(this.notificationToneUri != null ? this.notificationToneUri.toString() : "");
			}
		}

	}

	private DialogInterface.OnClickListener themeDismissListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// save theme changes if changed
			if (currentTheme != ThemeListAdapter.currentTheme) {
				mAppSettings.setAppTheme(ThemeListAdapter.currentTheme);

				GAManager.sendEvent("Theme", "Change", ThemeManager.Themes.getTheme(mAppSettings.getAppTheme()).getTitle());
				FlurryAnalytics.sendEvent("Theme", "Name", ThemeManager.Themes.getTheme(mAppSettings.getAppTheme()).getTitle());

				// Recreating the activity rebuilds its views under the newly saved theme; the
				// widget refresh follows on the same context.
				mBaseActivity.recreate();

				// update today widget
				NotesUtil.updateWidgetToday(mContext);
			}
		}
	};

	/**
	 * Theme value stored when the screen was created or the theme dialog last opened.
	 */
	private int currentTheme;
}
