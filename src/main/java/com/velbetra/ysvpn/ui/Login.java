/*
 * Collects server, username and password, starts the VPN through the shared VpnActor and follows
 * its state broadcasts until the connection is up, then hands over to Conned. onCreate fills in a
 * guest account and a random server when the Profile has none. loadServers then fills the spinner
 * and loadFromProfile copies the Profile into the form. Connecting runs validate, which writes the
 * form back to the Profile, then passes the server to VpnActor and locks the form. The inner
 * VpnStateReceiver unlocks the form on IDLE, CANCELLED or an error, and switches to Conned on
 * CONNECTED.
 */
package com.velbetra.ysvpn.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.vpn.VpnState;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.velbetra.ysvpn.EvoApp;
import com.velbetra.ysvpn.Profile;
import com.velbetra.ysvpn.R;
import com.velbetra.ysvpn.VpnActor;
import com.velbetra.ysvpn.VpnError;
import com.velbetra.ysvpn.VpnServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/* UI To show these info:
 * 1. connect/disconnect button
 * 2. server
 * 3. username, password
 * 4. state of the vpn
 * 
 */
public class Login extends Activity implements AdapterView.OnItemSelectedListener
{
    private static final String TAG = "login";

    private Profile mProfile;

    private VpnActor mVpnActor;

    /**
     * True while mStateReceiver is registered, so the calls to unregStateReceiver from finish and
     * onDestroy unregister it only once.
     */
    private boolean mIsReceiverInited = false;

    /**
     * Server list from EvoApp. It must hold at least one entry, since the random pick in onCreate
     * and the fallback in loadFromProfile both index it.
     */
    private List<VpnServer> mServers;

    /**
     * Server chosen in the spinner. It is set by loadFromProfile and onItemSelected, and read by
     * validate and onVpnConnected.
     */
    private VpnServer mSelSrv;

    private Spinner mServerSpinner;

    private TextView mUserNameView;

    private TextView mPasswordView;

    private CheckBox mSavePwdView;

    private Button mConnBtn;

    private VpnStateReceiver mStateReceiver = new VpnStateReceiver();

    /**
     * Last username and password read from the Profile or the form; validate refreshes them before
     * connect passes them to VpnActor.
     */
    private String mUserName;

    private String mPassword;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.login);

        mServerSpinner = (Spinner) findViewById(R.id.serverlist);
        mConnBtn = (Button) findViewById(R.id.connect);

        mUserNameView = (TextView) findViewById(R.id.username_value);
        mPasswordView = (TextView) findViewById(R.id.password_value);
        mSavePwdView = (CheckBox) findViewById(R.id.save_password);

        EvoApp app = (EvoApp) getApplication();
        mServers = app.getServers();
        mProfile = app.getProfile();
        mVpnActor = app.getVpnActor();

        regStateReceiver();

        // hack
        if ("".equals(mProfile.getUserName())) {

            // init guest account
            String defUserName = "test";
            String defPassword = "YOUR_GUEST_PASSWORD";

            mProfile.setUserName(defUserName);
            mProfile.setPassword(defPassword);
            mProfile.setSavePassword(true);
        }

        // Server id 0 means no server chosen, so one is drawn at random. With 5 servers nextInt(5)
        // returns 0 to 4, and the id of that entry is stored in the Profile.
        if (mProfile.getServerId() == 0) {

            // randomly select a server
            Random r = new Random();
            int idx = r.nextInt(mServers.size());
            Log(String.format("rand select server:%d", idx));

            mProfile.setServerId(mServers.get(idx).getId());
        }

        // Order matters: the spinner needs its adapter before loadFromProfile can select the
        // stored server in it.
        loadServers();
        loadFromProfile();

        mConnBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // Only IDLE starts a connection. Any other state, such as CONNECTING or CONNECTED,
                // makes the same button disconnect.
                switch (mVpnActor.getState()) {
                case IDLE:
                    connect();
                    break;

                default:
                    showToast(getString(R.string.state_disconnecting));
                    disconnect();
                    break;

                }
            }
        });

        ImageButton optBtn = (ImageButton) findViewById(R.id.option);
        optBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                openOptionsMenu();
            }
        });

        Intent intent = getIntent();
        Log(intent.toString());
        // When started from the launcher, the real state is requested in the background, and a
        // CONNECTED reply reaches onVpnConnected, which opens Conned. Otherwise the cached state
        // is used, and a connected VPN skips this screen.
        if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
            mVpnActor.checkStatusInBackground();
            Log("start from luncher, checking vpn status...");
        }
        else {
            if (mVpnActor.getState().equals(VpnState.CONNECTED)) {
                switchToConned();
                return;
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        unregStateReceiver();

        Log("onDestroy");
    }

    @Override
    public void finish()
    {
        // Unregistered here as well because finish runs before onDestroy; the flag turns the later
        // call into a no-op.
        unregStateReceiver();

        super.finish();
    }

    private void Log(String msg)
    {
        Log.d(TAG, msg);
    }

    private void switchToConned()
    {
        Intent intent = new Intent();
        intent.setClass(this, Conned.class);
        startActivity(intent);
        Log("switchToConned");

        finish();
    }

    private void switchToSignup()
    {
        startWebview(EvoApp.getSignupURL());
        Log("switchToSignup");
    }

    private void switchToHelp()
    {
        startWebview(EvoApp.getHelpURL());
        Log("switchToHelp");
    }

    private void switchToAbout()
    {
        startWebview(EvoApp.getAboutURL());
        Log("switchToAbout");
    }

    private void switchToFeedback()
    {
        startWebview(EvoApp.getFeedbackURL());
        Log("switchToFeedback");
    }

    private void startWebview(String url)
    {
        Log.d("Ysvpn", url);

        Webview.startWebview(this, url);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.login_menu, menu);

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
        case R.id.menu_signup:
            switchToSignup();
            break;
        case R.id.menu_feedback:
            switchToFeedback();
            break;
        case R.id.menu_help:
            switchToHelp();
            break;
        case R.id.menu_about:
            switchToAbout();
            break;
        case R.id.menu_exit:
            // Finishing first unregisters the receiver, then System.exit ends the whole process.
            finish();
            System.exit(0);
            break;
        }

        return false;
    }

    private void clearProfile()
    {
        mProfile.setUserName("");
        mProfile.setPassword("");
        mProfile.setSavePassword(false);

        mProfile.setServerId(0);
        mSelSrv = null;

        loadFromProfile();
    }

    private void loadFromProfile()
    {
        mUserName = mProfile.getUserName();
        mPassword = mProfile.getPassword();

        mUserNameView.setText(mUserName);
        mPasswordView.setText(mPassword);

        mSavePwdView.setChecked(mProfile.IsSavepassword());

        // load server id
        boolean isLoadServer = false;
        // Selects the spinner entry whose id matches the stored one; if none matches, including id
        // 0, the first server is used. For example, stored id 7 with server ids [3, 7, 9] selects
        // position 1.
        long serverId = mProfile.getServerId();
        for (int i = 0; i < mServers.size(); ++i) {
            VpnServer s = mServers.get(i);

            if (s.getId() == serverId) {
                mServerSpinner.setSelection(i);

                mSelSrv = s;
                isLoadServer = true;

                break;
            }
        }

        if (!isLoadServer) {
            mServerSpinner.setSelection(0);
            mSelSrv = mServers.get(0);
        }
    }

    /**
     * Reads the form and checks server, username and password in that order, showing the tip for
     * the first failed check as a toast. Only when all three pass is the form written back to the
     * Profile.
     */
    private boolean validate()
    {

        mUserName = mUserNameView.getText().toString();
        mPassword = mPasswordView.getText().toString();

        // mSelSrv must be set, and loadFromProfile always sets it; an id of 0 counts as no server.
        if (mSelSrv.getId() == 0) {
            showToast(getString(R.string.tip_select_server));
            return false;
        } else if (mUserName.length() == 0) {
            showToast(getString(R.string.tip_input_username));
            return false;
        } else if (mPassword.length() == 0) {
            showToast(getString(R.string.tip_input_password));
            return false;
        }

        // ok, save the profile
        boolean savePwd = mSavePwdView.isChecked();

        mProfile.setUserName(mUserName);
        // With saving off, the entered password is still used for this connection but is not
        // stored, and the Profile keeps whatever password it already held.
        if (savePwd) {
            mProfile.setPassword(mPassword);

        }
        mProfile.setSavePassword(savePwd);

        mProfile.setServerId(mSelSrv.getId());

        return true;
    }

    private void showToast(String msg)
    {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    private void showToast(String msg, int duration)
    {
        Toast.makeText(this, msg, duration).show();
    }

    /**
     * Locks or unlocks every input and the connect button together.
     */
    private void enableView(boolean enabled)
    {
        mServerSpinner.setEnabled(enabled);
        mUserNameView.setEnabled(enabled);
        mPasswordView.setEnabled(enabled);
        mSavePwdView.setEnabled(enabled);
        mConnBtn.setEnabled(enabled);
    }

    private void connect()
    {
        // The soft keyboard is hidden first, whether or not validation passes.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mPasswordView.getWindowToken(),
                InputMethodManager.HIDE_IMPLICIT_ONLY);

        if (validate()) {

            // The server is set on VpnActor before connecting. The form then stays locked until
            // the receiver reports idle, cancelled or an error.
            mVpnActor.setServer(mSelSrv);
            connect(mUserName, mPassword);

            enableView(false);
        }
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

    /**
     * Restores the form to its ready state after idle, cancel or an error.
     */
    private void onVpnIdle()
    {
        // enable view
        enableView(true);
        mConnBtn.setText(getString(R.string.btn_connect));

        Log("onIdle");
    }

    private void onVpnConnect()
    {
        // disable view
        enableView(false);
        mConnBtn.setText(getString(R.string.state_connecting));

        Log("onConnect");
    }

    private void onVpnConnected()
    {

        // record which server has been connected
        mProfile.setConnedServer(mSelSrv.getId());

        enableView(false);
        mConnBtn.setText(getString(R.string.btn_disconnect));

        Log("onConnected");
        showToast(getString(R.string.msg_connected));

        // Leaves for Conned; finish in switchToConned also unregisters this receiver.
        switchToConned();
    }

    private void onVpnDisconnect()
    {
        // disable view
        enableView(false);

        Log("onDisconnect");
    }

    private void onVpnError(VpnError e)
    {
        // enable view
        onVpnIdle();

        // CONNECTION_FAILED gets the short toast and every other error gets the long one. The text
        // comes from the string resource of the error.
        int duration = Toast.LENGTH_LONG;
        if (e.equals(VpnError.CONNECTION_FAILED))
            duration = Toast.LENGTH_SHORT;

        showToast(getString(e.getDescriptionId()), duration);

        Log("onError");
    }

    private void loadServers()
    {
        loadServers(mServerSpinner, 0);
    }

    private void loadGroups(Spinner spinner)
    {
    }

    private void loadServers(Spinner spinner, int group)
    {
        List<String> list = new ArrayList<String>();

        for (VpnServer s : mServers)
            list.add(s.getName());

        // Spinner entries are the server names in the same order as mServers.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mServerSpinner.setAdapter(adapter);
        mServerSpinner.setOnItemSelectedListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // position indexes mServers directly because the adapter list was built from mServers in
        // that order.
        mSelSrv = mServers.get(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0)
    {
        // do nothing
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

            if (s == null) {
                s = VpnState.IDLE;
                Log.e(TAG, "ysvpn: null vpn state received");
            }
            if (e == null)
                e = VpnError.NO_ERROR;

            // An error other than NO_ERROR overrides the state. A missing state counts as IDLE and
            // a missing error as NO_ERROR. States outside the switch cause no action.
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
