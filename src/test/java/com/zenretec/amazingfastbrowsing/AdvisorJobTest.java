package com.zenretec.amazingfastbrowsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Switch;
import android.widget.TextView;

import com.zenretec.amazingfastbrowsing.net.NetworkAdviceBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdvisorJobTest {
    /** N6: the advisor's profile comes from the advisor server and its merge choice takes effect. */
    @Test
    public void serverProfileIsAcceptedAndApplied() throws Exception {
        Phone.connect();
        BrowserActivity browser = Phone.launch();
        NetworkAdvisor advisor = NetworkAdvisor.get(browser);
        // The first request went out before the connections were ready; the next comes a minute on.
        Phone.pass(java.time.Duration.ofSeconds(61));
        assertTrue(Phone.await(() -> advisor.status().equals("GPT-6.2 Sol advice active"), 30_000));
        NetworkAdviceBridge.Profile profile = advisor.currentProfile();
        assertTrue(profile.mergeConnections());
        assertFalse(profile.reliableBrowsing());
        assertTrue(ConnectionSelection.allowsMerging());
    }

    /** N6: Settings > AI advisor shows the status and turns the advisor off and on again. */
    @Test
    public void settingsTurnTheAdvisorOffAndOn() throws Exception {
        Phone.connect();
        BrowserActivity browser = Phone.launch();
        assertTrue(Screen.tap(browser, "Menu"));
        Phone.step();
        assertTrue(Screen.tap(browser, "Settings"));
        Phone.step();
        assertTrue(Screen.tap(browser, "Advanced"));
        assertTrue(Screen.tap(browser, "AI advisor"));
        Phone.step();
        Switch choice = (Switch) Screen.find(Screen.window(browser), NetworkAdvisorDialog.SWITCH_TAG);
        TextView status = (TextView) Screen.find(Screen.window(browser), NetworkAdvisorDialog.STATUS_TAG);
        assertTrue(choice.isChecked());
        choice.performClick();
        Phone.step();
        assertFalse(NetworkAdvisor.get(browser).enabled());
        assertEquals("Off", status.getText().toString());
        assertEquals(null, NetworkAdvisor.get(browser).currentProfile());
        choice.performClick();
        Phone.step();
        assertTrue(NetworkAdvisor.get(browser).enabled());
    }
}
