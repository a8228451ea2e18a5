/*
 * Base class for the Robolectric tests. It reaches the app through EvoApp.getInstance(), builds
 * activities from intents and picks options-menu items by calling the screen's own menu methods.
 * It drives the paused main looper by hand: once, for two seconds of looper time, or again and
 * again until a condition holds. Started screens and state broadcasts are read back from the
 * application's shadow. After every test the VpnActor is told to disconnect, so the next test
 * begins with the tunnel down.
 */
package com.velbetra.ysvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.vpn.VpnManager;
import android.net.vpn.VpnState;
import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

/** What the tests share: the host's part (the main looper, started screens) and a clean tunnel. */
public abstract class Host {
    /**
     * Only broadcasts with this action are collected by states().
     */
    protected static final String STATE = "ysvpn.state";

    protected EvoApp app() {
        return EvoApp.getInstance();
    }

    /** Builds a screen as the system would, from the intent that asked for it. */
    protected <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so the screen is
        // fully up when it is returned.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    protected <T extends Activity> T open(Class<T> screen) {
        return open(screen, new Intent(app(), screen));
    }

    /** Picks an item of the screen's own options menu, as the user would. */
    protected static void pick(Activity screen, int item) {
        // The menu is filled by the screen's own onCreateOptionsMenu, so the item ids resolve as
        // they do in the app.
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onOptionsItemSelected(menu.findItem(item));
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the stand-in tunnel come up. */
    protected static void idleForConnect() {
        // Advances the looper clock by two seconds and runs every task posted for that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Runs the main looper until the condition holds, as the app's threads work. */
    protected static void until(BooleanSupplier condition) {
        // The deadline is ten seconds of wall-clock time, because background threads run in real
        // time. Between looper runs the loop sleeps 10 ms instead of advancing looper time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next screen the app asked for, waiting while its threads work. */
    protected Intent nextScreen() {
        // Peeks first so that nothing is consumed while waiting, then takes the intent off the
        // queue.
        until(() -> shadowOf(app()).peekNextStartedActivity() != null);
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Checks that the next screen the app asks for is the given one. */
    protected Intent assertOpens(Class<? extends Activity> screen) {
        Intent next = nextScreen();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The states VpnActor has passed on to the screens, oldest first. */
    protected List<Object> states() {
        // Reads the whole broadcast history on each call, so within a test the list only grows
        // until clearBroadcastIntents empties it.
        return shadowOf(app()).getBroadcastIntents().stream()
                .filter(i -> STATE.equals(i.getAction()))
                .map(i -> (Object) i.getSerializableExtra(VpnActor.BROADCAST_VPN_STATE))
                .toList();
    }

    /** A connectivity broadcast as the platform sends it. */
    protected void platform(String profile, VpnState state, int error) {
        // The extra keys follow the platform's connectivity broadcast. The idle afterwards
        // delivers it to the registered receivers before returning.
        app().sendBroadcast(new Intent(VpnManager.ACTION_VPN_CONNECTIVITY)
                .putExtra("profile_name", profile).putExtra("connection_state", state)
                .putExtra("err", error));
        idle();
    }

    /** Waits for the background status check to be answered. */
    protected void untilStatusChecked() {
        until(() -> !states().isEmpty());
    }

    @After
    public void bringTunnelDown() {
        // the stand-in's tunnel outlives the app, as a device's did
        app().getVpnActor().disconnect();
        // Runs what the disconnect posted before the next test starts.
        idle();
    }
}
