package com.branonex.notemate.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.branonex.lib.notes.datamanager.NotesDataManager;
import com.branonex.lib.personalassistant.settings.ColorSettings;
import com.branonex.lib.personalassistant.settings.ThemeManager;
import com.branonex.lib.personalassistant.utils.FragmentUtils;
import com.branonex.notemate.activity.BaseActivity;

/**
 * Base of every screen fragment. onAttach hands it its activity, a FragmentUtils over the
 * activity's fragment manager, the data manager and the theme colours, so onCreate can use them.
 * mRootView is built by the subclass in onCreateView and kept for reuse.
 */
public class BaseFragment extends Fragment {

    protected View mRootView;
    protected BaseActivity mBaseActivity;
    protected FragmentUtils mFragmentUtils;
    protected NotesDataManager mNotesDataManager;
    protected ColorSettings mColorSettings;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mBaseActivity = (BaseActivity) activity;
        mFragmentUtils = new FragmentUtils(mBaseActivity.getSupportFragmentManager());
        mNotesDataManager = NotesDataManager.getInstance();
        mColorSettings = ThemeManager.getInstance().getColorSettings();
    }

    /**
     * Shows the title on the toolbar and keeps it in the activity, which puts it back when the
     * drawer closes.
     */
    protected void setTitle(String title) {
        mBaseActivity.title = title;
        mBaseActivity.setTitle(title);
    }

    /**
     * Asked by the activity on back, for the fragment set with setBaseFragment. True consumes the
     * press.
     */
    public boolean onBackPressed() {
        return false;
    }

    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) mBaseActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mRootView.getWindowToken(), 0);
    }

    /**
     * Shows the message in a dialog with an OK button, unless the activity is finishing.
     */
    protected void buildAlert(String message) {
        if (!mBaseActivity.isFinishing()) {
            new AlertDialog.Builder(mBaseActivity)
                    .setMessage(message)
                    .setPositiveButton("OK", null)
                    .show();
        }
    }

    /**
     * Makes the view visible and grows its height from 0 to its full height.
     */
    protected void expand(final View view) {
        // The content is measured at its parent's width first, so its full height is known before
        // the height is forced to 0.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, heightSpec);
        final int targetHeight = view.getMeasuredHeight();

        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The last frame switches to WRAP_CONTENT so later content changes are not
                // clipped to the measured height.
                view.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        // 2 ms per dp of height
        int duration = (int) (targetHeight / view.getContext().getResources().getDisplayMetrics().density) * 2;
        a.setDuration(duration);
        view.startAnimation(a);
    }

    /**
     * Shrinks the view from its current height to 0, then hides it.
     */
    protected void collapse(final View view) {
        final int initialHeight = view.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame the view is hidden instead of set to height 0. expand() sets
                // the height again before showing it.
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                } else {
                    view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        int duration = (int) (initialHeight / view.getContext().getResources().getDisplayMetrics().density) * 2;
        a.setDuration(duration);
        view.startAnimation(a);
    }

    protected void enableEditText(EditText editText) {
        editText.setEnabled(true);
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
    }

    protected void disableEditText(EditText editText) {
        editText.setEnabled(false);
        editText.setFocusable(false);
    }
}
