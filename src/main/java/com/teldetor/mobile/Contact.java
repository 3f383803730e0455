/*
 * Holds one contact's fields and can be passed as a Parcelable or Serializable. Both the field
 * constructor and the Parcel constructor run parseDescription, which reads an email server from
 * key=value lines of the description, and then trimFields. fromCursor builds a contact from a
 * five-column row; match tests an uppercase filter against several fields, and compareTo orders
 * contacts by name.
 */
package com.teldetor.mobile;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.Locale;

public class Contact implements Comparable<Contact>, Parcelable, Serializable
{
	@NonNull
	static final public Creator<Contact> CREATOR = new Creator<Contact>() {
		public Contact createFromParcel(Parcel parcel)
		{
			return new Contact(parcel);
		}

		public Contact[] newArray(int size)
		{
			return new Contact[size];
		}
	};

	static final int STATUS_LOGGEDIN = 0;
	static final int STATUS_LOGGEDOUT = 1;
	static final int STATUS_AWAY = 2;

	// Information read from base
	private String 	mLogin;
	private String	mName;			// Name displayed on UI
	private String	mFolder;
	private String	mEmail;
	private String	mPhoneNumber;
	private String	mFunction;
	private String	mDescription;

	// Information populated by the application
	private String	mEmailServer;
	/**
	 * Defaults to logged out, id -1 until setId, a Parcel or fromCursor supplies one, and
	 * unchecked.
	 */
	private int 	mStatus = STATUS_LOGGEDOUT;
	private int 	mId = -1;
	private boolean	mChecked = false;

	public Contact()
	{
	}

	@SuppressWarnings("unused")
    public Contact(String login, String name, String folder, String email, String phoneNumber, String function, String description, int status)
	{
		mLogin = login;
		mName = name;
		mFolder = folder;
		mEmail = email;
		mPhoneNumber = phoneNumber;
		mFunction = function;
		mDescription = description;
		mStatus = status;

		mId = -1;
		mChecked = false;

		parseDescription();
		trimFields();
	}

	/**
	 * Reads fields in the same order writeToParcel writes them; mChecked is not in the parcel and
	 * stays false, and mEmailServer is rebuilt from the description.
	 */
	public Contact(Parcel parcel)
	{
		mLogin = parcel.readString();
		mName = parcel.readString();
		mFolder = parcel.readString();
		mEmail = parcel.readString();
		mPhoneNumber = parcel.readString();
		mFunction = parcel.readString();
		mDescription = parcel.readString();
		mStatus = parcel.readInt();
		mId = parcel.readInt();

		parseDescription();
		trimFields();
	}

	private void parseDescription()
	{
		// Parse "key=value" lines of the description
		if (mDescription == null) {
			return;
		}

		// Each line is split on '=' and only the first two pieces count: "Email_Server = Srv1"
		// sets mEmailServer to srv1, "a=b=c" reads b, and "key=" is skipped because split drops
		// the trailing empty piece. Key and value are lowercased with the French locale; a later
		// email_server line overrides an earlier one.
		String[] tokens = mDescription.split("\n");
		if (tokens.length == 0) {
			return;
		}

		for (String token : tokens) {
			String[] items = token.split("=");
			if (items.length <= 1) {
				continue;
			}

            String key = items[0].trim().toLowerCase(Locale.FRENCH);
            String value = items[1].trim().toLowerCase(Locale.FRENCH);

			// Lookup email server in the list
			if (key.equals("email_server")) {
				mEmailServer = value;
			}
		}
	}

	public String getLogin()
	{
		return mLogin;
	}

	public void setLogin(String login)
	{
		mLogin = login;
	}

	public String getName()
	{
		return mName;
	}

	public void setName(String name)
	{
		mName = name;
	}

	String getFolder()
	{
		return mFolder;
	}

	public void setFolder(String folder)
	{
		mFolder = folder;
	}

	public String getEmail()
	{
		return mEmail;
	}

	@SuppressWarnings("unused")
    public void setEmail(String email)
	{
		mEmail = email;
	}

    String getPhoneNumber()
	{
		return mPhoneNumber;
	}

	@SuppressWarnings("unused")
	void setPhoneNumber(String phoneNumber)
	{
		mPhoneNumber = phoneNumber;
	}

	String getFunction()
	{
		return mFunction;
	}

	@SuppressWarnings("unused")
    void setFunction(String function)
	{
		mFunction = function;
	}

	public String getDescription()
	{
		return mDescription;
	}

	/**
	 * Re-parses without trimming; if the new text has no email_server line, the previous server
	 * value is kept.
	 */
	public void setDescription(String description)
	{
		mDescription = description;
		parseDescription();
	}

	int getStatus()
	{
		return mStatus;
	}

	void setStatus(int status)
	{
		mStatus = status;
	}

	public int getId()
	{
		return mId;
	}

	public void setId(int id)
	{
		mId = id;
	}

	String getEmailServer()
	{
		return mEmailServer;
	}

	boolean isChecked()
	{
		return mChecked;
	}

	void setChecked(boolean value)
	{
		mChecked = value;
	}

	@SuppressWarnings("unused")
    public int getColor()
	{
		switch (mStatus) {
			case STATUS_LOGGEDIN:
				return 0xff00ff00;		// Green
			case STATUS_LOGGEDOUT:
				return 0xffff0000;		// Red
			case STATUS_AWAY:
				return 0xffffff00;		// Yellow
			default:
				return 0xffffffff;		// White
		}
	}

	/**
	 * Expects the filter already uppercased, while the phone number is compared as is. Name,
	 * login, email, function and phone must all be non-null, or a NullPointerException is thrown.
	 */
	boolean match(String upperCaseFilter)
	{
		// Match name or login or email or function (compared in uppercase) or phone
		return mName.toUpperCase(Locale.FRANCE).contains(upperCaseFilter)
				|| mLogin.toUpperCase(Locale.FRANCE).contains(upperCaseFilter)
                || mEmail.toUpperCase(Locale.FRANCE).contains(upperCaseFilter)
				|| mFunction.toUpperCase(Locale.FRANCE).contains(upperCaseFilter)
				|| mPhoneNumber.contains(upperCaseFilter);
	}

	/**
	 * Case-sensitive lexicographic order of names; throws IllegalArgumentException when this
	 * contact has no name.
	 */
	@Override
	public int compareTo(Contact contact)
	{
		if (mName == null) {
			throw new IllegalArgumentException();
		}

		return mName.compareTo(contact.mName);
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(mLogin);
		parcel.writeString(mName);
		parcel.writeString(mFolder);
		parcel.writeString(mEmail);
		parcel.writeString(mPhoneNumber);
		parcel.writeString(mFunction);
		parcel.writeString(mDescription);
		parcel.writeInt(mStatus);
		parcel.writeInt(mId);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@NonNull
	@Override
	public String toString()
	{
		return mName;
	}

	/**
	 * Columns are read by position: 0 id, 1 name, 2 phone, 3 email, 4 login. The id is set after
	 * construction because the constructor resets it to -1; folder, function and description
	 * become empty strings, and status is logged in.
	 */
	static Contact fromCursor(Cursor c)
	{
		int id = c.getInt(0);
		String name = c.getString(1);
		String phoneNumber = c.getString(2);
		String email = c.getString(3);
		String login = c.getString(4);
		Contact contact = new Contact(login, name, "", email, phoneNumber, "", "", STATUS_LOGGEDIN);
		contact.setId(id);
		return contact;
	}

	/**
	 * Null fields stay null; only non-null ones lose surrounding whitespace.
	 */
	private void trimFields()
	{
		if (mLogin != null) {
			mLogin = mLogin.trim();
		}
		if (mName != null) {
			mName = mName.trim();
		}
		if (mFolder != null) {
			mFolder = mFolder.trim();
		}
		if (mEmail != null) {
			mEmail = mEmail.trim();
		}
		if (mPhoneNumber != null) {
			mPhoneNumber = mPhoneNumber.trim();
		}
		if (mFunction != null) {
			mFunction = mFunction.trim();
		}
		if (mDescription != null) {
			mDescription = mDescription.trim();
		}
		if (mEmailServer != null) {
			mEmailServer = mEmailServer.trim();
		}
	}
}
