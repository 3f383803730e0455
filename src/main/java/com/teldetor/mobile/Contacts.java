/*
 * Holds a list of contacts built from an array or by draining a database cursor, and groups them
 * into folders by folder name. It also resets checked flags and merges edited fields into the
 * entry whose login matches. The list travels between components as a Parcelable, written and read
 * back as one list of Contact elements, and can also be Java-serialized.
 */
package com.teldetor.mobile;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * An {@link ArrayList} of {@link Contact}s
 */
public class Contacts extends ArrayList<Contact> implements Parcelable, Serializable {

	/**
	 * Contacts contruction from array
	 */
	static Contacts fromArray(Contact[] contacts) {
		Contacts result = new Contacts();
		// A null array yields an empty list rather than an error.
		if (contacts != null)
			Collections.addAll(result, contacts);
		return result;
	}

	/**
	 * Contacts contruction from cursor
	 */
	static Contacts fromCursor(Cursor cursor) {
		Contacts result = new Contacts();
		// Reads every row from the cursor's current position to its end.
		while (cursor.moveToNext())
			result.add(Contact.fromCursor(cursor));
		// The cursor is closed here, so callers hand it over and must not use it afterwards.
		cursor.close();
		return result;
	}

	/**
	 * Get folders from contacts
	 */
	Folders toFolders() {
		Folders result = new Folders();
		for (Contact contact : this) {
			Folder folder = null;
			// Linear search by folder name ignoring case, so "Work" and "work" share one folder,
			// which keeps the spelling of the first contact seen.
			for (Folder folder_scan : result)
				if (folder_scan.getName().equalsIgnoreCase(contact.getFolder())) {
					folder = folder_scan;
					break;
				}
			if (folder == null) {
				folder = new Folder(contact.getFolder());
				result.add(folder);
			}
			folder.addContact(contact);
		}
		result.sort();
		return result;
	}

	/**
	 * Unchecks every checked contact
	 */
	void uncheckAll() {
		for (Contact contact : this)
			if (contact.isChecked())
				contact.setChecked(false);
	}

	/**
	 * Copies the fields of the given contact into the contact with the same login
	 */
	void updateContact(Contact contact) {
		for (Contact my_contact : this)
			if (my_contact.getLogin().equalsIgnoreCase(contact.getLogin())) {
				my_contact.setName(contact.getName());
				my_contact.setEmail(contact.getEmail());
				my_contact.setPhoneNumber(contact.getPhoneNumber());
				my_contact.setFunction(contact.getFunction());
				my_contact.setDescription(contact.getDescription());
				my_contact.setStatus(contact.getStatus());
				break;
			}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(@NonNull Parcel dest, int flags) {
		// Written as a single list so the Parcel constructor can read it back with readList in the
		// same order.
		dest.writeList(this);
	}

	public static final Parcelable.Creator<Contacts> CREATOR = new Parcelable.Creator<Contacts>() {
		@NonNull
		public Contacts createFromParcel(@NonNull Parcel p) {
			return new Contacts(p);
		}

		public Contacts[] newArray(int size) {
			return new Contacts[size];
		}
	};
	private static final long serialVersionUID = 2L;

	public Contacts(@NonNull Parcel in) {
		in.readList(this, Contact.class.getClassLoader());
	}

	public Contacts() {
		super();
	}
}
