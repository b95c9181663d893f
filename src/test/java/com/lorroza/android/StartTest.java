/*
 * Starts the launcher Dashboard under Robolectric, checks that it finishes at once and hands off
 * to AddAccountSelectTypeTabbed, then builds that screen from the captured intent and checks for
 * the login label and a shown username field. visibleTexts walks the view tree depth first to
 * gather the texts that the test prints and searches.
 */
package com.lorroza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: the launcher Dashboard run as a new user would, with fresh app data. The README's
 * start command runs this class; it prints the visible texts of the screen the app ends on.
 */
public class StartTest extends AppTest {

    @Test
    public void newUserLandsOnTheAddAccountScreen() {
        ActivityController<Dashboard> dashboard = Robolectric.buildActivity(Dashboard.class).setup();
        assertTrue(dashboard.get().isFinishing());
        // Robolectric records started intents rather than running them, so the test takes the next
        // screen from the shadow and launches it itself.
        Intent next = shadowOf(dashboard.get()).getNextStartedActivity();
        assertEquals(AddAccountSelectTypeTabbed.class.getName(), next.getComponent().getClassName());

        Activity screen = Robolectric.buildActivity(AddAccountSelectTypeTabbed.class, next).setup().get();
        StringBuilder texts = new StringBuilder();
        visibleTexts(screen.getWindow().getDecorView(), texts);
        System.out.println("Screen " + screen.getClass().getSimpleName() + ":" + texts);
        assertTrue(texts.toString(), texts.indexOf("Owner/SS6 Login") >= 0);
        assertTrue(screen.findViewById(R.id.username).isShown());
    }

    static void visibleTexts(View view, StringBuilder out) {
        // Returning here skips the whole subtree, so nothing under an invisible or gone parent is
        // listed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field gives its hint instead, which is how input boxes show up; a view with
            // neither adds nothing.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                out.append("\n  [").append(shown).append(']');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
