/*
 * Stores values in SharedPreferences as JSON strings and decodes them on read, keeping decoded
 * objects in an in-memory map keyed by preference key. Saves and removals drop the cached entry,
 * so the next get decodes the stored string again. TypeReferences built from classes are memoized
 * too. Integer keys are stored under their decimal text, so key 7 and key "7" are the same entry.
 */
package com.qualeto.android.model.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.qualeto.android.util.Logger;
import com.qualeto.model.service.JacksonMapper;
import com.qualeto.model.service.JacksonMapper.JacksonException;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

@Singleton
public class PreferencesHelper {
	private static final Logger logger = new Logger(PreferencesHelper.class);

	private JacksonMapper jacksonMapper;
	private SharedPreferences pref;
	private Map<String, Object> prefCache;
	private Map<Class<?>, TypeReference<?>> typeRefCache;

	@Inject
	public PreferencesHelper(JacksonMapper jacksonMapper,
			SharedPreferences pref) {
		this.jacksonMapper = jacksonMapper;
		this.pref = pref;
		prefCache = new HashMap<String, Object>();
		typeRefCache = new HashMap<Class<?>, TypeReference<?>>();
	}

	public void save(Object entity, String key) {
		try {
			// A serialization failure is rethrown unchecked before anything is written.
			pref.edit().putString(key, jacksonMapper.toJson(entity)).commit();
			prefCache.remove(key);
		} catch (JacksonException e) {
			throw new RuntimeException(e);
		}
	}

	public void save(Object value, int key) {
		save(value, String.valueOf(key));
	}

	public void remove(String key) {
		prefCache.remove(key);
		pref.edit().remove(key).commit();
	}

	public void removeAll() {
		// Removes every stored key in one commit, then empties the decoded cache.
		Map<String, ?> prefs = pref.getAll();
		if (prefs.size() > 0) {
			SharedPreferences.Editor editor = pref.edit();
			for (Map.Entry<String, ?> e : prefs.entrySet()) {
				editor.remove(e.getKey());
			}
			editor.commit();
		}
		prefCache.clear();
	}

	public <V> V get(Class<V> clazz, int key, V defValue) {
		return get(getTypeRef(clazz), String.valueOf(key), defValue);
	}

	public <V> V get(Class<V> clazz, String key, V defValue) {
		return get(getTypeRef(clazz), key, defValue);
	}

	@SuppressWarnings("unchecked")
	public <V> V get(TypeReference<V> valueTypeRef, String key, V defValue) {
		// A cached null counts as a miss, and the stored string is read again.
		V value = (V) prefCache.get(key);
		if (value == null) {
			value = defValue;
			String rawValue = pref.getString(key, null);
			if (rawValue != null) {
				try {
					value = jacksonMapper.fromJson(rawValue, valueTypeRef);
					prefCache.put(key, value);
				} catch (JacksonException e) {
					logger.e("Fail to get value by key=" + key, e);
				}
			}
		}
		return value;
	}

	@SuppressWarnings("unchecked")
	private <T> TypeReference<T> getTypeRef(Class<T> clazz) {
		// Memoized per class, so the type reference for each class is built once.
		TypeReference<T> typeRef = (TypeReference<T>)typeRefCache.get(clazz);
		if (typeRef == null) {
			typeRef = JacksonMapper.toTypeRef(clazz);
			typeRefCache.put(clazz, typeRef);
		}
		return typeRef;
	}

	/**
	 * Opens the package's default preferences file in multi-process mode.
	 */
	public static SharedPreferences getMultiProcessPreferences(Context context) {
		return context.getSharedPreferences(context.getPackageName() + "_"
				+ "preferences",
				Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
	}
}
