package com.prirerio;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start: GcallMain against the stand-in web service, printing what its screens show.
 */
public class StartApp extends AppTestBase {
    @Test
    public void start() throws Exception {
        GcallMain main = Robolectric.buildActivity(GcallMain.class).setup().get();
        TabHost tabs = main.getTabHost();
        waitFor(() -> GcallMain.mRoamingList != null);
        Thread.sleep(1000);
        waitFor(() -> false);
        print("Dial screen", main.getCurrentActivity());
        tabs.setCurrentTab(1);
        waitFor(() -> false);
        print("Settings screen", main.getCurrentActivity());
    }

    private static void print(String title, Activity activity) {
        System.out.println("== " + title + " (" + activity.getClass().getSimpleName() + ")");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
