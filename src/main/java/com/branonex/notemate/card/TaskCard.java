/*
 * Shows a dashboard card with today's tasks, following the same flow as the birthday card. The
 * constructor inflates the views, sets the header with a tinted thumbnail background, attaches the
 * adapter and requests today's tasks from NotesDataManager. Results arrive through taskUpdate once
 * registerEventBus has subscribed the card, and they are copied into the list the adapter shares.
 * An empty list shows the no-data text and makes the whole card open CreateTaskFragment.
 */
package com.branonex.notemate.card;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.branonex.lib.notes.callbackmodels.TodayTask;
import com.branonex.lib.notes.datamanager.NotesDataManager;
import com.branonex.lib.notes.models.Task;
import com.branonex.lib.personalassistant.callback.EventBus;
import com.branonex.lib.personalassistant.utils.FragmentUtils;
import com.branonex.lib.personalassistant.widget.ExpandedListView;
import com.branonex.notemate.R;
import com.branonex.notemate.adapters.CardTaskAdapter;
import com.branonex.notemate.fragments.CreateTaskFragment;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class TaskCard extends CardViewBase {

	private final String CARD_TITLE;
	private final String CARD_DESC_PREFIX;
	private final String CARD_DESC_POSTFIX_SING;
	private final String CARD_DESC_POSTFIX_PLUR;
	private final String CARD_NO_DATA_INFO;
	private Context mContext;
	private ExpandedListView mListView;
	private LayoutInflater mInflater;
	private NotesDataManager mDataManager;
	private List<Task> mTodayTaskList;
	private CardTaskAdapter mAdapter;
	private TextView mNoDataInfo;
	/**
	 * Reads mFragmentUtils when clicked, so replacing it through setFragmentUtils takes effect
	 * here too.
	 */
	private View.OnClickListener cardClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mFragmentUtils.setFragment(CreateTaskFragment.newInstance(
					"FragmentCreateTask"), R.id.content_frame, false,
					"FragmentCreateTask");
		}
	};

	public TaskCard(Context context, FragmentUtils fragmentUtils) {
		super(context);
		mContext = context;
		CARD_TITLE = mContext.getResources().getString(R.string.task);
		CARD_DESC_PREFIX = mContext.getResources().getString(R.string.you_have);
		// The singular postfix reuses the title string, so the wording for one task depends on
		// R.string.task.
		CARD_DESC_POSTFIX_SING = CARD_TITLE;
		CARD_DESC_POSTFIX_PLUR = mContext.getResources().getString(
				R.string.tasks);
		CARD_NO_DATA_INFO = mContext.getResources().getString(
				R.string.task_no_data);

		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDataManager = NotesDataManager.getInstance();
		mTodayTaskList = new ArrayList<Task>();
		mFragmentUtils = fragmentUtils;
		mAdapter = new CardTaskAdapter(mContext, fragmentUtils, mTodayTaskList);
		// populateView must run first because initView and the base header methods use the views
		// it finds.
		populateView();
		initView();
		refreshCardData();
	}

	@SuppressLint("InflateParams")
	@Override
	protected void populateView() {
		// With a null root the layout's own params are dropped; placement comes from
		// getLayoutParamsForCard.
		mRootView = mInflater.inflate(R.layout.card_task, null);
		mListView = (ExpandedListView) mRootView.findViewById(R.id.card_list);
		mListView.setExpanded(true);

		mNoDataInfo = (TextView) mRootView.findViewById(R.id.no_data);
		super.populateView();
	}

	private void initView() {
		setHeaderData(CARD_TITLE, R.drawable.task, R.drawable.task_bg,
				getDescText(0));
		mListView.setAdapter(mAdapter);
		// Item clicks go to the adapter itself, which therefore implements the item click listener
		// interface.
		mListView.setOnItemClickListener(mAdapter);
		mNoDataInfo.setText(CARD_NO_DATA_INFO);
	}

	/**
	 * Picks the noun by count. 0 gives an empty string, which hides the description. 1 gives the
	 * you_have text, " 1 " and the singular. 2 or more, for example 4, gives the you_have text, "
	 * 4 " and the tasks string.
	 */
	private String getDescText(int count) {
		if (count == 0)
			return "";
		else if (count > 1)
			return CARD_DESC_PREFIX + " " + count + " " + CARD_DESC_POSTFIX_PLUR;
		else
			return CARD_DESC_PREFIX + " " + count + " " + CARD_DESC_POSTFIX_SING;
	}

	@Override
	public View getCardView() {
		return mRootView;
	}

	@Override
	public void refreshCardData() {
		mDataManager.getTodayTaskAsync();
	}

	@Override
	public void registerEventBus() {
		EventBus.register(this);
	}

	@Override
	public void unRegisterEventBus() {
		EventBus.unregister(this);
	}

	@Override
	public void setFragmentUtils(FragmentUtils fragmentUtils) {
		super.setFragmentUtils(fragmentUtils);
		mAdapter.setFragmentUtils(mFragmentUtils);
	}

	@Subscribe
	public void taskUpdate(TodayTask todayTask) {
		// Refilled in place because mAdapter holds this same list; notifyDataSetChanged at the end
		// redraws it.
		mTodayTaskList.clear();
		mTodayTaskList.addAll(todayTask.getTodayTask());
		if (mTodayTaskList.size() == 0) {
			mNoDataInfo.setVisibility(View.VISIBLE);
			mNoDataInfo.setText(CARD_NO_DATA_INFO);
			// Only an empty card is clickable as a whole; when tasks are present the listener is
			// removed so clicks reach the list items.
			mRootView.setOnClickListener(cardClickListener);
		} else {
			mNoDataInfo.setVisibility(View.GONE);
			mRootView.setOnClickListener(null);
		}
		setCardDesc(getDescText(mTodayTaskList.size()));
		mAdapter.notifyDataSetChanged();
	}

}
