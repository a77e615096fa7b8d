/*
 * Starts the app from its launcher intent and checks the first screen: the dashboard fragment,
 * seven drawer entries and the app name among the visible texts. Native graphics mode lets the
 * laid-out decor view be drawn into a real bitmap, written as PNG under target/screens relative to
 * the working directory.
 */
package com.branonex.notemate;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.branonex.notemate.activity.HomeActivity;
import com.branonex.notemate.fragments.DashboardFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The app's start: the launcher intent opens HomeActivity on the dashboard. Run alone
 * (-Dtest=AppStartTest) it also prints the texts on the screen and saves target/screens/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void launcherOpensDashboard() throws Exception {
        HomeActivity activity = AppHarness.start();

        assertTrue(AppHarness.shown(activity) instanceof DashboardFragment);
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // Seven entries match the drawer positions 0 to 6 that pickDrawer uses.
        assertEquals(7, drawer.getAdapter().getCount());

        View root = activity.getWindow().getDecorView();
        List<String> texts = AppHarness.texts(root);
        // Printed so a run can show what the screen holds; only the app name is asserted.
        System.out.println("Home screen texts: " + texts);
        assertTrue(texts.contains(activity.getString(R.string.app_name)));

        // The decor view is measured and laid out at a fixed 480x800 before drawing, so the saved
        // picture has the same size as the bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, "home.png"));
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
