/*
 * Holds a named group of contacts together with an expanded flag. Folders sort by name, and
 * sortContacts sorts the contained list in place. A new folder starts with an empty list and
 * collapsed.
 */
package com.teldetor.mobile;

import androidx.annotation.NonNull;

import java.util.Collections;

public class Folder implements Comparable<Folder> {
    private String mName;
    private Contacts mContacts;
    private boolean mExpanded;

    public Folder(@NonNull final String name) {
        mName = name;
        mContacts = new Contacts();
        mExpanded = false;
    }

    public String getName() {
        return mName;
    }

    public void setName(final String name) {
        mName = name;
    }

    public Contacts getContacts() {
        return mContacts;
    }

    public void setContacts(final Contacts contacts) {
        mContacts = contacts;
    }

    public void addContact(@NonNull final Contact contact) {
        mContacts.add(contact);
    }

    public boolean isEmpty() {
        return mContacts.size() == 0;
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public void setExpanded(final boolean expanded) {
        mExpanded = expanded;
    }

    @Override
    public int compareTo(@NonNull final Folder folder) {
        // This throws IllegalArgumentException when this folder's name is null. A null name on the
        // other folder makes String.compareTo throw NullPointerException instead.
        if (mName != null)
            return mName.compareTo(folder.mName);
        else
            throw new IllegalArgumentException();
    }

    public void sortContacts() {
        // Sorts the list in place using the contacts' natural ordering.
        Collections.sort(mContacts);
    }
}
