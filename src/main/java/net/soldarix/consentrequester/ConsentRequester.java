/*
 * Decides from telephony, timezone and locale data whether the device appears to be in the EU,
 * shows a two-button consent dialog, and persists the answer. All static methods share one lazily
 * created ConsentStorage. The chosen answer is saved with a timestamp. When a receiver and method
 * name are given, it is also sent to a Unity object as the string "true" or "false". Reading and
 * resetting consent use the same storage, so they reflect the last answer given in this process or
 * saved earlier.
 */
package net.soldarix.consentrequester;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ConsentRequester {
	/**
	 * Upper-case ISO country codes, compared against the upper-cased SIM, network and locale
	 * country values.
	 */
	private static final List<String> EU_ISO_COUNTRY_CODES = Arrays.asList(
			"BE", "BG", "CZ", "DK", "DE", "EE", "IE", "GR", "ES", "FR", "HR", "IT", "CY",
			"LV", "LT", "LU", "HU", "MT", "NL", "AT", "PL", "PT", "RO", "SI", "SK", "FI",
			"SE", "GB");
    /**
     * Upper-cased timezone IDs, so a default zone of Europe/Paris matches as EUROPE/PARIS.
     */
    private static final List<String> EU_TIMEZONES = Arrays.asList(
            "EUROPE/BRUSSELS", "EUROPE/SOFIA", "EUROPE/PRAGUE", "EUROPE/COPENHAGEN", "EUROPE/BERLIN", "EUROPE/BUSINGEN",
            "EUROPE/TALLINN", "EUROPE/DUBLIN", "EUROPE/ATHENS", "EUROPE/MADRID", "AFRICA/CEUTA", "ATLANTIC/CANARY",
            "EUROPE/PARIS", "EUROPE/ZAGREB", "EUROPE/ROME", "ASIA/NICOSIA", "ASIA/FAMAGUSTA", "EUROPE/RIGA", "EUROPE/VILNIUS",
            "EUROPE/LUXEMBOURG", "EUROPE/BUDAPEST", "EUROPE/MALTA", "EUROPE/AMSTERDAM", "EUROPE/VIENNA", "EUROPE/WARSAW",
            "EUROPE/LISBON", "ATLANTIC/MADEIRA", "ATLANTIC/AZORES", "EUROPE/BUCHAREST", "EUROPE/LJUBLJANA", "EUROPE/BRATISLAVA",
            "EUROPE/HELSINKI", "EUROPE/STOCKHOLM", "EUROPE/LONDON");
	
	private static final String CONSENT_FILE_NAME = "ConsentFile";
	private static final String CONSENT_TOS_URL = "https://www.studio.example/terms-of-service/";
    private static final String CONSENT_RETURN_TRUE = "true";
	
	/**
	 * Assigned on the UI thread when the dialog is shown and never cleared, so the showing check
	 * has to ask isShowing rather than test for null alone.
	 */
	private static AlertDialog _currentDialog = null;
	private static ConsentStorage _consentStorage = null;

	/**
	 * A SIM country in the list returns true at once, while the network country counts only on
	 * non-CDMA phones. With no match, or with no telephony service, the answer falls back to the
	 * default timezone or locale country. For example, SIM and network "us" with timezone
	 * Europe/Berlin still gives true.
	 */
	public static boolean isLocatedInEU() {
	    Log.e("yynl","ConsentStorage isLocatedInEU");
		TelephonyManager tm = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
        
        if (tm != null) {
        	Utils.DebugLog(String.format(Locale.ENGLISH, "Network ISO: %s",
            				tm.getNetworkCountryIso().toUpperCase(Locale.ENGLISH)));
        	Utils.DebugLog(String.format(Locale.ENGLISH, "Sim ISO: %s",
    						tm.getSimCountryIso().toUpperCase(Locale.ENGLISH)));
        	Utils.DebugLog(String.format(Locale.ENGLISH, "Timezone ID: %s",
					TimeZone.getDefault().getID().toUpperCase(Locale.ENGLISH)));
	        Utils.DebugLog(String.format(Locale.ENGLISH, "Locale Country: %s",
                    Locale.getDefault().getCountry().toUpperCase(Locale.ENGLISH)));
	        
	        if ((tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA && EU_ISO_COUNTRY_CODES.contains(tm.getNetworkCountryIso().toUpperCase(Locale.ENGLISH)))
	        		|| EU_ISO_COUNTRY_CODES.contains(tm.getSimCountryIso().toUpperCase(Locale.ENGLISH))) {
	            return true;
	        }

        }
        else {
        	Utils.DebugLog(String.format(Locale.ENGLISH, "Timezone ID: %s",
					TimeZone.getDefault().getID().toUpperCase(Locale.ENGLISH)));
	        Utils.DebugLog(String.format(Locale.ENGLISH, "Locale Country: %s",
                    Locale.getDefault().getCountry().toUpperCase(Locale.ENGLISH)));
        }
        
        return EU_TIMEZONES.contains(TimeZone.getDefault().getID().toUpperCase(Locale.ENGLISH)) || EU_ISO_COUNTRY_CODES.contains(Locale.getDefault().getCountry().toUpperCase(Locale.ENGLISH));
	}
	
	public static boolean hasRequestedConsent() {
		return getConsentStorage().getConsentRequested();
	}
	
	public static boolean hasConsent() {
		return getConsentStorage().getConsent();
	}
	
	public static long getConsentTimeStamp() {
		return getConsentStorage().getConsentTimeStamp();
	}
	
	public static void resetConsent() {
		getConsentStorage().resetConsent(getApplicationContext());
	}
	
	public static boolean isShowingConsentDialog() {
        Log.e("yynl","ConsentStorage isShowingConsentDialog");
	    // Reads false until the posted UI-thread task has built the dialog, even right after
	    // showConsentDialog returns.
	    return _currentDialog != null && _currentDialog.isShowing();
	}
	
	// The setting button gives consent, the cancel button refuses it.
	public static void showConsentDialog(String title, String message, String btnCancel, String btnSetting,
			String receiverName, String returnMethodName) {
	    Log.e("yynl","ConsentStorage showConsentDialog");
	    Activity activity = UnityPlayer.currentActivity;
	    // Shared by both buttons: only the positive button counts as consent, and the answer is
	    // stored before Unity is told.
	    DialogInterface.OnClickListener onClick = (dialog, which) -> {
	        boolean consent = which == DialogInterface.BUTTON_POSITIVE;
	        getConsentStorage().setConsent(getApplicationContext(), consent);
	        if (!receiverName.isEmpty() && !returnMethodName.isEmpty())
	          UnityPlayer.UnitySendMessage(receiverName, returnMethodName, consent ? CONSENT_RETURN_TRUE : "false");
	    };
	    // Built on the UI thread and not cancelable, so back presses or outside taps cannot close
	    // it without an answer.
	    activity.runOnUiThread(() -> _currentDialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
	            .setCancelable(false).setNegativeButton(btnCancel, onClick).setPositiveButton(btnSetting, onClick).show());
	}
	
	public static void openWebPage(String url, Context context) {
	    Log.e("yynl","ConsentStorage openWebPage");
	    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	    // Starting an activity from a non-Activity context, such as the application context,
	    // requires a new task.
	    if (!(context instanceof Activity))
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    context.startActivity(intent);
	}
	
	public static Context getApplicationContext() {
        return UnityPlayer.currentActivity.getApplicationContext();
    }
	
	/**
	 * Created on first use from the application context, which loads the previously saved values.
	 */
	public static ConsentStorage getConsentStorage() {
		if(_consentStorage == null) {
			_consentStorage = new ConsentStorage(getApplicationContext(), CONSENT_FILE_NAME);
			Utils.DebugLog("Creating ConsentStorage instance");
		}
		
		return _consentStorage;
	}
}
