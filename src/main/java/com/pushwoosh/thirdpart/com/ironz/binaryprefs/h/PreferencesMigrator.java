/*
 * Copies every entry of each added SharedPreferences into the object returned by factory.a(), then
 * empties the source once that copy commits. add queues sources, and migrate walks them in
 * insertion order with one commit per source.
 */
package com.pushwoosh.thirdpart.com.ironz.binaryprefs.h;

import android.content.SharedPreferences;

import com.pushwoosh.thirdpart.com.ironz.binaryprefs.e_2;
import com.pushwoosh.thirdpart.com.ironz.binaryprefs.f_2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PreferencesMigrator {

	private final List<SharedPreferences> preferencesList = new ArrayList<SharedPreferences>();

	private void migratePreferences(SharedPreferences preferences, e_2 factory) {
		Map<String, ?> prefs = preferences.getAll();
		// An empty source is skipped with no commit, so a repeated migrate call passes over
		// sources already cleared.
		if (prefs.isEmpty()) {
			return;
		}
		f_2 editor = factory.a();
		Set<String> keys = prefs.keySet();
		for (String key : keys) {
			copyEntry(prefs, editor, key);
		}
		// The source is cleared only when commit returns true, so a failed commit leaves its data
		// in place for a later migrate.
		boolean committed = editor.commit();
		if (committed) {
			preferences.edit().clear().commit();
		}
	}

	/**
	 * A value matching none of the six types below, such as null, is not copied.
	 */
	private void copyEntry(Map<String, ?> prefs, f_2 edit, String key) {
		Object value = prefs.get(key);
		if (value instanceof String) {
			edit.a(key, (String) value);
		}
		if (value instanceof Set) {
			edit.a(key, (Set<String>) value);
		}
		if (value instanceof Integer) {
			edit.a(key, ((Integer) value).intValue());
		}
		if (value instanceof Long) {
			edit.a(key, ((Long) value).longValue());
		}
		if (value instanceof Float) {
			edit.a(key, ((Float) value).floatValue());
		}
		if (value instanceof Boolean) {
			edit.a(key, ((Boolean) value).booleanValue());
		}
	}

	/**
	 * Adds a source that the next migrate call copies.
	 */
	public void add(SharedPreferences preferences) {
		preferencesList.add(preferences);
	}

	public void migrate(e_2 factory) {
		Iterator<SharedPreferences> iterator = preferencesList.iterator();
		while (iterator.hasNext()) {
			SharedPreferences entry = iterator.next();
			migratePreferences(entry, factory);
		}
	}
}
