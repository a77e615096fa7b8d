/*
 * Pop-up screen that lists due tasks over the lock screen. onCreate reads an ArrayList of Task
 * from a bundle extra named "Task" nested in the intent, finishing at once if it is missing, then
 * init binds the list to a TaskPopupAdapter that also handles item taps. onNewIntent appends tasks
 * from later intents to the same list and refreshes the adapter.
 */
package com.branonex.lib.notes.popups;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.branonex.lib.notes.adapters.TaskPopupAdapter;
import com.branonex.lib.notes.models.Task;
import com.branonex.lib.noteslib.R;
import com.branonex.lib.personalassistant.settings.ColorSettings;
import com.branonex.lib.personalassistant.settings.ThemeManager;

import java.util.ArrayList;

public class TaskAlertActivity extends Activity {

	private ColorSettings mColorSetting;

	private TextView mPopupTitle;
	private ListView mPopupList;
	private View mRootView;

	private ArrayList<Task> mTaskList;

	private TaskPopupAdapter mTaskPopupAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mColorSetting = ThemeManager.getInstance().getColorSettings();

		setupScreenProperties();

		setContentView(R.layout.popup_task);

		// Both the outer bundle and its inner "Task" entry must be present; otherwise the activity
		// finishes without showing anything and init is skipped.
		if (getIntent().getBundleExtra("Task") == null
				|| getIntent().getBundleExtra("Task").get("Task") == null) {
			finish();
			return;
		}

		// noinspection unchecked
		mTaskList = (ArrayList<Task>) getIntent().getBundleExtra("Task").get(
				"Task");

		init();
	}

	/**
	 * Shows the pop-up over the lock screen, dismisses the keyguard and turns the screen on, so
	 * the alert is visible on a sleeping device.
	 */
	private void setupScreenProperties() {
		Window w = getWindow();
		w.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		w.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		w.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}

	private void init() {
		mPopupTitle = (TextView) findViewById(R.id.popup_title);
		mPopupList = (ListView) findViewById(R.id.popup_list);
		mRootView = findViewById(R.id.popup_container);

		// Colours come from the ColorSettings read in onCreate, so mColorSetting must be set
		// before init runs.
		mRootView.setBackgroundColor(mColorSetting.getPrimaryBgColor());

		mPopupTitle.setTextColor(mColorSetting.getPrimaryFgColor());

		mTaskPopupAdapter = new TaskPopupAdapter(this, mTaskList);
		mPopupList.setAdapter(mTaskPopupAdapter);

		mPopupList.setOnItemClickListener(mTaskPopupAdapter);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// tasks arrive wrapped in a bundle, as in onCreate
		Bundle taskBundle = intent.getBundleExtra("Task");
		if (taskBundle != null && taskBundle.get("Task") != null) {
			mTaskList.addAll((ArrayList<Task>) taskBundle.get("Task"));
			mTaskPopupAdapter.notifyDataSetChanged();
		}
	}

}
