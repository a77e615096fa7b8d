package com.branonex.notemate;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.branonex.lib.personalassistant.handler.AsyncHandler;
import com.branonex.notemate.activity.HomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as a user does, from its start: the launcher intent, the drawer, the toolbar's Done
 * action, and waits for the app's background work (AsyncHandler) and the main looper to settle.
 */
public final class AppHarness {

    private static final Path STORAGE;

    static {
        try {
            STORAGE = Files.createTempDirectory("notemate-storage");
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private AppHarness() {
    }

    private static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteContents(file);
                file.delete();
            }
        }
    }

    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.branonex.notemate", HomeActivity.class.getName());
    }

    public static HomeActivity start() {
        return start(launcherIntent());
    }

    public static HomeActivity start(Intent intent) {
        // ImagePickManager and FileProvider keep the storage paths they first see for the whole
        // process, so every test gets the same, emptied, external storage folder.
        deleteContents(STORAGE.toFile());
        ShadowEnvironment.setExternalStorageDirectory(STORAGE);
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        settle();
        return controller.get();
    }

    /** Lets queued background work run, then the main looper, until both are idle. */
    public static void settle() {
        for (int i = 0; i < 3; i++) {
            final CountDownLatch latch = new CountDownLatch(1);
            AsyncHandler.post(new Runnable() {
                @Override
                public void run() {
                    latch.countDown();
                }
            });
            try {
                if (!latch.await(10, TimeUnit.SECONDS)) {
                    throw new AssertionError("background work did not finish");
                }
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    public static Fragment shown(HomeActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Picks a drawer entry by its position (0 dashboard ... 6 settings). */
    public static void pickDrawer(HomeActivity activity, int position) {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        settle();
    }

    /** Taps the toolbar's Done action. */
    public static void done(HomeActivity activity) {
        shadowOf(activity).clickMenuItem(Menu.FIRST);
        settle();
    }

    public static void click(View root, int id) {
        root.findViewById(id).performClick();
        settle();
    }

    /** The texts of the visible TextViews under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
