/*
 * A list of folders with helpers that sort the folders and then each folder's contacts. It can
 * also gather, or test for, checked contacts across all folders, visiting folders in list order.
 */
package com.teldetor.mobile;

import java.util.ArrayList;
import java.util.Collections;

public class Folders extends ArrayList<Folder> {
    private static final long serialVersionUID = 3L;

    Folders() {
    }

    public void sort() {
        // Folders are ordered by name first, then each one sorts its own contacts.
        Collections.sort(this);
        for (Folder folder : this) {
            folder.sortContacts();
        }
    }

    public Contacts getCheckedContacts() {
        final Contacts contacts = new Contacts();
        for (Folder folder : this) {
            for (Contact contact : folder.getContacts()) {
                if (contact.isChecked()) contacts.add(contact);
            }
        }
        return contacts;
    }

    public boolean hasCheckedContacts() {
        for (Folder folder : this) {
            for (Contact contact : folder.getContacts()) {
                // Stops at the first checked contact found instead of scanning every folder.
                if (contact.isChecked()) return true;
            }
        }
        return false;
    }
}
