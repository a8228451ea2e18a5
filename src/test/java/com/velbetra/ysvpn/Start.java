/*
 * Walks the app's start as a chain of screens. It builds Splash from a launcher intent and prints
 * the text of every TextView and the entries of every Spinner in the window. It then pumps the
 * main looper until that screen asks for another activity, builds that one from the intent it
 * asked with, and repeats. It returns as soon as a Login screen has been printed.
 */
package com.velbetra.ysvpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.velbetra.ysvpn.ui.Login;
import com.velbetra.ysvpn.ui.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the phone's home screen would, with Robolectric as the host: EvoApp from the
 * manifest, Splash from a launcher intent, then each activity the app asks for, printing each
 * screen, until Login waits for the user. Not named like a test: run it with
 * mvn -q test -Dtest=Start -Dysvpn.homepage=HOST:PORT
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.velbetra.ysvpn", Splash.class.getName());
        while (true) {
            // The class named in the last intent becomes the activity to build; asSubclass throws
            // ClassCastException if that class is not an Activity.
            Activity screen = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                    intent).setup().get();
            System.out.println("== " + screen.getClass().getSimpleName());
            print(screen.getWindow().getDecorView());
            if (screen instanceof Login) {
                return;
            }
            // the main looper runs while the app works, until it asks for the next screen
            while ((intent = shadowOf(screen).getNextStartedActivity()) == null) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        }
    }

    private static void print(View view) {
        // Spinner is tested first because it is also a ViewGroup. Buttons and EditTexts are
        // TextViews, so their labels and contents are printed by the next branch.
        if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            for (int i = 0; i < spinner.getCount(); i++) {
                // The selected entry is marked with an asterisk and the others with a dash.
                System.out.println("   " + (i == spinner.getSelectedItemPosition() ? "* " : "- ")
                        + spinner.getItemAtPosition(i));
            }
        } else if (view instanceof TextView) {
            System.out.println("   " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
