/*
 * Shows a dashboard of a task card and a birthday card stacked in a linear layout, plus a floating
 * action menu whose three buttons open the note, birthday and task creation screens. The shared
 * cards list is rebuilt, placed in the layout, registered for events and refreshed when a view is
 * built, and refreshed again on every resume. Registration follows the attach cycle: cards are
 * unregistered on detach and re-registered on attach. A dim layer covers the screen while the menu
 * is open, and tapping it or pressing back closes the menu.
 */
package com.branonex.notemate.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.branonex.lib.personalassistant.utils.FragmentUtils;
import com.branonex.notemate.R;
import com.branonex.notemate.activity.BaseActivity;
import com.branonex.notemate.card.BirthdayCard;
import com.branonex.notemate.card.CardViewBase;
import com.branonex.notemate.card.TaskCard;

import java.util.ArrayList;
import java.util.List;

/**
 * user dashboard.
 */
public class DashboardFragment extends BaseFragment {

    // tag of the fragment
    public static final String FRAGMENT_TAG = "Dashboard_Fragment";

    // linear layout to hold card views
    private LinearLayout cardContainer;
    // floating action menu reference
    private FloatingActionsMenu mFloatingActionsMenu;
    // dim layer to dim others when fab is open
    private View mDimLayer;

    // implementation of On fab update implementation.
    private FloatingActionsMenu.OnFloatingActionsMenuUpdateListener
            onFloatingActionsMenuUpdateListener =
            new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
                // Dims the rest of the screen while the menu is open.
                @Override
                public void onMenuExpanded() {
                    mDimLayer.setVisibility(View.VISIBLE);
                }

                // Hides the dim layer so the screen takes touches again once the menu closes.
                @Override
                public void onMenuCollapsed() {
                    mDimLayer.setVisibility(View.GONE);
                }
            };

    // list to hols all the card views
    private List<CardViewBase> cards = new ArrayList<CardViewBase>();

    // instance builder
    public static DashboardFragment newInstance(String tag) {
        // The tag is stored in the arguments bundle under the shared utility key, so it survives
        // the fragment being recreated.
        DashboardFragment dashboardFragment = new DashboardFragment();
        Bundle args = new Bundle();
        args.putString(FragmentUtils.BUNDLE_FRAGMENT_TAG_KEY, tag);
        dashboardFragment.setArguments(args);
        return dashboardFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // On the first attach the list is still empty, so this does nothing. On a later attach it
        // re-registers the cards that the previous detach unregistered.
        registerCards();
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and cards are rebuilt only when there is no cached root or state is being
        // restored. Otherwise the cached root, its cards and its menu are returned as they are.
        if (mRootView == null || savedInstanceState != null) {
            // inflate the layout hierarchy
            mRootView = inflater.inflate(R.layout.fragment_dashboard, null);
            // The container, menu and dim layer are looked up from the newly inflated root, so
            // they always belong to the view that is returned.
            cardContainer = (LinearLayout) mRootView.findViewById(R.id.dashboard_container);

            mFloatingActionsMenu = (FloatingActionsMenu)mRootView.findViewById(R.id.fab);
            mDimLayer = mRootView.findViewById(R.id.dim_layer);
            mDimLayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the dimmed area closes the menu, and the collapse listener then
                    // hides the layer.
                    mFloatingActionsMenu.collapse();
                }
            });

            // populate cards data and add them to cards list
            populateCards();

            // commit cards to layout
            commitCards();

            // register cards for events
            registerCards();

            // refresh data for cards.
            refreshCards();

            // add fab
            initilizeFab();
        }

        // These three calls run even when the cached view is reused, so the title, the up button
        // and the activity's current-fragment reference are reset each time the dashboard comes
        // back.
        setTitle(getResources().getString(R.string.app_name));
        mBaseActivity.showHomeUpButton(false, BaseActivity.HomeUpType.NONE);
        mBaseActivity.setBaseFragment(this);
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // set fragement utils for all card views
        for (CardViewBase cardViewBase : cards){
            // This runs after the base class's own setup, so each card gets the value
            // mFragmentUtils holds at this point. An empty list skips the loop.
            cardViewBase.setFragmentUtils(mFragmentUtils);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the reference set in onCreateView, so the activity stops routing to this fragment
        // once its view is gone.
        mBaseActivity.setBaseFragment(null);
    }

    @Override
    public boolean onBackPressed() {
        // While the menu is open, back only closes it and returns true to consume the press.
        // Otherwise the base class decides.
        if (mFloatingActionsMenu.isExpanded()){
            mFloatingActionsMenu.collapse();
            return true;
        }
        return super.onBackPressed();
    }

    /*
        Init the floating action menu.
     */
    private void initilizeFab() {
        FloatingActionButton noteFab = new FloatingActionButton(getActivity());
        noteFab.setTitle("Note");
        noteFab.setIcon(R.drawable.ic_stat_notify_notes);

        noteFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button replaces the content frame with a new creation fragment, using the
                // same tag it passes to newInstance. It then collapses the menu so the menu is
                // closed when the user returns.
                mFragmentUtils.setFragment(CreateNoteFragment.newInstance("FragmentCreateNotes"), R.id.content_frame, false, "FragmentCreateNotes");
                mFloatingActionsMenu.collapse();
            }
        });

        final FloatingActionButton birthdayFab = new FloatingActionButton(getActivity());
        birthdayFab.setTitle("Birthday");
        birthdayFab.setIcon(R.drawable.ic_stat_notify_cake);
        birthdayFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFragmentUtils.setFragment(CreateBirthdayFragment.newInstance("FragmentCreateBirthDay"),
                        R.id.content_frame, false, "FragmentCreateBirthDay");
                mFloatingActionsMenu.collapse();
            }
        });

        FloatingActionButton taskFab = new FloatingActionButton(getActivity());
        taskFab.setTitle("Task");
        taskFab.setIcon(R.drawable.ic_stat_notify_task);
        taskFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFragmentUtils.setFragment(CreateTaskFragment.newInstance("FragmentCreateTask"),
                        R.id.content_frame, false, "FragmentCreateTask");
                mFloatingActionsMenu.collapse();
            }
        });

        // Each rebuild inflates a fresh menu, so these buttons are added once per menu. They
        // appear in the order added: note, birthday, task.
        mFloatingActionsMenu.setOnFloatingActionsMenuUpdateListener(onFloatingActionsMenuUpdateListener);
        mFloatingActionsMenu.addButton(noteFab);
        mFloatingActionsMenu.addButton(birthdayFab);
        mFloatingActionsMenu.addButton(taskFab);
    }

    /*
       Populate cards and add them to cards list.
     */
    private void populateCards() {
        // The new cards take the activity and fragment utilities that are current when the view is
        // built.
        TaskCard taskCard = new TaskCard(mBaseActivity, mFragmentUtils);
        BirthdayCard birthdayCard = new BirthdayCard(mBaseActivity, mFragmentUtils);
        // Clearing first means a rebuild replaces the two cards instead of adding more, and the
        // replaced ones stop listening. The add order is the order the cards appear in the
        // container.
        unRegisterCards();
        cards.clear();
        cards.add(taskCard);
        cards.add(birthdayCard);
    }

    /*
       Commit cards to layout.
     */
    private void commitCards() {
        for (CardViewBase cardViewBase : cards) {
            // Each card supplies its own view and layout parameters, and the views are appended in
            // list order.
            cardContainer.addView(cardViewBase.getCardView(), cardViewBase.getLayoutParamsForCard());
        }

        // register cards for listening to events
        registerCards();
    }

    /*
        implementation to register all the cards for events.
     */
    private void registerCards() {
        for (CardViewBase cardViewBase : cards) {
            cardViewBase.registerEventBus();
        }
    }

    /*
        implementation to un register all the cards for events
     */
    private void unRegisterCards() {
        for (CardViewBase cardViewBase : cards) {
            cardViewBase.unRegisterEventBus();
        }
    }

    /**
     * Runs both in the rebuild path and on every resume, so the cards show current data whenever
     * the dashboard becomes visible.
     */
    private void refreshCards() {
        for (CardViewBase cardViewBase : cards){
            cardViewBase.refreshCardData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshCards();
    }

    @Override
    public void onPause() {
        // Only the base class behaviour runs here. Cards stay registered while paused.
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The cards list is kept after detach, which lets the next onAttach register the same
        // cards again.
        unRegisterCards();
    }
}
