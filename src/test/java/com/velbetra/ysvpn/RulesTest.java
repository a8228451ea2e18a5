/*
 * Checks, one at a time, the rules the jobs rest on: Login's refusals for missing input, when the
 * password is stored, how the chosen server sets the tunnel type and comes back on restart, which
 * replies leave the server list alone, how Conned reacts to an error broadcast, and the two
 * platform error-code tables. A refused connect must show a toast, keep the button enabled and
 * broadcast no state.
 */
package com.velbetra.ysvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.vpn.VpnState;
import android.net.vpn.VpnType;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.velbetra.ysvpn.ui.Conned;
import com.velbetra.ysvpn.ui.Login;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The rules and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends Host {
    private static void type(Login login, String name, String password, boolean save) {
        ((EditText) login.findViewById(R.id.username_value)).setText(name);
        ((EditText) login.findViewById(R.id.password_value)).setText(password);
        ((CheckBox) login.findViewById(R.id.save_password)).setChecked(save);
    }

    private void assertRefused(Login login, String tip) {
        Button connect = login.findViewById(R.id.connect);
        connect.performClick();
        idle();
        assertEquals(tip, ShadowToast.getTextOfLatestToast());
        assertTrue(connect.isEnabled());
        // An empty state history shows that no state was passed on to the screens, so the refusal
        // came before any tunnel work.
        assertTrue(states().isEmpty());
    }

    @Test
    public void loginRefusesAMissingServerNameOrPassword() {
        Login login = open(Login.class);
        type(login, "", "pw", true);
        assertRefused(login, "Please enter your user name");
        type(login, "erin", "", true);
        assertRefused(login, "Please enter your password");

        // With only this server, which has id 0, an empty address and enable false, Login must
        // refuse for want of a server even though the name and password are filled in.
        app().loadServersFromString("[{\"name\":\"None\",\"servers\":[{\"id\":0,\"name\":\"Pick one\","
                + "\"ip_address\":\"\",\"describe\":\"\",\"enable\":false,\"type\":[]}]}]");
        Login noServer = open(Login.class);
        type(noServer, "erin", "pw", true);
        assertRefused(noServer, "Please select a server");
    }

    @Test
    public void passwordIsStoredOnlyWhenTheBoxIsTicked() {
        Login login = open(Login.class);
        type(login, "frank", "kept-in-memory", false);
        ((Button) login.findViewById(R.id.connect)).performClick();
        // A Profile built anew here, rather than the app's own instance, shows what the click left
        // behind for the next start.
        Profile stored = new Profile(app());
        assertEquals("frank", stored.getUserName());
        // With the box unticked, the stored password is empty and the flag is false, although the
        // typed password was used to connect.
        assertEquals("", stored.getPassword());
        assertFalse(stored.IsSavepassword());

        // The first click started a connection, so it is taken down before the second attempt.
        app().getVpnActor().disconnect();
        idle();
        type(login, "frank", "saved", true);
        ((Button) login.findViewById(R.id.connect)).performClick();
        assertEquals("saved", new Profile(app()).getPassword());
    }

    @Test
    public void tunnelTypeFollowsTheServerAndTheConnectedOneComesBack() {
        VpnActor actor = app().getVpnActor();
        List<VpnServer> servers = app().getServers();
        // Index 0 offers both types and gets PPTP, so PPTP wins when both are offered. Index 3
        // offers L2TP/IPSec PSK and still gets plain L2TP.
        actor.setServer(servers.get(0)); // PPTP and L2TP
        assertEquals(VpnType.PPTP, actor.getProfile().getType());
        actor.setServer(servers.get(1)); // L2TP
        assertEquals(VpnType.L2TP, actor.getProfile().getType());
        assertEquals("sg.vpn.example", actor.getProfile().getServerName());
        actor.setServer(servers.get(3)); // L2TP/IPSec PSK
        assertEquals(VpnType.L2TP, actor.getProfile().getType());
        actor.setServer(servers.get(2)); // PPTP
        assertEquals(VpnType.PPTP, actor.getProfile().getType());

        // 2 is Singapore's id. After onCreate the actor's profile is rebuilt from it, with L2TP as
        // the type and the Singapore host as the server.
        app().getProfile().setConnedServer(2);
        app().onTerminate();
        app().onCreate(); // the next start
        assertEquals(VpnType.L2TP, app().getVpnActor().getProfile().getType());
        assertEquals("sg.vpn.example", app().getVpnActor().getProfile().getServerName());
    }

    @Test
    public void aReplyThatIsNotAServerListKeepsTheList() {
        List<VpnServer> servers = app().getServers();
        assertTrue(servers.get(0).isSupportType(ServerType.PPTP));
        assertFalse(servers.get(1).isSupportType(ServerType.PPTP));
        assertEquals("Asia", servers.get(1).getGroup());
        // An HTML page and an empty array are both rejected with false.
        assertFalse(app().loadServersFromString("<html>404</html>"));
        assertFalse(app().loadServersFromString("[]"));
        // assertSame requires the very same list object to be kept, not an equal one.
        assertSame(servers, app().getServers());
    }

    @Test
    public void connedLeavesForLoginOnAnError() {
        app().getVpnActor().connect("gina", "pw");
        idle();
        idleForConnect();
        Conned conned = open(Conned.class);
        assertFalse(conned.isFinishing());
        // CONNECTED for the app's own profile leaves Conned open. IDLE with ERROR_CONNECTION_LOST
        // then finishes it and asks for Login.
        platform(VpnActor.VPN_NAME, VpnState.CONNECTED, 0);
        assertFalse(conned.isFinishing());
        platform(VpnActor.VPN_NAME, VpnState.IDLE, VpnActor.ERROR_CONNECTION_LOST);
        assertTrue(conned.isFinishing());
        assertOpens(Login.class);
    }

    @Test
    public void errorCodesMapThroughBothPlatformTables() {
        // The tables disagree: 51 is an auth error in the SDK 8 table but unknown in the SDK 4
        // one, and 1 is an auth error only in SDK 4.
        assertEquals(VpnError.AUTH_ERROR, VpnError.getErrorSDK8(51));
        assertEquals(VpnError.CONNECTION_LOST, VpnError.getErrorSDK8(103));
        assertEquals(VpnError.UNKNOWN_ERROR, VpnError.getErrorSDK8(1));
        assertEquals(VpnError.AUTH_ERROR, VpnError.getErrorSDK4(1));
        assertEquals(VpnError.CONNECTION_LOST, VpnError.getErrorSDK4(6));
        assertEquals(VpnError.UNKNOWN_ERROR, VpnError.getErrorSDK4(51));
        // The actor's own lookup must give what the SDK 8 table gives for 48 on the SDK these
        // tests run on.
        assertEquals(VpnError.getErrorSDK8(48), app().getVpnActor().getErrorType(48));
    }
}
