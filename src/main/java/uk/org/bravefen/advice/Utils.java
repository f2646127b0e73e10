/*
 * Checks whether Wi-Fi or mobile data is connected or connecting, and shows the two no-network
 * dialogs. The wrapped activity supplies the ConnectivityManager and the dialog's context, and
 * either button finishes it. OK first starts a settings screen, while Cancel only dismisses.
 */
package uk.org.bravefen.advice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ContextThemeWrapper;

/**
 * The network checks and the no-network dialogs of the download screens, as GetAboutUs has them.
 */
public class Utils {

	private Activity activity;

	public Utils(Activity activity) {
		this.activity = activity;
	}

	public boolean isUsingWiFi() {
		return isConnecting(ConnectivityManager.TYPE_WIFI);
	}

	public boolean isUsingMobileData() {
		return isConnecting(ConnectivityManager.TYPE_MOBILE);
	}

	/**
	 * CONNECTING counts, so a download may start while the link is still coming up. A null
	 * NetworkInfo, for a network type the device lacks, gives false.
	 */
	private boolean isConnecting(int type) {
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getNetworkInfo(type);
		return info != null && (info.getState() == NetworkInfo.State.CONNECTED
				|| info.getState() == NetworkInfo.State.CONNECTING);
	}

	/**
	 * Offers the wireless settings; either button finishes the activity.
	 */
	public void buildWifiDialog() {
		showDialog("No wifi connection available",
				"Could not find an available wifi network, click OK to try to locate one",
				new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
	}

	/**
	 * Offers the settings screen to enable updates over 3G/4G; either button finishes the activity.
	 */
	public void build3GDialog() {
		showDialog("No network connection available",
				"Could not find an available wifi network, click OK to change your settings and enable update over 3g/4g",
				new Intent(activity, Preference.class));
	}

	/**
	 * Both dialogs share this builder. okIntent is final so the OK listener can capture it.
	 */
	private void showDialog(String title, String message, final Intent okIntent) {
		// The wrapper gives the dialog the Sherlock light dialog theme, whatever the activity's
		// own theme is.
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity,
				R.style.Theme_Sherlock_Light_Dialog));
		builder.setMessage(message).setTitle(title);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				activity.startActivity(okIntent);
				// Finishing after startActivity leaves the settings screen on top, so going back
				// does not return to this activity.
				activity.finish();
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				activity.finish();
			}
		});
		builder.create().show();
	}
}
