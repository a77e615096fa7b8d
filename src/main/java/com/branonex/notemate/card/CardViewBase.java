/*
 * Base class for dashboard cards. It holds the inflated root view, the shared header (title,
 * description, thumbnail and tinted thumbnail background) and the FragmentUtils that subclasses
 * use for navigation. A subclass must set mRootView and then call populateView before it uses
 * setHeaderData or setCardDesc, because the header fields stay null until then. Subclasses supply
 * data loading and event bus registration through the abstract methods.
 */
package com.branonex.notemate.card;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branonex.lib.personalassistant.settings.ColorSettings;
import com.branonex.lib.personalassistant.settings.ThemeManager;
import com.branonex.lib.personalassistant.utils.FragmentUtils;
import com.branonex.notemate.R;

public abstract class CardViewBase {
	protected FragmentUtils mFragmentUtils;
	protected View mRootView;
	private TextView mTitleTextView;
	private TextView mDescTextView;
	private ImageView mCardThumbnail;
	private ImageView mCardThumbnailBg;
	private Context mContext;
	/**
	 * Read once at construction from ThemeManager and used only to tint the thumbnail background.
	 */
	private ColorSettings mColorSettings;

	public CardViewBase(Context context) {
		mContext = context;
		mColorSettings = ThemeManager.getInstance().getColorSettings();
	}

	protected void populateView() {
		mTitleTextView = (TextView) mRootView.findViewById(R.id.card_title);
		mDescTextView = (TextView) mRootView.findViewById(R.id.card_desc);
		mCardThumbnail = (ImageView) mRootView.findViewById(R.id.card_thumbnail);
		mCardThumbnailBg = (ImageView) mRootView
				.findViewById(R.id.card_thumbnail_bg);
	}

	protected void setHeaderData(String titleText, int resource, String descText) {

		mTitleTextView.setText(titleText);
		mCardThumbnail.setBackgroundResource(resource);
		setCardDesc(descText);
	}

	/**
	 * The drawable is tinted with the theme's primary background color using SRC_ATOP, so its
	 * opaque pixels take that color while its transparent areas stay transparent.
	 */
	protected void setHeaderData(String titleText, int resource, int bgResource, String descText) {
		setHeaderData(titleText, resource, descText);
		Drawable background = mContext.getResources().getDrawable(bgResource);
		background.setColorFilter(mColorSettings.getPrimaryBgColor(),
				PorterDuff.Mode.SRC_ATOP);
		mCardThumbnailBg.setBackground(background);
	}

	/**
	 * An empty string hides the description view entirely instead of showing a blank line; desc
	 * must not be null, since equals is called on it.
	 */
	protected void setCardDesc(String desc) {
		if (desc.equals(""))
			mDescTextView.setVisibility(View.GONE);
		else {
			mDescTextView.setText(desc);
			mDescTextView.setVisibility(View.VISIBLE);
		}
	}

	public abstract void refreshCardData();

	public View getCardView() {
		return mRootView;
	}

	public void setFragmentUtils(FragmentUtils fragmentUtils) {
		mFragmentUtils = fragmentUtils;

	}

	// Event Bus
	public abstract void registerEventBus();

	public abstract void unRegisterEventBus();

	/**
	 * Uses a fixed card width from dimens and wrap-content height; the left margin value is reused
	 * for the right margin, so cards are spaced symmetrically.
	 */
	public LinearLayout.LayoutParams getLayoutParamsForCard() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				mContext.getResources().getDimensionPixelSize(
						R.dimen.dashboard_card_width),
				ViewGroup.LayoutParams.WRAP_CONTENT);

		params.setMargins(
				mContext.getResources().getDimensionPixelSize(
						R.dimen.dashboard_card_margin_left),
				mContext.getResources().getDimensionPixelSize(
						R.dimen.dashboard_card_margin_top),
				mContext.getResources().getDimensionPixelSize(
						R.dimen.dashboard_card_margin_left),
				mContext.getResources().getDimensionPixelSize(
						R.dimen.dashboard_card_margin_bottom));
		return params;
	}
}
