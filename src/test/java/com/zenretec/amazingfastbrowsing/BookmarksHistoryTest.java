/*
 * Tests bookmarks and history through the browser's own controls, driven by BrowserPage and
 * Screen. Results are read from the latest toast, from the latest AlertDialog's title and list
 * items, and from the URL the tab's WebView last loaded. Each test opens a fresh browser on the
 * phone's default connection and loads a page, then calls finish so the WebView reports the load
 * as done before any menu row acts on it.
 */
package com.zenretec.amazingfastbrowsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookmarksHistoryTest {
    private static final String PAGE = "https://files.example/files/marked.html";

    /** B5: a page is bookmarked, shows on the home page, opens from Bookmarks and is removed. */
    @Test
    public void bookmarkAddOpenRemove() {
        BrowserActivity browser = BrowserPage.open();
        BrowserPage.go(browser, PAGE);
        BrowserPage.finish(browser);
        BrowserPage.menu(browser, "Bookmark this page");
        assertEquals("Bookmark saved", ShadowToast.getTextOfLatestToast());
        // An empty bar goes home, where the saved bookmark shows as a button whose text ends with
        // the page's host and carries the ↗ mark.
        BrowserPage.go(browser, "");
        assertTrue(Screen.views(browser.getWindow().getDecorView()).stream().anyMatch(view ->
                view instanceof android.widget.Button button && button.getText().toString().endsWith("files.example")
                        && button.getText().toString().contains("↗")));
        BrowserPage.menu(browser, "Bookmarks");
        // The first item in Bookmarks is the only bookmark. The dialog that follows offers actions
        // on it: item 0 opens it, as the loaded URL then shows, and item 1 removes it, as the
        // toast then shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Phone.step();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Phone.step();
        assertEquals(PAGE, BrowserPage.loaded(browser));
        BrowserPage.menu(browser, "Bookmarks");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Phone.step();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Phone.step();
        assertEquals("Bookmark removed", ShadowToast.getTextOfLatestToast());
        BrowserPage.menu(browser, "Bookmarks");
        // With no bookmarks left, the Bookmarks dialog shows the empty message as its title
        // instead of a list.
        assertEquals("No bookmarks yet", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /** B6: history is kept only with Save history on, and History opens an entry. */
    @Test
    public void historyOnlyWhenSaved() {
        BrowserActivity browser = BrowserPage.open();
        BrowserPage.go(browser, "https://files.example/files/unsaved.html");
        BrowserPage.finish(browser);
        BrowserPage.menu(browser, "History");
        // Save history starts off, so the page visited before it is switched on leaves nothing in
        // History.
        assertEquals("No history saved", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Screen.window picks the latest dialog still showing. Dismissing it sends the next Menu
        // tap to the activity's own Menu button.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        BrowserPage.menu(browser, "Settings");
        assertTrue(Screen.tap(browser, "Privacy"));
        // Tapping the row by its label turns Save history on; the settings dialog is then
        // dismissed for the same reason as above.
        assertTrue(Screen.tap(browser, "Save history"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        BrowserPage.go(browser, PAGE);
        BrowserPage.finish(browser);
        BrowserPage.go(browser, "");
        BrowserPage.menu(browser, "History");
        assertEquals("Recent pages", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Item 0 is the one page visited after saving was switched on.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Phone.step();
        assertEquals(PAGE, BrowserPage.loaded(browser));
    }
}
