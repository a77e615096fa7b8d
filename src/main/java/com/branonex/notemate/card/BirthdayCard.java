/*
 * Shows a dashboard card with today's birthdays on top of CardViewBase. The constructor inflates
 * the views, sets the header and adapter, then asks NotesDataManager for today's birthdays. The
 * list changes only when birthdayUpdate receives a TodayBirthday event, which requires
 * registerEventBus to have been called. The adapter and birthdayUpdate share one ArrayList. While
 * it is empty, a click on the whole card opens CreateBirthdayFragment.
 */
package com.branonex.notemate.card;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.branonex.lib.notes.callbackmodels.TodayBirthday;
import com.branonex.lib.notes.datamanager.NotesDataManager;
import com.branonex.lib.notes.models.Birthday;
import com.branonex.lib.personalassistant.callback.EventBus;
import com.branonex.lib.personalassistant.utils.FragmentUtils;
import com.branonex.lib.personalassistant.widget.ExpandedListView;
import com.branonex.notemate.R;
import com.branonex.notemate.adapters.CardBirthdayAdapter;
import com.branonex.notemate.fragments.CreateBirthdayFragment;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class BirthdayCard extends CardViewBase {

	private final String CARD_TITLE;
	private final String CARD_DESC_POSTFIX;
	private final String CARD_NO_DATA_INFO;
	private LayoutInflater mInflater;
	/**
	 * Reads mFragmentUtils at click time, so a later setFragmentUtils call takes effect without
	 * re-attaching the listener; it is attached only while there are no birthdays.
	 */
	private View.OnClickListener cardClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mFragmentUtils.setFragment(CreateBirthdayFragment.newInstance(
					"FragmentCreateBirthDay"), R.id.content_frame, false,
					"FragmentCreateBirthDay");
		}
	};
	private Context mContext;
	private ExpandedListView mListView;
	private NotesDataManager mDataManager;
	private ArrayList<Birthday> mTodayBirthdayList;
	private CardBirthdayAdapter mAdapter;
	private TextView mNoDataInfo;

	public BirthdayCard(Context context, FragmentUtils fragmentUtils) {
		super(context);
		mContext = context;
		CARD_TITLE = mContext.getResources().getString(R.string.birthday);
		CARD_DESC_POSTFIX = mContext.getResources().getString(
				R.string.birthday_today);
		CARD_NO_DATA_INFO = mContext.getResources().getString(
				R.string.birthday_no_data);

		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDataManager = NotesDataManager.getInstance();
		mTodayBirthdayList = new ArrayList<Birthday>();
		mFragmentUtils = fragmentUtils;
		// Must be created before populateView, which registers it as the list's item click
		// listener.
		mAdapter = new CardBirthdayAdapter(mContext, fragmentUtils,
				mTodayBirthdayList);
		// Order matters: populateView sets mRootView and the child views that initView and the
		// base header methods use.
		populateView();
		initView();
		refreshCardData();
	}

	private void initView() {
		setHeaderData(CARD_TITLE, R.drawable.cake, getDescText(0));
		mListView.setAdapter(mAdapter);
		mNoDataInfo.setText(CARD_NO_DATA_INFO);
	}

	@Override
	public void refreshCardData() {
		mDataManager.getTodayBirthdayAsync();
	}

	@Override
	@SuppressLint("InflateParams")
	protected void populateView() {
		// With a null root the layout's own layout params are not applied; the card's size and
		// margins come from getLayoutParamsForCard instead.
		mRootView = mInflater.inflate(R.layout.card_task, null);
		mListView = (ExpandedListView) mRootView.findViewById(R.id.card_list);
		mListView.setOnItemClickListener(mAdapter);
		mListView.setExpanded(true);

		mNoDataInfo = (TextView) mRootView.findViewById(R.id.no_data);
		// Runs after mRootView is assigned because the base looks up its header views inside it.
		super.populateView();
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

	/**
	 * Zero returns an empty string so setCardDesc hides the description; for example, 3 gives "3 "
	 * followed by the birthday_today text.
	 */
	private String getDescText(int count) {
		if (count == 0)
			return "";
		else
			return count + " " + CARD_DESC_POSTFIX;
	}

	@Subscribe
	public void birthdayUpdate(TodayBirthday todayBirthday) {
		// Cleared and refilled rather than replaced, because mAdapter holds this same list
		// instance.
		mTodayBirthdayList.clear();
		mTodayBirthdayList.addAll(todayBirthday.getTodayBirthday());
		if (mTodayBirthdayList.size() == 0) {
			mNoDataInfo.setVisibility(View.VISIBLE);
			mNoDataInfo.setText(CARD_NO_DATA_INFO);
			mRootView.setOnClickListener(cardClickListener);
		} else {
			mNoDataInfo.setVisibility(View.GONE);
			mRootView.setOnClickListener(null);
		}
		setCardDesc(getDescText(mTodayBirthdayList.size()));
		mAdapter.notifyDataSetChanged();
	}
}
