/*
 * Binds each contact to a row view showing name, email and login, and hides the email and login
 * views when those values are null or empty. Row views are recycled, and the child views looked up
 * once are cached in a holder stored as the view's tag.
 */
package com.teldetor.mobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

class ContactsAdapter extends ArrayAdapter<Contact> {

	// could be a simple view too, with setText ...
	private static class Holder {
		TextView name;
		TextView email;
		TextView login;
	}

	private final LayoutInflater mLayoutInflater;
	/**
	 * The same list is handed to the superclass, so positions here match the rows shown.
	 */
	private final Contacts mContacts;

	ContactsAdapter(Context context, Contacts contacts) {
		super(context, 0, contacts);
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContacts = contacts;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if(convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.contacts_item, parent, false);
			holder = new Holder();
			holder.name = convertView.findViewById(R.id.contact_item_name);
			holder.email = convertView.findViewById(R.id.contact_item_email);
			holder.login = convertView.findViewById(R.id.contact_item_login);
			convertView.setTag(holder);
		} else 
			holder = (Holder) convertView.getTag();

        Contact contact = mContacts.get(position);
		holder.name.setText(contact.getName());
		// Visibility is set in both branches because a recycled row may still show another
		// contact's state.
		if (contact.getEmail() != null && contact.getEmail().length() > 0) {
			holder.email.setText(contact.getEmail());
			holder.email.setVisibility(View.VISIBLE);
		} else
			holder.email.setVisibility(View.GONE);
		if (contact.getLogin() != null && contact.getLogin().length() > 0) {
			holder.login.setText(contact.getLogin());
			holder.login.setVisibility(View.VISIBLE);
		} else
			holder.login.setVisibility(View.GONE);
		return convertView;
	}

    Contact getContact(int position) {
		return mContacts.get(position);
	}

}
