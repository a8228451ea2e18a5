/*
 * Drives the app's user jobs end to end through real activities: refreshing the server list at
 * start from a local HTTPS server, the login form, connecting and disconnecting, the status check
 * on launch, the web-page menus, the connected screen and exit. Each test builds screens with
 * Host.open, clicks views or picks menu items, then pumps the main looper so that VpnActor and the
 * broadcasts catch up before it asserts. A connect needs idle() followed by idleForConnect().
 * connectFromLogin wraps that path for the tests that need a tunnel that is already up.
 */
package com.velbetra.ysvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.vpn.VpnManager;
import android.net.vpn.VpnState;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.velbetra.ysvpn.ui.Conned;
import com.velbetra.ysvpn.ui.Login;
import com.velbetra.ysvpn.ui.Splash;
import com.velbetra.ysvpn.ui.Webview;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.Permission;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/** One test a job of ../shared/JOBS.md, through the app as it joins its parts. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest extends Host {
    /**
     * A reply of one group with one server, in the shape loadServersFromString accepts. The first
     * test checks that it replaces the four servers the app starts with and that it is stored
     * unchanged.
     */
    private static final String SERVED = "[{\"name\":\"Europe\",\"servers\":[{\"id\":9,"
            + "\"name\":\"Oslo\",\"ip_address\":\"oslo.vpn.example\",\"describe\":\"Norway\","
            + "\"enable\":true,\"type\":[\"L2TP\"]}]}]";

    private List<String> serverNames() {
        return app().getServers().stream().map(VpnServer::getName).toList();
    }

    /**
     * An explicit launcher intent, so the screen starts as it would from the home screen. The
     * status-check tests open Login this way, while RulesTest opens it with a plain intent and
     * sees no state broadcast.
     */
    private static Intent launcher(Class<?> screen) {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.velbetra.ysvpn", screen.getName());
    }

    /** Connects through Login's form and ends on Conned. */
    private Conned connectFromLogin() {
        Login login = open(Login.class);
        ((Button) login.findViewById(R.id.connect)).performClick();
        // The click's work is posted to the main looper, so idle runs it. The two seconds that
        // follow let the tunnel report that it is connected.
        idle();
        idleForConnect();
        Intent conned = assertOpens(Conned.class);
        // Cleared so that later nextScreen calls see only screens asked for after this point.
        shadowOf(app()).clearNextStartedActivities();
        return open(Conned.class, conned);
    }

    @Test
    public void startRefreshesTheServerListThenOpensLogin() throws Exception {
        assertEquals(List.of("Tokyo", "Singapore", "Los Angeles", "Toronto"), serverNames());

        // The property has the form host:port. The server must listen exactly where the app sends
        // its request.
        String[] homepage = System.getProperty("ysvpn.homepage").split(":");
        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(homepage[0], Integer.parseInt(homepage[1])), 0);
        // the stand-in's key, which the tests trust (pom.xml)
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore key = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            key.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(key, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source leave the defaults; only the server's key
        // matters here.
        tls.init(keys.getKeyManagers(), null, null);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // Holds the URI seen on the server's thread so that the test thread can read it after the
        // server stops.
        AtomicReference<String> asked = new AtomicReference<String>();
        server.createContext("/", exchange -> {
            asked.set(exchange.getRequestURI().toString());
            byte[] body = SERVED.getBytes(StandardCharsets.UTF_8);
            // Giving the exact byte count lets the client read one complete body with no chunking.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        try {
            Splash splash = open(Splash.class, launcher(Splash.class));
            // The label is checked right after setup, while the download is still running.
            assertEquals("Updating the server list…",
                    ((TextView) splash.findViewById(R.id.splash_text)).getText().toString());
            assertOpens(Login.class);
            untilStatusChecked();
        } finally {
            server.stop(0);
        }
        // The query string is part of the path the app must ask for.
        assertEquals("/api/serv/list?type=android", asked.get());
        assertEquals(List.of("Oslo"), serverNames());
        // The reply is also written to serverlist.txt byte for byte.
        try (FileInputStream stored = app().openFileInput("serverlist.txt")) {
            assertEquals(SERVED, new String(stored.readAllBytes(), StandardCharsets.UTF_8));
        }

        // Cleared so that the untilStatusChecked below waits for a new state and not the one
        // already recorded.
        shadowOf(app()).clearBroadcastIntents();
        List<Runnable> downloads = new ArrayList<Runnable>();
        // Tasks land in this list and run only when the test runs them, so the test decides when
        // each download finishes.
        ShadowPausedAsyncTask.overrideExecutor(downloads::add); // the list downloads till they run
        Splash skipped = open(Splash.class, launcher(Splash.class));
        Button skip = skipped.findViewById(R.id.skip);
        assertEquals("Skip", skip.getText().toString());
        // Skip goes to Login and finishes Splash without waiting, while the download stays queued.
        skip.performClick();
        assertEquals(Login.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(skipped.isFinishing());
        untilStatusChecked();

        Robolectric.buildActivity(Splash.class, launcher(Splash.class)).setup()
                .pause().stop().destroy(); // Back, or a rotation, while the list downloads
        // The queued downloads run only now, after the Splash that started the last one has been
        // destroyed. The null below shows that no screen is started in that case.
        downloads.forEach(Runnable::run);
        idle();
        assertNull(shadowOf(app()).getNextStartedActivity());

        app().onTerminate();
        // ReflectionHelpers reaches the private field, so onCreate behaves as it does on a first
        // start with no list in memory.
        ReflectionHelpers.setField(app(), "mServers", null); // a first start
        app().deleteFile("serverlist.txt");
        // A directory of the same name stands where the file should be, yet onCreate must still
        // fall back to the four starting servers.
        app().getFileStreamPath("serverlist.txt").mkdir(); // where the copy fails
        app().onCreate();
        assertEquals(List.of("Tokyo", "Singapore", "Los Angeles", "Toronto"), serverNames());
    }

    @Test
    public void loginFormShowsServersAndProfile() {
        Login first = open(Login.class);
        Spinner servers = first.findViewById(R.id.serverlist);
        // The starting list has four servers, and Los Angeles is third, at index 2.
        assertEquals(4, servers.getCount());
        assertEquals("Los Angeles", servers.getItemAtPosition(2));
        assertEquals("test", ((EditText) first.findViewById(R.id.username_value)).getText().toString());
        assertTrue(((CheckBox) first.findViewById(R.id.save_password)).isChecked());
        // The profile's server id is nonzero and matches the spinner's selection, so Login selects
        // the saved server when it opens.
        long chosen = app().getProfile().getServerId();
        assertNotEquals(0, chosen);
        assertEquals(chosen, app().getServers().get(servers.getSelectedItemPosition()).getId());

        Profile profile = app().getProfile();
        profile.setUserName("alice");
        profile.setSavePassword(false);
        profile.setPassword("secret");
        // Id 4 must select Toronto, at index 3, which shows that the spinner is positioned by
        // server id and not by position.
        profile.setServerId(4);
        // The new Login reads the profile as it was changed in memory, with no save in between.
        Login again = open(Login.class);
        assertEquals("alice", ((EditText) again.findViewById(R.id.username_value)).getText().toString());
        assertFalse(((CheckBox) again.findViewById(R.id.save_password)).isChecked());
        assertEquals("Toronto", ((Spinner) again.findViewById(R.id.serverlist)).getSelectedItem());

        // The option button opens a window of its own. Counting the window manager's views shows
        // that exactly one window was added.
        ShadowWindowManagerImpl windows = Shadow.extract(again.getSystemService(Context.WINDOW_SERVICE));
        int shown = windows.getViews().size();
        again.findViewById(R.id.option).performClick();
        assertEquals(shown + 1, windows.getViews().size());
        ViewGroup menu = (ViewGroup) ((ViewGroup) windows.getViews().get(shown)).getChildAt(0);
        // The sixth child of that window's first view must read Exit.
        assertEquals("Exit", ((TextView) menu.getChildAt(5)).getText().toString());
    }

    @Test
    public void connectShowsConnectingThenOpensConned() {
        Login login = open(Login.class);
        Spinner servers = login.findViewById(R.id.serverlist);
        // Index 1 is Singapore in the starting list. The idle lets the selection callback run
        // before the click.
        servers.setSelection(1);
        idle();
        ((EditText) login.findViewById(R.id.username_value)).setText("bob");
        ((EditText) login.findViewById(R.id.password_value)).setText("pw");
        Button connect = login.findViewById(R.id.connect);
        connect.performClick();
        idle();
        assertEquals("Connecting…", connect.getText().toString());
        assertFalse(servers.isEnabled());
        assertEquals("bob", app().getProfile().getUserName());

        idleForConnect();
        assertEquals("Connected", ShadowToast.getTextOfLatestToast());
        // 2 is Singapore's id, one more than its index of 1 in this list. RulesTest uses the same
        // id to bring Singapore back after a restart.
        assertEquals(2, app().getProfile().getConnedServer());
        assertEquals("sg.vpn.example", app().getVpnActor().getProfile().getServerName());
        assertOpens(Conned.class);
    }

    @Test
    public void disconnectFromConnedAndFromLogin() {
        Conned conned = connectFromLogin();
        assertFalse(conned.isFinishing());
        Button button = conned.findViewById(R.id.disconnect);
        button.performClick();
        idle();
        assertEquals("Disconnecting…", button.getText().toString());
        // The button is disabled while disconnecting, and Conned finishes and asks for Login after
        // one idle.
        assertFalse(button.isEnabled());
        assertTrue(conned.isFinishing());
        assertOpens(Login.class);

        Conned byMenu = connectFromLogin();
        pick(byMenu, R.id.menu_disconn);
        idle();
        assertTrue(byMenu.isFinishing());

        Login login = open(Login.class);
        Button connect = login.findViewById(R.id.connect);
        connect.performClick();
        idle();
        // The second click comes while the tunnel is still connecting, so Connect acts as
        // disconnect and the state returns to IDLE.
        connect.performClick(); // not idle: the button disconnects
        idle();
        assertEquals(VpnState.IDLE, app().getVpnActor().getState());
        assertEquals("Connect", connect.getText().toString());
        assertTrue(connect.isEnabled());

        connect.performClick();
        idle();
        // The disconnect menu item also works from Login while a connect is under way.
        pick(login, R.id.menu_disconn);
        idle();
        assertEquals(VpnState.IDLE, app().getVpnActor().getState());
    }

    @Test
    public void statusCheckLeadsToTheScreenOfTheState() {
        Login idle = open(Login.class, launcher(Login.class));
        untilStatusChecked();
        // Exactly one state, IDLE, was broadcast, and Login stays open because the tunnel is down.
        assertEquals(List.of(VpnState.IDLE), states());
        assertFalse(idle.isFinishing());

        connectFromLogin();
        app().onTerminate();
        // Right after the restart the actor reports IDLE. The status check that follows the
        // launcher start finds the tunnel up and asks for Conned.
        app().onCreate(); // the app starts anew with the tunnel up
        assertEquals(VpnState.IDLE, app().getVpnActor().getState());
        open(Login.class, launcher(Login.class));
        assertOpens(Conned.class);

        // Conned is built and torn down with its state saved, as the system does when it reclaims
        // a screen.
        ActivityController<Conned> gone = Robolectric.buildActivity(Conned.class).setup();
        Bundle saved = new Bundle();
        gone.saveInstanceState(saved).pause().stop().destroy();
        app().getVpnActor().disconnect(); // the tunnel goes down while Conned is gone
        idle();
        Conned recreated = Robolectric.buildActivity(Conned.class).setup(saved).get();
        // Recreated from the saved bundle after the tunnel went down, Conned must finish on its
        // own; until() pumps the looper for up to ten seconds while it does.
        until(recreated::isFinishing);
    }

    @Test
    public void menusOpenWebPages() {
        app().getProfile().setUserName("carol");
        app().getProfile().setPassword("pw");
        Login login = open(Login.class);
        // Each page's URL is the homepage's appweb path, then the page name, then a lang query
        // taken from EvoApp.getLanguage().
        String home = "https://" + EvoApp.getHomepageURL() + "/appweb/";
        String lang = "?lang=" + EvoApp.getLanguage();
        int[] items = { R.id.menu_signup, R.id.menu_feedback, R.id.menu_help };
        String[] pages = { "register.html", "feedback.html", "HelpFAQ.html" };
        for (int i = 0; i < items.length; i++) {
            pick(login, items[i]);
            // The intent Login asked for is used to build the Webview, so the URL extra it carries
            // is the one loaded.
            Webview page = open(Webview.class, nextScreen());
            WebView view = page.findViewById(R.id.webview);
            assertEquals(home + pages[i] + lang, shadowOf(view).getLastLoadedUrl());
        }

        pick(login, R.id.menu_about);
        Webview about = open(Webview.class, nextScreen());
        WebView view = about.findViewById(R.id.webview);
        assertEquals("file:///android_asset/about.html", shadowOf(view).getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        // The lookup by the name YsVPN succeeds only if EvoJsObject.getName() returns that name,
        // because Webview binds the object under getName().
        EvoJsObject js = (EvoJsObject) shadowOf(view).getJavascriptInterface("YsVPN");
        assertEquals("YsVPN 1.0", js.getVersionName());
        assertEquals("carol", js.getUserName());
        // The script sees the server host of the actor's current profile.
        assertEquals(app().getVpnActor().getProfile().getServerName(), js.getServerAddress());

        pick(about, R.id.menu_reload);
        // The shadow counts the calls to reload, so one pick gives a count of 1.
        assertEquals(1, shadowOf(view).getReloadInvocations());
        pick(about, R.id.menu_close);
        assertTrue(about.isFinishing());

        Conned conned = connectFromLogin();
        pick(conned, R.id.menu_feedback);
        Webview feedback = open(Webview.class, nextScreen());
        assertEquals(home + "feedback.html" + lang,
                shadowOf((WebView) feedback.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void connedShowsQuickLinksAndBackKeepsTheTunnel() {
        Conned conned = connectFromLogin();
        assertEquals("file:///android_asset/QuickLinks/QuickLinks.html",
                shadowOf((WebView) conned.findViewById(R.id.links)).getLastLoadedUrl());

        // Back goes straight to onKeyDown as a key event. The app answers with a home intent and
        // keeps Conned open.
        conned.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(nextScreen().hasCategory(Intent.CATEGORY_HOME));
        pick(conned, R.id.menu_hide);
        assertTrue(nextScreen().hasCategory(Intent.CATEGORY_HOME));
        idle();
        // After the idle, Conned is still alive and the tunnel still connected, so neither Back
        // nor hide disconnects.
        assertFalse(conned.isFinishing());
        assertEquals(VpnState.CONNECTED, app().getVpnActor().getState());
    }

    @Test
    public void exitUnregistersAndEndsTheProcess() {
        Login login = open(Login.class);
        SecurityManager before = System.getSecurityManager();
        List<Integer> exits = new ArrayList<Integer>();
        // This manager lets every permission through but records any System.exit status and
        // throws, so the JVM running the tests survives. The finally block puts the previous
        // manager back whether or not exit was called.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exits.add(status);
                throw new SecurityException("exit");
            }
        });
        try {
            pick(login, R.id.menu_exit);
        } catch (SecurityException e) {
            // the process would end here
        } finally {
            System.setSecurityManager(before);
        }
        // Exit must call System.exit exactly once, with status 0.
        assertEquals(List.of(0), exits);
        assertTrue(login.isFinishing());
        // No receiver for the state action is left after exit.
        assertTrue(shadowOf(app()).getReceiversForIntent(new Intent(STATE)).isEmpty());

        app().onTerminate();
        // After onTerminate no receiver for the platform's connectivity action is left either.
        assertTrue(shadowOf(app()).getReceiversForIntent(
                new Intent(VpnManager.ACTION_VPN_CONNECTIVITY)).isEmpty());
        app().onCreate(); // started again, for the host's own onTerminate
    }

    @Test
    public void platformStatesAndErrorsOfOwnProfileReachTheScreens() {
        Login login = open(Login.class);
        Button connect = login.findViewById(R.id.connect);
        // A broadcast for another profile name must neither change the actor's state nor reach the
        // screens.
        platform("Other", VpnState.CONNECTING, 0);
        assertEquals(VpnState.IDLE, app().getVpnActor().getState());
        assertTrue(states().isEmpty());

        platform(VpnActor.VPN_NAME, VpnState.CONNECTING, 0);
        assertEquals("Connecting…", connect.getText().toString());
        assertFalse(connect.isEnabled());
        // IDLE with ERROR_AUTH shows the wrong-credentials toast and sets the button back to
        // Connect, enabled.
        platform(VpnActor.VPN_NAME, VpnState.IDLE, VpnActor.ERROR_AUTH);
        assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
        assertEquals("Connect", connect.getText().toString());
        assertTrue(connect.isEnabled());
    }
}
