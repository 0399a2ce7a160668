/*
 * Robolectric tests of app start check two things. First, the manifest resolves exactly one
 * launcher activity, BrowserActivity, and its home page shows four tiles, each with a left icon.
 * Second, tabs open at shutdown come back at the next start. That test runs one activity through
 * its lifecycle to destroy, then builds a fresh activity and inspects what it restored.
 */
package com.zenretec.amazingfastbrowsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.Button;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowserStartTest {
    @Test
    public void launcherIntentOpensTheHomePageWithItsTiles() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(launcher, 0);
        // A second launcher entry in the manifest would fail here.
        assertEquals(1, found.size());
        assertEquals(BrowserActivity.class.getName(), found.get(0).activityInfo.name);

        // Making the intent explicit starts the activity with the same intent the launcher would
        // send.
        launcher.setClassName(context, found.get(0).activityInfo.name);
        ActivityController<BrowserActivity> controller =
                Robolectric.buildActivity(BrowserActivity.class, launcher).setup();
        View root = controller.get().getWindow().getDecorView();
        for (String tile : new String[] {"Downloads", "Uploads", "Bookmarks", "Video player"}) {
            Button button = (Button) Screen.find(root, tile);
            assertNotNull(tile, button);
            // Index 0 of getCompoundDrawables is the left drawable. A positive intrinsic width
            // rules out an empty drawable.
            assertNotNull(tile + " icon", button.getCompoundDrawables()[0]);
            assertTrue(button.getCompoundDrawables()[0].getIntrinsicWidth() > 0);
        }
    }

    /** B1: the open tabs are saved and restored at the next start. */
    @Test
    public void savedTabsAreRestored() {
        Phone.connect();
        ActivityController<BrowserActivity> first = Robolectric.buildActivity(BrowserActivity.class).setup();
        // Saves an empty set, the same state that Use phone default leaves in ConnectionsTest.
        ConnectionSelection.save(first.get(), java.util.Set.of());
        BrowserPage.go(first.get(), "https://files.example/files/kept.html");
        Screen.tap(first.get(), "Tabs · 1");
        Screen.tap(first.get(), "+ Add tab");
        // Pauses, stops and destroys in order, so whatever the activity saves on the way down is
        // written before the second activity starts.
        first.pause().stop().destroy();
        BrowserActivity again = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        Phone.step();
        assertNotNull(Screen.find(again.getWindow().getDecorView(), "Tabs · 2"));
        assertTrue(Screen.tap(again, "Tabs · 2"));
        // The tab list entry for the restored page shows the host twice, and this text must match
        // exactly.
        assertNotNull(Screen.find(Screen.window(again), "files.example files.example"));
    }
}
