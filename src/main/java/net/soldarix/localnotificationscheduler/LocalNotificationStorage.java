/*
 * Keeps each scheduled notification's fields in a private SharedPreferences file, one entry per
 * field, keyed by a fixed prefix plus the numeric id, so id 7 has a title stored under "Title7".
 * Notifier reads these fields back when an alarm fires. getIds recovers the ids by parsing the
 * keys that carry the identifier prefix.
 */
package net.soldarix.localnotificationscheduler;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class LocalNotificationStorage {
	private static final String IDENTIFIER_KEY = "Identifier";
	private static final String TITLE_KEY = "Title";
	private static final String MESSAGE_KEY = "Message";
	private static final String RECURSIVE_KEY = "Recursive";

	private SharedPreferences _prefs;

	public LocalNotificationStorage(String fileName, Context context) {
		_prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
	}

	/**
	 * All four fields are written through one editor and saved with apply(), which persists them
	 * asynchronously. Reusing an id overwrites every field stored for it.
	 */
	public void addNotification(int id, String identifier, String title, String message, boolean recursive) {
		_prefs.edit().putString(IDENTIFIER_KEY + id, identifier).putString(TITLE_KEY + id, title)
				.putString(MESSAGE_KEY + id, message).putBoolean(RECURSIVE_KEY + id, recursive).apply();
	}

	public String getIdentifier(int id) {
		// Returns null when no entry exists for this id. Notifier treats that as "nothing to
		// post".
		return _prefs.getString(IDENTIFIER_KEY + id, null);
	}

	public String getTitle(int id) {
		return _prefs.getString(TITLE_KEY + id, null);
	}

	public String getMessage(int id) {
		return _prefs.getString(MESSAGE_KEY + id, null);
	}

	public boolean isRecursive(int id) {
		return _prefs.getBoolean(RECURSIVE_KEY + id, false);
	}

	public List<Integer> getIds() {
		List<Integer> ids = new ArrayList<>();
		for (String key : _prefs.getAll().keySet()) {
			if (key.startsWith(IDENTIFIER_KEY)) {
				// For the key "Identifier12" this adds 12. Ids come back in the map's key order,
				// not sorted.
				ids.add(Integer.parseInt(key.substring(IDENTIFIER_KEY.length())));
			}
		}
		return ids;
	}

	public void removeNotification(int id) {
		_prefs.edit().remove(IDENTIFIER_KEY + id).remove(TITLE_KEY + id).remove(MESSAGE_KEY + id)
				.remove(RECURSIVE_KEY + id).apply();
	}
}
