/*
 * Shows the connected screen, with a disconnect button, a menu and a page of quick links, using
 * the shared VpnActor from EvoApp. VPN state changes arrive as broadcasts through the inner
 * VpnStateReceiver, which passes them to the onVpn* handlers. An idle, cancelled or error state
 * sends the user back to Login and finishes this screen. The receiver is registered in onCreate
 * and unregistered in finish or onDestroy, whichever runs first. Back and Hide open the home
 * screen rather than closing this one.
 */
package com.velbetra.ysvpn.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.vpn.VpnState;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.velbetra.ysvpn.EvoApp;
import com.velbetra.ysvpn.Profile;
import com.velbetra.ysvpn.R;
import com.velbetra.ysvpn.VpnActor;
import com.velbetra.ysvpn.VpnError;

public class Conned extends Activity
{
    private static String TAG = "conned";

    private Profile mProfile;

    private VpnActor mVpnActor;

    /**
     * True while mStateReceiver is registered with mVpnActor, so finish and onDestroy can both
     * call unregStateReceiver without unregistering twice.
     */
    private boolean mIsReceiverInited = false;

    private Button mDisconnBtn;

    private VpnStateReceiver mStateReceiver = new VpnStateReceiver();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.conned);

        EvoApp app = (EvoApp) getApplication();
        mProfile = app.getProfile();
        mVpnActor = app.getVpnActor();

        // Registered before any status request below is issued.
        regStateReceiver();

        mDisconnBtn = (Button) findViewById(R.id.disconnect);
        mDisconnBtn.setText(R.string.btn_disconnect);
        mDisconnBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                disconnect();
            }
        });

        /* quick link */
        WebView webLinks = (WebView) findViewById(R.id.links);

        WebSettings webSettings = webLinks.getSettings();
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setSupportZoom(false);
        webSettings.setJavaScriptEnabled(true);
        webLinks.setBackgroundColor(0);// #000000 0xff000000 will be
                                       // black, 0 transparent
        String filename = "file:///android_asset/QuickLinks/QuickLinks.html";
        webLinks.loadUrl(filename);

        // A saved state means the system recreated this screen, and the connection may have
        // dropped meanwhile, so the state is requested in the background; an IDLE or CANCELLED
        // reply reaches onVpnIdle and opens Login. On a fresh start the cached state is checked
        // directly, and any state but CONNECTED, for example CONNECTING, opens Login at once.
        if (savedInstanceState != null) {

            // conn page created by itself

            Log("checking vpn state...");

            mVpnActor.checkStatusInBackground();
        }
        else if (!mVpnActor.getState().equals(VpnState.CONNECTED)) {

            switchToLogin();
        }
    }

    protected void onDestroy()
    {
        super.onDestroy();

        unregStateReceiver();

        Log("OnDestroy");
    }

    @Override
    public void finish()
    {
        unregStateReceiver();

        super.finish();
    }

    private void Log(String msg)
    {
        Log.d(TAG, msg);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back opens the home screen and consumes the key, so this activity is not finished and
        // stays in the back stack.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            switchToHome();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.conned_menu, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
        case R.id.menu_disconn:
            disconnect();
            break;

        case R.id.menu_hide:
            switchToHome();
            break;

        case R.id.menu_feedback:
            Webview.startWebview(this, EvoApp.getFeedbackURL());
            break;
        }

        // Returns false for every item, handled or not.
        return false;
    }

    /**
     * Starts Login and finishes this screen; finish also unregisters the state receiver.
     */
    private void switchToLogin()
    {
        Intent intent = new Intent();
        intent.setClass(this, Login.class);
        startActivity(intent);
        Log("switchToLogin");

        finish();
    }

    private void switchToHome()
    {
        // Only starts the home screen, and this activity is not finished, so its receiver stays
        // registered.
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        home.addCategory(Intent.CATEGORY_HOME);
        startActivity(home);
    }

    private void regStateReceiver()
    {
        if (!mIsReceiverInited) {
            mVpnActor.registerStateReceiver(mStateReceiver);
        }

        mIsReceiverInited = true;
    }

    private void unregStateReceiver()
    {
        if (mIsReceiverInited) {
            mVpnActor.unregisterStateReceiver(mStateReceiver);
        }

        mIsReceiverInited = false;
    }

    private void connect(String username, String password)
    {
        mVpnActor.connect(username, password);
    }

    public void disconnect()
    {
        mVpnActor.disconnect();
    }

    public void checkStatus()
    {
        mVpnActor.checkStatusInBackground();
    }

    private void onVpnIdle()
    {
        // onDisconnected.

        Log("OnIdle");

        // Idle means the tunnel is down, so control returns to Login.
        switchToLogin();
    }

    private void onVpnConnect()
    {
        Log("OnConnect");
    }

    private void onVpnConnected()
    {
        Log("OnConnected");
    }

    private void onVpnDisconnect()
    {
        // Nothing here re-enables the button; an IDLE state leaves the screen through onVpnIdle.
        mDisconnBtn.setText(R.string.state_disconnecting);
        mDisconnBtn.setEnabled(false);

        Log("OnDisconnect");
    }

    private void onVpnError(VpnError e)
    {
        // Every error is handled like idle, so the user lands on Login.
        onVpnIdle();

        Log("OnError");
    }

    /* Inner Class */
    private class VpnStateReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            VpnState s = (VpnState) intent
                    .getSerializableExtra(VpnActor.BROADCAST_VPN_STATE);
            VpnError e = (VpnError) intent
                    .getSerializableExtra(VpnActor.BROADCAST_ERROR_CODE);

            // A missing state is read as IDLE and a missing error as NO_ERROR, so a broadcast with
            // neither extra sends the user to Login.
            if (s == null) {
                s = VpnState.IDLE;
                Log.e(TAG, "ysvpn: null vpn state received");
            }
            if (e == null)
                e = VpnError.NO_ERROR;

            // Any error code other than NO_ERROR overrides the state, which is then ignored.
            // States not listed in the switch cause no action.
            if (e.equals(VpnError.NO_ERROR)) {
                switch (s) {
                case IDLE:
                case CANCELLED:
                    onVpnIdle();
                    break;

                case CONNECTING:
                    onVpnConnect();
                    break;
                case CONNECTED:
                    onVpnConnected();
                    break;
                case DISCONNECTING:
                    onVpnDisconnect();
                    break;
                }
            }
            else {
                onVpnError(e);
            }
        }
    };
}
