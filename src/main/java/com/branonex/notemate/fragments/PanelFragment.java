/*
 * One fragment shows one of six list panels: today's events, tasks, birthdays, notes, overdue
 * tasks or archived tasks. The panel is picked by the PanelType in its arguments. On each resume,
 * requestData asks mNotesDataManager for that panel's data without waiting for it. The results
 * arrive later as event-bus posts to the @Subscribe handlers, and each handler ignores posts meant
 * for other panel types. A handler refills one of three lists that are created in onCreate and
 * never reassigned, then notifies the adapter that was built over that list. Deleting from the
 * context menu triggers a new fetch, and the refreshed rows come back through the same event path.
 */
package com.branonex.notemate.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baurine.permissionutil.PermissionUtil;
import com.branonex.lib.notes.callbackmodels.AllBirthday;
import com.branonex.lib.notes.callbackmodels.AllNotes;
import com.branonex.lib.notes.callbackmodels.AllTasks;
import com.branonex.lib.notes.callbackmodels.ArchivedTask;
import com.branonex.lib.notes.callbackmodels.OverDueTasks;
import com.branonex.lib.notes.callbackmodels.TodayEvents;
import com.branonex.lib.notes.models.Notes;
import com.branonex.lib.notes.models.TaskGroup;
import com.branonex.lib.notes.models.TodayGroup;
import com.branonex.lib.notes.types.NoteType;
import com.branonex.lib.notes.types.Sources;
import com.branonex.lib.notes.util.NotesUtil;
import com.branonex.lib.personalassistant.analytics.GAManager;
import com.branonex.lib.personalassistant.callback.EventBus;
import com.branonex.lib.personalassistant.permission.CheckPermissionUtil;
import com.getbase.floatingactionbutton.AddFloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.branonex.lib.personalassistant.utils.FragmentUtils;
import com.branonex.notemate.R;
import com.branonex.notemate.activity.BaseActivity;
import com.branonex.notemate.adapters.NotesAdapter;
import com.branonex.notemate.adapters.TaskAdapter;
import com.branonex.notemate.adapters.TodayAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class PanelFragment extends BaseFragment {

    /**
     * Public tags, one per panel type, that callers can pass to newInstance; newInstance stores
     * the tag under FragmentUtils.BUNDLE_FRAGMENT_TAG_KEY.
     */
    public static final String FRAGMENT_TAG_TODAY = "FragentToday";
    public static final String FRAGMENT_TAG_TASK = "FragentTask";
    public static final String FRAGMENT_TAG_BIRTHDAY = "FragentBirthday";
    public static final String FRAGMENT_TAG_NOTE = "FragentNote";
    public static final String FRAGMENT_TAG_OVER_DUE_TASK = "FragentOverDueTask";
    public static final String FRAGMENT_TAG_ARCHIVED_TASK = "FragentArchivedTask";
    /**
     * Argument key for the panel type's display string, so onCreate can rebuild mPanelType when
     * the system recreates the fragment.
     */
    private static final String BUNDLE_PANEL = "bundlePanel";
    private NotesAdapter notesAdapter;
    private TaskAdapter taskAdapter;
    private TodayAdapter todayAdapter;
    /**
     * Backing list for both the birthday and the note panel. The handlers clear it and add into
     * it, and never replace it, so the adapter given this list in onCreate goes on using it.
     */
    private List<Notes> notes;
    /**
     * Shared by the task, overdue and archived panels, which all use taskAdapter.
     */
    private List<TaskGroup> taskGroups;
    private List<TodayGroup> todayGroup;
    private Context mContext;
    /**
     * Set directly by newInstance, or read back from the arguments in onCreate after recreation.
     */
    private PanelType mPanelType;
    private LayoutInflater mInflater;
    private AddFloatingActionButton addFab;
    private FloatingActionsMenu mFloatingActionsMenu;
    private ProgressWheel progressBar;
    private TextView msgText;
    private View mDimLayer;

    /**
     * Sets the field for immediate use and also writes the type and tag into the arguments. Only
     * the arguments survive when Android recreates the fragment through its no-argument
     * constructor.
     */
    public static PanelFragment newInstance(String fragmentTag, PanelType type) {
        PanelFragment panelFragment = new PanelFragment();
        panelFragment.mPanelType = type;
        Bundle bundle = new Bundle();
        bundle.putString(FragmentUtils.BUNDLE_FRAGMENT_TAG_KEY,
                fragmentTag);
        bundle.putString(BUNDLE_PANEL, type.getType());
        panelFragment.setArguments(bundle);
        return panelFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        // Saved before onCreate runs, because onCreate passes mContext to the three adapters.
        this.mContext = activity;
        super.onAttach(activity);
        // Stays registered until onDetach, so posts keep reaching this instance while it is
        // attached, whether or not its view is shown.
        EventBus.register(this);
    }

    @Override
    public void onResume() {
        // Refetching on every resume makes a list that was left for a create screen show the new
        // item on return.
        requestData();
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the type from its display string; for example "Birthday" gives BIRTHDAY through
        // PanelType.getPanelType.
        if (savedInstanceState != null) {
            mPanelType = PanelType.getPanelType(getArguments().getString(BUNDLE_PANEL));
        }
        notes = new ArrayList<>();
        taskGroups = new ArrayList<>();
        todayGroup = new ArrayList<>();
        notesAdapter = new NotesAdapter(mContext, mFragmentUtils, notes);
        taskAdapter = new TaskAdapter(mContext, mFragmentUtils, taskGroups);
        todayAdapter = new TodayAdapter(mContext, mFragmentUtils, todayGroup);
        // Logs a panel view, labelled with the type's display string, such as "Task".
        GAManager.sendEvent("Panel","View",mPanelType.getType());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // After restoration, the adapters get the fragment's current mFragmentUtils in place of
        // whatever value they received during onCreate.
        if (savedInstanceState != null) {
            notesAdapter.setFragmentUtils(mFragmentUtils);
            taskAdapter.setFragmentUtils(mFragmentUtils);
            todayAdapter.setFragmentUtils(mFragmentUtils);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is built only while mRootView is null. A later call that finds it set skips
        // construction and only resets the title and the up button.
        if (mRootView == null) {
            mInflater = inflater;
            mRootView = mInflater.inflate(R.layout.fragment_panel, null);

            addFab = (AddFloatingActionButton) mRootView.findViewById(R.id.panel_add);
            progressBar = (ProgressWheel) mRootView.findViewById(R.id.progress);
            msgText = (TextView) mRootView.findViewById(R.id.msg_text);
            mFloatingActionsMenu = (FloatingActionsMenu) mRootView.findViewById(R.id.fab);
            LinearLayout panelContent = (LinearLayout) mRootView.findViewById(R.id.panel_content);
            mDimLayer = mRootView.findViewById(R.id.dim_layer);
            mDimLayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mFloatingActionsMenu.collapse();
                }
            });
            addFab.setOnClickListener(fabClickListener);

            View v = null;
            // Birthday and note panels share the notes list view, while task, overdue and archived
            // panels share the task list view.
            if (mPanelType == PanelType.BIRTHDAY || mPanelType == PanelType.NOTE) {
                v = getViewForNotes();
            } else if (mPanelType == PanelType.TASK || mPanelType == PanelType.OVERDUE ||
                    mPanelType == PanelType.ARCHIVED) {
                v = getViewForTask();
            } else if (mPanelType == PanelType.TODAY) {
                v = getViewForToday();
            }
            if (v != null) {
                panelContent.addView(v);
                // Overdue lists get no context menu, so their rows cannot be deleted from this
                // screen.
                if (mPanelType != PanelType.OVERDUE)
                    registerForContextMenu(v);
            }
            initAddFab();
            updateStyle();
            // The expandable menu gets buttons only on the birthday panel, which is also the only
            // panel where initAddFab makes the menu visible.
            if (mPanelType == PanelType.BIRTHDAY) {
                initilizeFab();
            }
        }
        // Runs on every call, including those that reuse the cached root view.
        setTitle(mPanelType.getType());
        mBaseActivity.showHomeUpButton(true, BaseActivity.HomeUpType.UP);
        return mRootView;
    }

    /**
     * Fills the birthday panel's expandable menu with two buttons. One opens the manual create
     * screen. The other requests the contacts permission and, if it is granted, asks the calendar
     * manager to sync birthdays. Both buttons collapse the menu.
     */
    private void initilizeFab() {
        FloatingActionButton addManuallyfab = new FloatingActionButton(getActivity());
        addManuallyfab.setTitle("Add Manually");
        addManuallyfab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseFragment fragment = CreateBirthdayFragment.newInstance("FragmentCreateBirthDay");
                mFragmentUtils.setFragment(fragment, R.id.content_frame, false, "FragmentCreateBirthDay");
                mFloatingActionsMenu.collapse();
            }
        });

        FloatingActionButton importfab = new FloatingActionButton(getActivity());
        importfab.setTitle("Import from Google Calendar");
        importfab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The import needs GET_ACCOUNTS to find the Google account; a refusal shows its
                // message and imports nothing.
                CheckPermissionUtil.checkContacts(mBaseActivity, new PermissionUtil.ReqPermissionCallback() {
                    @Override
                    public void onResult(boolean allow) {
                        if (allow) {
                            mBaseActivity.getGCalManager().syncBirthday();
                        }
                    }
                });
                // Collapses the menu as soon as the permission request is issued, without waiting
                // for onResult.
                mFloatingActionsMenu.collapse();
                GAManager.sendEvent("Notes", "Click", "Import from Google");
            }
        });


        // Expanding the menu shows the dim layer, and clicking that layer collapses the menu,
        // which hides the layer again through onMenuCollapsed.
        mFloatingActionsMenu.setOnFloatingActionsMenuUpdateListener(onFloatingActionsMenuUpdateListener);
        mFloatingActionsMenu.addButton(addManuallyfab);
        mFloatingActionsMenu.addButton(importfab);
    }

    private FloatingActionsMenu.OnFloatingActionsMenuUpdateListener onFloatingActionsMenuUpdateListener =
            new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
                @Override
                public void onMenuExpanded() {
                    mDimLayer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onMenuCollapsed() {
                    mDimLayer.setVisibility(View.GONE);
                }
            };

    /**
     * Tints the progress wheel and the empty-message text from the shared colour settings.
     */
    private void updateStyle() {
        progressBar.setBarColor(mColorSettings.getPrimaryBgColor());
        msgText.setTextColor(mColorSettings.getSecondaryFgDisabledColor());
    }

    /**
     * Chooses the floating controls per type. Birthday shows only the expandable menu, task and
     * note show only the single add button, and today, overdue and archived show neither. Every
     * enum value has a case.
     */
    private void initAddFab() {
        switch (mPanelType) {
            case BIRTHDAY:
                addFab.setVisibility(View.GONE);
                mFloatingActionsMenu.setVisibility(View.VISIBLE);
                break;
            case TASK:
            case NOTE:
                addFab.setVisibility(View.VISIBLE);
                mFloatingActionsMenu.setVisibility(View.GONE);
                break;
            case TODAY:
            case OVERDUE:
            case ARCHIVED:
                addFab.setVisibility(View.GONE);
                mFloatingActionsMenu.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Opens the create screen that matches the panel and uses the same string as the fragment tag
     * and the transaction tag. For types without a case, fragment stays null and the click does
     * nothing.
     */
    private View.OnClickListener fabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            BaseFragment fragment = null;
            String tag = null;
            switch (mPanelType) {
                case TASK:
                    tag = "FragmentCreateTask";
                    fragment = CreateTaskFragment.newInstance(tag);
                    break;
                case NOTE:
                    tag = "FragmentCreateNotes";
                    fragment = CreateNoteFragment.newInstance(tag);
                    break;
                case BIRTHDAY:
                    tag = "FragmentCreateBirthDay";
                    fragment = CreateBirthdayFragment.newInstance(tag);
                    mBaseActivity.getGCalManager().syncBirthday();
                    break;
            }
            if (fragment != null) {
                mFragmentUtils.setFragment(fragment, R.id.content_frame, false, tag);
            }
        }

    };

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The same panel menu is inflated for every list registered in onCreateView.
        getActivity().getMenuInflater().inflate(R.menu.context_menu_panel, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Holds the position and adapter id of the row that was long-pressed. The id is what gets
        // deleted, and the position is only read by deleteNotes.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.delete:
                // Deletion comes first. Then the row's expanded state is dropped from the adapter
                // and the panel's list is fetched again, and the new data returns through the
                // matching @Subscribe handler.
                deleteNotes(info);
                if (mPanelType == PanelType.TASK) {
                    taskAdapter.removeExpanded(info.id);
                    mNotesDataManager.getAllTaskAsync();
                } else if (mPanelType == PanelType.BIRTHDAY) {
                    notesAdapter.removeExpanded(info.id);
                    mNotesDataManager.getAllBirthDayAsync();
                } else if (mPanelType == PanelType.NOTE) {
                    notesAdapter.removeExpanded(info.id);
                    mNotesDataManager.getAllNotesAsync();
                } else if (mPanelType == PanelType.TODAY) {
                    todayAdapter.removeExpanded(info.id);
                    mNotesDataManager.getTodaysEventAsync();
                } else if (mPanelType == PanelType.ARCHIVED) {
                    taskAdapter.removeExpanded(info.id);
                    mNotesDataManager.getArchivedTaskAsync();
                }
                // Only delete is handled here, and any other item goes to the superclass.
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    private void deleteNotes(AdapterView.AdapterContextMenuInfo info) {
        // Birthdays whose source is Google Calendar are soft-deleted, and everything else is
        // deleted outright. The footer is added after the rows, so a row's position equals its
        // index in notes.
        if (mPanelType == PanelType.BIRTHDAY && notes.get(info.position).getSourceType() == Sources.G_CAL) {
            mNotesDataManager.softDeleteNotes(info.id);
            return;
        } else {
            mNotesDataManager.deleteNotes(info.id);
            return;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Ends the event-bus registration that began in onAttach.
        EventBus.unregister(this);
    }

    /**
     * Starts exactly one asynchronous fetch for the current type. Nothing is returned here, and
     * the result arrives as the event type that the matching handler subscribes to.
     */
    private void requestData() {
        if (mPanelType == PanelType.BIRTHDAY) {
            mNotesDataManager.getAllBirthDayAsync();
        } else if (mPanelType == PanelType.NOTE) {
            mNotesDataManager.getAllNotesAsync();
        } else if (mPanelType == PanelType.TASK) {
            mNotesDataManager.getAllTaskAsync();
        } else if (mPanelType == PanelType.TODAY) {
            mNotesDataManager.getTodaysEventAsync();
        } else if (mPanelType == PanelType.OVERDUE) {
            mNotesDataManager.getOverDueTaskAsync();
        } else if (mPanelType == PanelType.ARCHIVED) {
            mNotesDataManager.getArchivedTaskAsync();
        }
    }

    /**
     * Builds a list with a transparent selector and an unselectable spacer footer. The
     * PauseOnScrollListener arguments false and true pause image loading only while the list is
     * flung, not during slow scrolls.
     */
    private View getViewForNotes() {
        ListView v = new ListView(getActivity());
        v.setSelector(R.color.transparent);
        View dummyfooter = mInflater.inflate(R.layout.listview_dummy_footer, null);
        v.addFooterView(dummyfooter, null, false); // to add dummy footer space for floating action button
        v.setAdapter(notesAdapter);
        v.setOnItemClickListener(notesAdapter);
        v.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));
        return v;
    }

    /**
     * Same construction as getViewForNotes, backed by taskAdapter, which also handles item clicks.
     */
    private View getViewForTask() {
        ListView v = new ListView(getActivity());
        v.setSelector(R.color.transparent);
        View dummyfooter = mInflater.inflate(R.layout.listview_dummy_footer, null);
        v.addFooterView(dummyfooter, null, false); // to add dummy footer space for floating action button
        v.setAdapter(taskAdapter);
        v.setOnItemClickListener(taskAdapter);
        v.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));
        return v;
    }

    /**
     * Same construction again, backed by todayAdapter.
     */
    private View getViewForToday() {
        ListView v = new ListView(getActivity());
        v.setSelector(R.color.transparent);
        View dummyfooter = mInflater.inflate(R.layout.listview_dummy_footer, null);
        v.addFooterView(dummyfooter, null, false); // to add dummy footer space for floating action button
        v.setAdapter(todayAdapter);
        v.setOnItemClickListener(todayAdapter);
        v.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));
        return v;
    }

    /**
     * Every attached panel instance receives every AllBirthday post, so the type guard stops
     * non-birthday panels from overwriting their lists. The handler hides the progress wheel,
     * replaces the rows, shows "No Birthday Added" when there are zero rows and then redraws the
     * list.
     */
    @Subscribe
    public void birthdayUpdate(AllBirthday allBirthday) {
        if (mPanelType != PanelType.BIRTHDAY) return;
        progressBar.setVisibility(View.GONE);
        notes.clear();
        List<Notes> notesList = allBirthday.getBirthdays();
        notes.addAll(notesList);
        if (notes.size() == 0) {
            msgText.setVisibility(View.VISIBLE);
            msgText.setText("No Birthday Added");
        } else {
            msgText.setVisibility(View.GONE);
        }
        notesAdapter.notifyDataSetChanged();
    }

    /**
     * Note counterpart of birthdayUpdate, writing into the same notes list but guarded by the NOTE
     * type.
     */
    @Subscribe
    public void notesUpdate(AllNotes allNotes) {
        if (mPanelType != PanelType.NOTE) return;
        progressBar.setVisibility(View.GONE);
        notes.clear();
        List<Notes> notesList = allNotes.getNotes();
        notes.addAll(notesList);
        if (notes.size() == 0) {
            msgText.setVisibility(View.VISIBLE);
            msgText.setText("No Notes Added");
        } else {
            msgText.setVisibility(View.GONE);
        }
        notesAdapter.notifyDataSetChanged();
    }

    /**
     * Today's events are grouped by NotesUtil before storage, so the empty message depends on the
     * number of groups, not the number of events.
     */
    @Subscribe
    public void todayUpdate(TodayEvents todayEvents) {
        if (mPanelType != PanelType.TODAY) return;
        progressBar.setVisibility(View.GONE);
        List<Notes> notesList = todayEvents.getTodaysEvent();
        List<TodayGroup> groupList = NotesUtil.generateTodayGroupList(notesList);
        todayGroup.clear();
        todayGroup.addAll(groupList);
        if (todayGroup.size() == 0) {
            msgText.setVisibility(View.VISIBLE);
            msgText.setText("No Event Today");
        } else {
            msgText.setVisibility(View.GONE);
        }
        todayAdapter.notifyDataSetChanged();
    }

    /**
     * Task panels store the server-provided groups as they are and show "No Task to show" when
     * there are none.
     */
    @Subscribe
    public void taskUpdate(AllTasks allTasks) {
        if (mPanelType != PanelType.TASK) return;
        progressBar.setVisibility(View.GONE);
        List<TaskGroup> taskGroupList = allTasks.getTaskGroupList();
        taskGroups.clear();
        taskGroups.addAll(taskGroupList);
        if (taskGroups.size() == 0) {
            msgText.setVisibility(View.VISIBLE);
            msgText.setText("No Task to show");
        } else {
            msgText.setVisibility(View.GONE);
        }
        taskAdapter.notifyDataSetChanged();
    }

    /**
     * Same pattern as taskUpdate for overdue panels, filling the shared taskGroups list.
     */
    @Subscribe
    public void overDueTaskUpdate(OverDueTasks overDueTasks) {
        if (mPanelType != PanelType.OVERDUE) return;
        progressBar.setVisibility(View.GONE);
        List<TaskGroup> taskGroupList = overDueTasks.getTaskGroupList();
        taskGroups.clear();
        taskGroups.addAll(taskGroupList);
        if (taskGroups.size() == 0) {
            msgText.setVisibility(View.VISIBLE);
            msgText.setText("No OverDue task");
        } else {
            msgText.setVisibility(View.GONE);
        }
        taskAdapter.notifyDataSetChanged();
    }

    /**
     * Same pattern for the archive panel, showing "Nothing in Archive" when there are zero groups.
     */
    @Subscribe
    public void archiveUpdate(ArchivedTask archivedTask) {
        if (mPanelType != PanelType.ARCHIVED) return;
        progressBar.setVisibility(View.GONE);
        List<TaskGroup> taskGroupList = archivedTask.getTaskGroupList();
        taskGroups.clear();
        taskGroups.addAll(taskGroupList);
        if (taskGroups.size() == 0) {
            msgText.setVisibility(View.VISIBLE);
            msgText.setText("Nothing in Archive");
        } else {
            msgText.setVisibility(View.GONE);
        }
        taskAdapter.notifyDataSetChanged();
    }

    /**
     * Any NoteType post causes a refetch for this panel, whatever type it carries, so one change
     * reloads the data of every attached panel.
     */
    @Subscribe
    public void updateAvailable(NoteType type) {
        requestData();
    }

    /**
     * Links each panel to its display string, which serves as the title, the analytics label and
     * the stored argument. getPanelType reverses the mapping with a case-sensitive match:
     * "Overdue" gives OVERDUE, while "overdue" or null throws IllegalArgumentException.
     */
    public enum PanelType {
        TODAY("Today"),
        TASK("Task"),
        BIRTHDAY("Birthday"),
        NOTE("Note"),
        OVERDUE("Overdue"),
        ARCHIVED("Archived");

        String type;

        PanelType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

        public static PanelType getPanelType(String value) {
            for (PanelType type : values()) {
                if (type.getType().equals(value))
                    return type;
            }
            throw new IllegalArgumentException("No Type with '" + value + "'");
        }
    }
}
