/*
 * Holds the single application object and the VPN server list that the rest of the app reads. At
 * startup it makes sure a private copy of the server list exists, seeding it from the bundled raw
 * resource if needed, and then parses that copy into mServers. Next it builds the Profile and the
 * VpnActor and restores the last connected server by its id. A later download through
 * loadServersFromWeb replaces mServers and the stored file only if the new list parses. The static
 * URL helpers put the homepage host in front of fixed paths and add the device language.
 */
package com.velbetra.ysvpn;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EvoApp extends Application {
	private static final String TAG = "Ysvpn";

	private static final String HOMEPAGE_IP = "homepage.example";
	private static final String HOMEPAGE_DOMAIN = "homepage.example";

	private static final String ABOUT_URL = "file:///android_asset/about.html";
	private static final String SIGNUP_URL = "/appweb/register.html";
	private static final String FEEDBACK_URL = "/appweb/feedback.html";
	private static final String HELPFAQ_URL = "/appweb/HelpFAQ.html";
	private static final String SERVERLIST_URL = "/api/serv/list?type=android";
	private static final String URL_FORMAT = "https://%s%s?lang=%s";

	private static final String SERVERLIST_FILE = "serverlist.txt";

	/**
	 * Environment.getDataDirectory() is normally "/data", so this gives "/data/data/" followed by
	 * the package name.
	 */
	private static final String CONFIGFILE_ROOT = Environment
			.getDataDirectory().getPath()
			+ "/data/" + EvoApp.class.getPackage().getName();

	/**
	 * Set in the constructor, so getInstance returns null until the framework has created the
	 * Application.
	 */
	private static EvoApp sMe;

	private VpnActor mVpnActor;
	private Profile mProfile;
	private List<VpnServer> mServers;

	private static String sHomeURL = "";

	public EvoApp() {
		sMe = this;
	}

	static public EvoApp getInstance() {
		return sMe;
	}

	public static String getCfgDir() {
		return CONFIGFILE_ROOT;
	}

	public Profile getProfile() {
		return mProfile;
	}

	public VpnActor getVpnActor() {
		return mVpnActor;
	}

	public List<VpnServer> getServers() {
		return mServers;
	}

	public static void Log(String msg) {
		Log.d(TAG, msg);
	}

	public final static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * The first call reads the system property "ysvpn.homepage", falling back to HOMEPAGE_IP, and
	 * stores the result in sHomeURL for later calls.
	 */
	public static String getHomepageURL() {
		if (sHomeURL != "") {
			return sHomeURL;
		}

		sHomeURL = System.getProperty("ysvpn.homepage", HOMEPAGE_IP);
		Log.d(TAG, sHomeURL);
		return sHomeURL;
	}

	public static String getSignupURL() {
		return String.format(URL_FORMAT, getHomepageURL(), SIGNUP_URL,
				getLanguage());
	}

	/**
	 * Adds no lang parameter because SERVERLIST_URL already carries its own query string.
	 */
	public static String getServerListURL() {
		return String.format("https://%s%s", getHomepageURL(), SERVERLIST_URL);
	}

	public static String getFeedbackURL() {
		return String.format(URL_FORMAT, getHomepageURL(), FEEDBACK_URL,
				getLanguage());
	}

	public static String getHelpURL() {
		return String.format(URL_FORMAT, getHomepageURL(), HELPFAQ_URL,
				getLanguage());
	}

	public static String getAboutURL() {
		return ABOUT_URL;
	}

	/**
	 * Blocks the calling thread for up to 3 s to connect and 5 s per read. It returns true only
	 * for an HTTP 200 whose body parses to at least one server. Otherwise the previous mServers
	 * and stored file stay as they were.
	 */
	public boolean loadServersFromWeb(String url) {
		boolean loaded = false;
		try {
			HttpGet request = new HttpGet(url);
			HttpClient client = new DefaultHttpClient();
			HttpParams httpParameters = client.getParams();
			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 3000;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 5000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == 200) {
				InputStream is = response.getEntity().getContent();
				String serverList = InputStreamToString(is);

				// The body is saved only after a successful parse, so a bad download never
				// overwrites the stored copy.
				if (loadServersFromString(serverList)) {
					writeServersToStorage(serverList);
					loaded = true;
					Log("server list updated.");
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "update serverlist failed!");
			e.printStackTrace();
		}
		return loaded;
	}

	/**
	 * Reads UTF-8 lines and joins them with no line breaks, which is harmless for JSON. Any read
	 * error gives "" and drops partial text. The stream is always closed.
	 */
	private static String InputStreamToString(InputStream is) {
		String result = "";
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is, "UTF-8"));
			StringBuffer buf = new StringBuffer();
			String str;
			while ((str = reader.readLine()) != null) {
				buf.append(str);
			}
			result = buf.toString();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Opening the file only tests whether it exists. The bundled list is copied only on
	 * FileNotFoundException, so an existing list, such as one saved after a download, is never
	 * overwritten.
	 */
	public void copyServerCfgToStorage() {
		boolean needCopy = false;
		try {
			FileInputStream fis = openFileInput(SERVERLIST_FILE);
			fis.close();
		} catch (FileNotFoundException e) {
			needCopy = true;
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (needCopy) {
			InputStream is = getResources().openRawResource(R.raw.serverlist);
			String content = InputStreamToString(is);
			writeServersToStorage(content);
		}
	}

	/**
	 * Writes with the platform default charset through getBytes(). MODE_PRIVATE replaces any old
	 * content. Failures are only printed, so callers cannot detect them.
	 */
	private void writeServersToStorage(String serverJsonString) {
		try {
			FileOutputStream os = openFileOutput(SERVERLIST_FILE,
					Context.MODE_PRIVATE);
			try {
				os.write(serverJsonString.getBytes());
			} finally {
				os.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The parse result is ignored, so unparsable stored JSON leaves mServers at its previous
	 * value.
	 */
	public void loadServersFromStorage() {
		try {
			FileInputStream is = openFileInput(SERVERLIST_FILE);
			String serverList = InputStreamToString(is);
			loadServersFromString(serverList);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// the copy at start failed: the list the app comes with
			loadServersFromString(InputStreamToString(getResources()
					.openRawResource(R.raw.serverlist)));
		}
	}

	/**
	 * Expects an array of groups shaped {name, servers:[{enable, name, ip_address, describe, id,
	 * type:[...]}]}, and each server takes its group's name. One missing key or wrong type throws
	 * JSONException and discards the whole list. "[]" or groups with no servers also return false,
	 * so mServers is replaced only by a non-empty list.
	 */
	public boolean loadServersFromString(String jsonString) {
		List<VpnServer> servers = new ArrayList<VpnServer>();
		boolean loaded = false;

		try {
			JSONArray groupList = new JSONArray(jsonString);
			for (int i = 0; i < groupList.length(); i++) {
				JSONObject group = groupList.getJSONObject(i);
				String groupName = group.getString("name");

				JSONArray serverList = group.getJSONArray("servers");
				for (int j = 0; j < serverList.length(); j++) {
					JSONObject server = serverList.getJSONObject(j);

					VpnServer vpnServer = new VpnServer();
					vpnServer.setGroup(groupName);
					vpnServer.setEnabled(server.getBoolean("enable"));
					vpnServer.setName(server.getString("name"));
					vpnServer.setAddress(server.getString("ip_address"));
					vpnServer.setDescription(server.getString("describe"));
					vpnServer.setId(server.getLong("id"));

					JSONArray supportTypes = server.getJSONArray("type");
					for (int k = 0; k < supportTypes.length(); k++) {
						vpnServer.addSupportType(supportTypes.getString(k));
					}

					servers.add(vpnServer);
					loaded = true;
				}
			}
		} catch (JSONException e) {
			loaded = false;
			Log.e(TAG, "Parse JSON failed!");
			Log.e(TAG, jsonString);
			e.printStackTrace();
		}
		if (loaded) {
			mServers = servers;
		}
		return loaded;
	}

	/**
	 * The copy must come before loading so the stored file exists. If no server id matches the
	 * saved connected id, for example the default 0, the actor's server is left unset.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		copyServerCfgToStorage();
		loadServersFromStorage();

		mProfile = new Profile(this);
		mVpnActor = new VpnActor(this);

		long id = mProfile.getConnedServer();
		for (VpnServer s : mServers) {
			if (s.getId() == id) {
				mVpnActor.setServer(s);
				break;
			}
		}
	}

	@Override
	public void onTerminate() {
		mVpnActor.Terminate();
		super.onTerminate();
	}
}
