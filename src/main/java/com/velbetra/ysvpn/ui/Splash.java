/*
 * Shows a splash screen while a background ServerUpdater has EvoApp load the server list from the
 * web, and also starts a VPN status check. When the download finishes, or when Skip cancels it,
 * Login is started and this screen finishes.
 */
package com.velbetra.ysvpn.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.velbetra.ysvpn.EvoApp;
import com.velbetra.ysvpn.R;

/**
 * welcome screen, shown while the server list is refreshed
 */
public class Splash extends Activity {

    ServerUpdater mServerUpdater = new ServerUpdater();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        Button btn = (Button)findViewById(R.id.skip);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancelling first keeps onPostExecute from running, so a second Login is not
                // opened later.
                mServerUpdater.cancel(true);
                switchToLogin();
            }
        });
        
        
        // Runs off the main thread. Its Boolean result is never checked, so Login opens after
        // success or failure alike.
        mServerUpdater.execute();

        /* check vpn connection */
        EvoApp app = (EvoApp) getApplication();
        app.getVpnActor().checkStatusInBackground();
    }

    protected void onDestroy() {
        // Back or a rotation while the list downloads: the screen that is gone opens no Login.
        mServerUpdater.cancel(true);
        super.onDestroy();
    }

    private void switchToLogin() {
        Intent intent = new Intent();
        intent.setClass(this, Login.class);
        startActivity(intent);
        Log.v("Splash", "switchToLogin");
        
        finish();
    }
    
    
    private class ServerUpdater extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            EvoApp app = (EvoApp)getApplication(); 
            return app.loadServersFromWeb(EvoApp.getServerListURL());
        }
        
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            
            switchToLogin();
        }
    }
}
