/*
 * Prints Home's content view as text after Robolectric's setup and asserts nothing. shows walks
 * the view tree depth first and joins each child's non-empty result with newlines.
 */
package com.privavo.android.app;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does (the manifest's application, then Home created, started and
 * resumed) and prints what Home shows. Run with: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        System.out.println(shows(home.findViewById(android.R.id.content)));
    }

    private static String shows(View view) {
        // Checked before ViewGroup because WebView is itself a ViewGroup; its children are not
        // walked, and only the last loaded URL is shown.
        if (view instanceof WebView) {
            return shadowOf((WebView) view).getLastLoadedUrl();
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < group.getChildCount(); i++) {
                String child = shows(group.getChildAt(i));
                if (!child.isEmpty()) {
                    // Empty results add no blank line and the first result gets no separator:
                    // children showing "a", "" and "b" give "a\nb".
                    text.append(text.length() == 0 ? "" : "\n").append(child);
                }
            }
            return text.toString();
        }
        return "";
    }
}
