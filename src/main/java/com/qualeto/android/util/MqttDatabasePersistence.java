/*
 * Stores MQTT client persistence entries in a single SQLite table whose rows are keyed by a client
 * string plus an entry key. open builds that client string and opens the database. Every later
 * read, write, delete and key listing binds the string as a query argument, so open must run
 * before any other call. Header and payload slices are copied out into blobs and rebuilt as
 * MqttPersistentData on read. Each SQLException from the helper or a query is rethrown as
 * MqttPersistenceException.
 */
package com.qualeto.android.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttPersistable;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.internal.MqttPersistentData;

/**
 * Several client/server pairs can share one database file because each row carries its own client
 * column.
 */
public class MqttDatabasePersistence implements MqttClientPersistence {
	private static final String DATABASE_NAME = "mqtt_persistence.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "mqtt_data";
	private static final String COLUMN_CLIENT = "client";
	private static final String COLUMN_KEY = "key";
	private static final String COLUMN_HEADER = "header";
	private static final String COLUMN_PAYLOAD = "payload";
	/**
	 * Selection strings use ? placeholders, so client and key values reach SQLite as bound
	 * arguments rather than spliced text.
	 */
	private static final String WHERE_CLIENT = COLUMN_CLIENT + "=?";
	private static final String WHERE_CLIENT_KEY = COLUMN_CLIENT + "=? AND " + COLUMN_KEY + "=?";

	private final SQLiteOpenHelper dbHelper;
	private String client;

	public MqttDatabasePersistence(Context context) {
		dbHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// The composite primary key (client, key) lets replaceOrThrow in put overwrite an
				// existing entry for the same client and key instead of adding a second row.
				db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_CLIENT + " TEXT NOT NULL, " + COLUMN_KEY
						+ " TEXT NOT NULL, " + COLUMN_HEADER + " BLOB, " + COLUMN_PAYLOAD + " BLOB, PRIMARY KEY ("
						+ COLUMN_CLIENT + ", " + COLUMN_KEY + "))");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				// An upgrade discards every stored entry for every client and rebuilds an empty
				// table.
				db.execSQL("DROP TABLE IF EXISTS " + TABLE);
				onCreate(db);
			}
		};
	}

	@Override
	public void open(String clientId, String serverURI) throws MqttPersistenceException {
		client = clientId + "-" + serverURI;
		// Opening the database here makes a failure to create or open it surface from open as
		// MqttPersistenceException, rather than from the first put or get.
		getDatabase();
	}

	@Override
	public void close() throws MqttPersistenceException {
		try {
			// Closing the helper closes the database. A later call reopens it through
			// getWritableDatabase.
			dbHelper.close();
		} catch (SQLException e) {
			throw new MqttPersistenceException(e);
		}
	}

	@Override
	public void put(String key, MqttPersistable persistable) throws MqttPersistenceException {
		ContentValues values = new ContentValues();
		values.put(COLUMN_CLIENT, client);
		values.put(COLUMN_KEY, key);
		// Only the slice starting at the offset is stored. For example, offset 2 and length 3
		// store bytes[2], bytes[3] and bytes[4]. A null array becomes a NULL column.
		values.put(COLUMN_HEADER, copy(persistable.getHeaderBytes(), persistable.getHeaderOffset(),
				persistable.getHeaderLength()));
		values.put(COLUMN_PAYLOAD, copy(persistable.getPayloadBytes(), persistable.getPayloadOffset(),
				persistable.getPayloadLength()));
		try {
			// Runs as INSERT OR REPLACE, so a second put with the same key replaces the earlier
			// header and payload.
			getDatabase().replaceOrThrow(TABLE, null, values);
		} catch (SQLException e) {
			throw new MqttPersistenceException(e);
		}
	}

	@Override
	public MqttPersistable get(String key) throws MqttPersistenceException {
		Cursor cursor = null;
		try {
			cursor = getDatabase().query(TABLE, new String[] { COLUMN_HEADER, COLUMN_PAYLOAD }, WHERE_CLIENT_KEY,
					new String[] { client, key }, null, null, null);
			// No row for this client and key gives null, not an exception.
			if (!cursor.moveToFirst()) {
				return null;
			}
			// A NULL header comes back as an empty array. A NULL payload stays null and is given
			// length 0, so the lengths passed on never need a null check.
			byte[] header = cursor.isNull(0) ? new byte[0] : cursor.getBlob(0);
			byte[] payload = cursor.isNull(1) ? null : cursor.getBlob(1);
			return new MqttPersistentData(key, header, 0, header.length, payload, 0,
					payload == null ? 0 : payload.length);
		} catch (SQLException e) {
			throw new MqttPersistenceException(e);
		} finally {
			// The cursor is closed on the found, not-found and exception paths alike.
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	public void remove(String key) throws MqttPersistenceException {
		try {
			getDatabase().delete(TABLE, WHERE_CLIENT_KEY, new String[] { client, key });
		} catch (SQLException e) {
			throw new MqttPersistenceException(e);
		}
	}

	@Override
	public Enumeration keys() throws MqttPersistenceException {
		Cursor cursor = null;
		try {
			cursor = getDatabase().query(TABLE, new String[] { COLUMN_KEY }, WHERE_CLIENT, new String[] { client },
					null, null, null);
			// getCount sizes the list up front. The keys are copied out because the cursor is
			// closed in finally before the caller walks the enumeration.
			List<String> keys = new ArrayList<String>(cursor.getCount());
			while (cursor.moveToNext()) {
				keys.add(cursor.getString(0));
			}
			return Collections.enumeration(keys);
		} catch (SQLException e) {
			throw new MqttPersistenceException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	public void clear() throws MqttPersistenceException {
		try {
			// Deletes only the rows of the current client. Entries stored under other client
			// strings are left alone.
			getDatabase().delete(TABLE, WHERE_CLIENT, new String[] { client });
		} catch (SQLException e) {
			throw new MqttPersistenceException(e);
		}
	}

	@Override
	public boolean containsKey(String key) throws MqttPersistenceException {
		Cursor cursor = null;
		try {
			cursor = getDatabase().query(TABLE, new String[] { COLUMN_KEY }, WHERE_CLIENT_KEY,
					new String[] { client, key }, null, null, null);
			// moveToFirst is true exactly when at least one row matched.
			return cursor.moveToFirst();
		} catch (SQLException e) {
			throw new MqttPersistenceException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Every method reaches the database through here, so an open failure anywhere becomes
	 * MqttPersistenceException.
	 */
	private SQLiteDatabase getDatabase() throws MqttPersistenceException {
		try {
			return dbHelper.getWritableDatabase();
		} catch (SQLException e) {
			throw new MqttPersistenceException(e);
		}
	}

	/**
	 * Returns null for a null array. Otherwise it returns a new array holding bytes[offset] to
	 * bytes[offset + length - 1]. Arrays.copyOfRange throws if offset is negative or beyond the
	 * array.
	 */
	private static byte[] copy(byte[] bytes, int offset, int length) {
		return bytes == null ? null : Arrays.copyOfRange(bytes, offset, offset + length);
	}
}
