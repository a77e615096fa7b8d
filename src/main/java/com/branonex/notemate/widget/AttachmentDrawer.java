/*
 * Shows a slide-in panel with a header and a grid of photo attachments, moving it by animating its
 * own scrollY between a hidden offset and zero. Dragging the header moves the panel with the
 * finger, and on release the direction of the last move decides whether it snaps shown or hidden.
 * The add button runs an image picker on the host activity, then a title dialog appends the new
 * attachment to the shared list, refreshes the header count and notifies the listener. The host
 * must call setActivity for adding to work and forward onActivityResult so the picker gets its
 * result.
 */
package com.branonex.notemate.widget;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.branonex.lib.notes.models.Attachment;
import com.branonex.lib.notes.types.AttachmentType;
import com.branonex.lib.personalassistant.settings.ColorSettings;
import com.branonex.lib.personalassistant.settings.ThemeManager;
import com.branonex.lib.personalassistant.utils.ImagePickManager;
import com.branonex.notemate.R;
import com.branonex.notemate.adapters.AttachmentGridAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class AttachmentDrawer extends FrameLayout {

    private Activity mActivity;

    private ColorSettings mColorSettings;

    /**
     * mAnimTop is the negative scrollY of the hidden state; mIsOpen is set by show and hide as
     * soon as their animation starts, not when it ends.
     */
    private int mAnimTop;
    private boolean mIsOpen;

    private LayoutInflater mLayoutInflater;
    private View mSlidingView;
    private View mHeader;
    private TextView mTitle;
    private View mAddAttachment;
    private GridView mGrid;

    private DrawerLayout mDrawerLayout;


    private AttachmentGridAdapter mAdapter;
    /**
     * The adapter holds this same list instance, so it is only mutated in place, never reassigned.
     */
    private List<Attachment> attachmentList = new ArrayList<>();
    private AttachmentChangedListener attachmentChangedListener;


    private ImageLoader imageLoader;
    private DisplayImageOptions imgLoaderOptions;

    private ImagePickManager imagePickManager;

    public AttachmentDrawer(Context context) {
        super(context);
        init();
    }

    public AttachmentDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AttachmentDrawer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @SuppressLint("NewApi")
    public AttachmentDrawer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }


    /**
     * Called by every constructor. mTitle must be found before refreshTitle runs, and the adapter
     * is built on the list instance that later updates mutate.
     */
    private void init() {
        mColorSettings = ThemeManager.getInstance().getColorSettings();
        mLayoutInflater = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        // Inflating with attachToRoot true returns the root, so mSlidingView is this drawer itself
        // and its scrollY moves the whole panel.
        mSlidingView = mLayoutInflater.inflate(R.layout.component_attachment_drawer, this, true);
        mHeader = findViewById(R.id.attachment_header);
        mTitle = (TextView) findViewById(R.id.attachment_title);
        mGrid = (GridView) findViewById(R.id.attachment_grid);
        mAddAttachment = findViewById(R.id.add_attachment_container);
        mHeader.setOnTouchListener(onTouchListener);
        mHeader.setBackgroundColor(mColorSettings.getTertiaryBgColor());
        mAddAttachment.setOnClickListener(addAttachmentListener);
        mAdapter = new AttachmentGridAdapter(getContext(), attachmentList);
        mGrid.setAdapter(mAdapter);
        mGrid.setOnItemClickListener(mAdapter);
        Resources res = getContext().getResources();
        // Hidden position: scrolled up by the full header plus grid height
        mAnimTop = -((int) res.getDimension(R.dimen.attachment_header_height) + (int) res.getDimension(R.dimen.attachment_grid_height));
        // Starting at the hidden offset: for example a 48px header and a 200px grid give scrollY
        // -248, which draws the content 248px lower.
        mSlidingView.setScrollY(mAnimTop);
        mSlidingView.setOnTouchListener(onSlidingViewTouchListener);
        initImageLoader();
        refreshTitle();
    }

    private OnClickListener addAttachmentListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without an activity from setActivity, the add button does nothing.
            if (mActivity != null) {
                // A new picker is made on each click and kept, so that onActivityResult can
                // forward the result to it; the picked image is cropped before the listener fires.
                imagePickManager = new ImagePickManager(mActivity).setCropAfterPick(true).setOnImagePickerListener(imagePickedListener);
                imagePickManager.pickImage();
            }
        }
    };

    private ImagePickManager.OnImagePickedListener imagePickedListener = new ImagePickManager.OnImagePickedListener() {
        @Override
        public void onImagePicked(final Uri uri) {
            // Either way a picked image is added: Ok with an empty field and a cancel both use the
            // title "Attachment". If the activity is finishing, the dialog isn't shown and nothing
            // is posted.
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            @SuppressLint("InflateParams") View promptView = mLayoutInflater.inflate(R.layout.dialog_attachment_title_prompt, null, false);
            final EditText titleEditText = (EditText) promptView.findViewById(R.id.prompt_title);
            ImageView promptImage = (ImageView) promptView.findViewById(R.id.prompt_image);
            // The preview goes through the image loader with the options built in initImageLoader,
            // which init has already run.
            imageLoader.displayImage(uri.toString(), promptImage, imgLoaderOptions);
            builder.setTitle("Enter Title");
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String title = titleEditText.getText().toString().equals("") ? "Attachment" : titleEditText.getText().toString();
                    postNewAttachment(uri, title);
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    postNewAttachment(uri, "Attachment");
                }
            });
            builder.setView(promptView);
            AlertDialog promptDialog = builder.create();
            if (!mActivity.isFinishing())
                promptDialog.show();
        }
    };

    private void initImageLoader() {
        // The library requires its singleton to be configured by the app before displayImage is
        // called.
        imageLoader = ImageLoader.getInstance();
        // Caches in memory and on disk, honours EXIF orientation, and clears the view before
        // loading so an earlier image doesn't show meanwhile.
        imgLoaderOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
                .considerExifParams(true).resetViewBeforeLoading(true).cacheOnDisk(true).build();
    }

    @SuppressLint("ClickableViewAccessibility")
    private OnTouchListener onSlidingViewTouchListener = new OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // While shown, a touch reaching the panel itself hides it and is consumed; while
            // hidden it returns false so the event passes on.
            if (mIsOpen) {
                hideSlidingView();
                return true;
            }
            return false;
        }
    };

    /**
     * dY is the raw Y of the last handled event and diffY the step since then; positive means the
     * finger moved up.
     */
    protected float dY;
    protected int diffY;

    private final int SLIDE_UP = 1;
    private final int SLIDE_DOWN = 2;

    private OnTouchListener onTouchListener = new OnTouchListener() {

        // Kept across gestures and starting as SLIDE_UP, so a tap without any move reuses the
        // previous gesture's direction; a first tap shows the panel.
        private int slideDirection = SLIDE_UP;

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent me) {
            switch (me.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    dY = me.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Example: dY 500 and finger at 480 give diffY 20, moving scrollY from -100 to
                    // -80. A step that would reach or pass 0 or mAnimTop is skipped whole rather
                    // than clamped.
                    diffY = (int) (dY - me.getRawY());
                    // Follow the finger while staying between the shown (0) and hidden (mAnimTop) positions
                    if (mSlidingView.getScrollY() + diffY < 0 && mSlidingView.getScrollY() + diffY > mAnimTop) {
                        mSlidingView.scrollBy(0, diffY);
                    }
                    // Only the latest move sets the direction, so a small final move decides where
                    // the panel snaps.
                    if (dY < me.getRawY()) {
                        slideDirection = SLIDE_DOWN;
                    } else {
                        slideDirection = SLIDE_UP;
                    }
                    // Resetting the reference keeps each diffY incremental instead of measured
                    // from the first touch.
                    dY = me.getRawY();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    touchEventUp(slideDirection);
                    break;
                default:
                    // Other actions are not consumed.
                    return false;
            }
            return true;
        }
    };

    /**
     * Finger moving down hides; moving up, or a stored SLIDE_UP, shows.
     */
    private void touchEventUp(int slideDirection) {
        if (slideDirection == SLIDE_DOWN) {
            hideSlidingView();
        } else {
            showSlidingView();
        }
    }

    /**
     * Returns false only when there is no sliding view. In that case the drawer lock is left
     * unchanged.
     */
    public boolean hideSlidingView() {
        if (mSlidingView != null) {
            // Animating from the current scrollY lets a partial drag continue smoothly into the
            // snap over 300 ms.
            ObjectAnimator.ofInt(mSlidingView, "scrollY", mSlidingView.getScrollY(), mAnimTop).setDuration(300).start();
            mIsOpen = false;
            if (mDrawerLayout != null)
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            return true;
        }
        return false;
    }

    /**
     * The drawer is locked closed even when there is no sliding view; when one exists, it animates
     * from its current scrollY to 0.
     */
    public void showSlidingView() {
        if (mDrawerLayout != null)
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        if (mSlidingView != null) {
            ObjectAnimator.ofInt(mSlidingView, "scrollY", mSlidingView.getScrollY(), 0).setDuration(300).start();
            mIsOpen = true;
        }
    }

    /**
     * Show, hide and header drags then scroll the given view, while the hide-on-touch listener
     * stays on the view set up in init.
     */
    public void setSlidingView(View slidingView) {
        this.mSlidingView = slidingView;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * Before the first add click there is no picker, so the result is ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (imagePickManager != null)
            imagePickManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds a PHOTO attachment whose path is the URI string. The listener receives the drawer's
     * live list, not a copy.
     */
    private void postNewAttachment(Uri uri, String title) {
        Attachment attachment = new Attachment();
        attachment.setAttachmentType(AttachmentType.PHOTO);
        attachment.setAttachmentPath(uri.toString());
        attachment.setAttachmentTitle(title);
        attachmentList.add(attachment);
        refreshTitle();
        mAdapter.notifyDataSetChanged();
        if (attachmentChangedListener != null) {
            attachmentChangedListener.onAttachmentChanged(attachmentList);
        }

    }

    /**
     * An index outside the list makes ArrayList.remove throw IndexOutOfBoundsException before
     * anything is refreshed.
     */
    public void deleteAttachment(int attachIndex) {
        attachmentList.remove(attachIndex);
        mAdapter.notifyDataSetChanged();
        refreshTitle();
        if (attachmentChangedListener != null) {
            attachmentChangedListener.onAttachmentChanged(attachmentList);
        }
    }

    /**
     * Replaces the contents in place so the adapter keeps its list instance; unlike add and
     * delete, this doesn't call the change listener.
     */
    public void setAttachmentList(List<Attachment> attachmentList) {
        // Copied first, since the list given may be this shared list itself.
        List<Attachment> newList = new ArrayList<>(attachmentList);
        this.attachmentList.clear();
        this.attachmentList.addAll(newList);
        refreshTitle();
        mAdapter.notifyDataSetChanged();
    }

    private void refreshTitle() {
        // For example, three items give "Attachments (3)".
        mTitle.setText("Attachments (" + attachmentList.size() + ")");
    }

    public void setAttachmentChangedListener(AttachmentChangedListener listener) {
        this.attachmentChangedListener = listener;
    }

    /**
     * Called after each add or delete, with the drawer's own list.
     */
    public interface AttachmentChangedListener {
        void onAttachmentChanged(List<Attachment> attachmentList);
    }

    /**
     * Gives callers the grid view so they can work with it directly.
     */
    public GridView getGrid() {
        return mGrid;
    }
}
