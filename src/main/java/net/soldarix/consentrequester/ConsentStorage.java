/*
 * Holds consent state in fields that mirror a private SharedPreferences file. Load fills the
 * fields on construction, and each setter changes all three fields and writes them back. Getters
 * read only the fields, never the file again.
 */
package net.soldarix.consentrequester;

import android.content.Context;
import android.content.SharedPreferences;

public class ConsentStorage {
	private static final String CONSENT_REQUESTED_KEY = "ConsentRequested";
	private static final String CONSENT_KEY = "Consent"; 
	private static final String CONSENT_TIMESTAMP_KEY = "ConsentTimeStamp";

	private String _fileName;
	private boolean _consentRequested;
	private boolean _consent;
	private long _consentTimeStamp;
	
	public ConsentStorage(Context context, String fileName) {
		_fileName = fileName;
		load(context);
		
		// Repairs a saved answer that lacks a timestamp by rewriting the same answer stamped with
		// the current time.
		if(_consentRequested && _consentTimeStamp == 0) {
			setConsent(context, _consent);
		}
	}

	public boolean getConsentRequested() {
		return _consentRequested;
	}
	
	public boolean getConsent() {
		return _consent;
	}

	public long getConsentTimeStamp() {
		return _consentTimeStamp;
	}
	
	public void resetConsent(Context context) {
		_consent = false;
		_consentRequested = false;
		_consentTimeStamp = 0;

		save(context);
	}
	
	public void setConsent(Context context, boolean value) {
		_consent = value;
		_consentRequested = true;
		_consentTimeStamp = System.currentTimeMillis();
		
		save(context);
	}

	private void save(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(_fileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(CONSENT_REQUESTED_KEY, _consentRequested);
        editor.putBoolean(CONSENT_KEY, _consent);
        editor.putLong(CONSENT_TIMESTAMP_KEY, _consentTimeStamp);
        // apply writes in the background, but the fields already hold the new values, so getters
        // see them at once.
        editor.apply();
	}
	
	private void load(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(_fileName, Context.MODE_PRIVATE);
		
		// A missing file or key gives false, false and 0, the same state as after resetConsent.
		_consentRequested = prefs.getBoolean(CONSENT_REQUESTED_KEY, false);
		_consent = prefs.getBoolean(CONSENT_KEY, false);
		_consentTimeStamp = prefs.getLong(CONSENT_TIMESTAMP_KEY, 0);
	}
	
	
}
