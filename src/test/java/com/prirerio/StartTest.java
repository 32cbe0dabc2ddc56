package com.prirerio;

import com.prirerio.ui.Dialer;
import com.prirerio.ui.Setting;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher: the two tabs, the roaming list and quit. */
public class StartTest extends AppTestBase {
    @Test
    public void startShowsDialerThenSettingsAndLoadsTheRoamingList() throws Exception {
        GcallMain main = startApp();
        assertTrue(main.getCurrentActivity() instanceof Dialer);
        assertEquals("+8225550100", GcallMain.mRoamingList.get("kr"));
        main.getTabHost().setCurrentTab(1);
        assertTrue(main.getCurrentActivity() instanceof Setting);
    }

    @Test
    public void quitInTheDialerMenuClosesTheApp() throws Exception {
        GcallMain main = startApp();
        shadowOf(main.getCurrentActivity()).clickMenuItem(Dialer.MENU_OPTION_CLOSE);
        waitFor(main::isFinishing);
        assertTrue(main.isFinishing());
    }
}
