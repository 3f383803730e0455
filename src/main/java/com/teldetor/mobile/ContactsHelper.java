/*
 * Stores contacts in one SQLite table and keeps a single database handle open between calls. The
 * handle is reopened only when a call needs a different read or write mode. Saving inserts or
 * updates depending on the id, deleting works by id, and reading returns a cursor sorted by name.
 * Upgrades rebuild the table under the new schema.
 */
package com.teldetor.mobile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ContactsHelper extends SQLiteOpenHelper {

	private static final String sTable = "contact";
	private static final String sCreateDb = "CREATE TABLE %s (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, phonenumber TEXT, email TEXT, login TEXT, calls INTEGER);";
	private static final String sAlterDb = "ALTER TABLE %s RENAME TO %s_old;";
	private static final String sUpgradeFrom1ToLast = "INSERT INTO %s (_id, name, phonenumber, email, login, calls) SELECT _id, name, phonenumber, email, '', calls FROM %s_old ORDER BY _id;";
	private static final String sDropOldDb = "DROP TABLE %s_old;";

	private SQLiteDatabase mDb;

	ContactsHelper(Context context) {
		// Schema version 2. A database stored with a lower version is passed to onUpgrade.
		super(context, "contacts.db", null, 2);
	}

	// reopens the database if its current mode does not match the requested one
	private void openDatabase(boolean readOnly) {
		// An open handle in the wrong mode is closed and reopened in the requested one. A handle
		// already in the matching mode is kept as it is.
		if (mDb != null) {
			if (mDb.isReadOnly()) {
				if (!readOnly) {
					closeDatabase();
					mDb = getWritableDatabase();
				}
			} else if (readOnly) {
				closeDatabase();
				mDb = getReadableDatabase();
			}
		} else if (readOnly)
			mDb = getReadableDatabase();
		else
			mDb = getWritableDatabase();
	}

	public void closeDatabase() {
		if (mDb != null) {
			mDb.close();
			mDb = null;
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(String.format(sCreateDb, sTable));
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int from, int to) {
		if (from >= to) return;
		// The old table is renamed aside, a new empty table is created, and the old copy is
		// dropped at the end.
		db.execSQL(String.format(sAlterDb, sTable, sTable));
		db.execSQL(String.format(sCreateDb, sTable));
		// Rows are copied only when upgrading from version 1, with login set to an empty string.
		// From any other older version the new table starts empty.
		if (from == 1) {
			db.execSQL(String.format(sUpgradeFrom1ToLast, sTable, sTable));
		}
		db.execSQL(String.format(sDropOldDb, sTable));
	}

	public boolean addContact(Contact contact) {
		contact.setId(-1);
		return setContact(contact);
	}

	public boolean setContact(Contact contact) {
		ContentValues values = new ContentValues();
		values.put("name", contact.getName());
		values.put("phonenumber", contact.getPhoneNumber());
		values.put("email", contact.getEmail());
		values.put("login", contact.getLogin());
		// The call count is set to 0 on insert; an update keeps the stored count.
		if (contact.getId() == -1)
			values.put("calls", 0);
		openDatabase(false);
		int id = contact.getId();
		// insert returns the new row id or -1 on failure, while update returns the number of rows
		// changed. So id > 0 means success in both cases.
		if (id == -1)
			id = (int) mDb.insert(sTable, null, values);
		else
			id = mDb.update(sTable, values, "_id = ?", new String[] { Integer.toString(id) });
		if (id > 0) {
			Log.d("Inserting contact " + contact + " with id " + id);
			return true;
		} else {
			Log.e("Error when inserting contact " + contact);
			return false;
		}
	}

	public boolean deleteContact(int id) {
		openDatabase(false);
		// True only when exactly one row matched the id.
		return (mDb.delete(sTable, "_id=?", new String[] { Integer.toString(id) }) == 1);
	}

	public Cursor getContactCursor() {
		openDatabase(true);
		// The cursor reads through mDb, so it stays usable only while that handle is not closed.
		return mDb.query(sTable, null, null, null, null, null, "name");
	}

}
