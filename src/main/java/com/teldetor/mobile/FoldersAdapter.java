/*
 * Feeds an expandable list where folders are groups and contacts are children, and filters them by
 * keyword. mOriginalFolders holds the full set and mFolders the displayed one; both start as the
 * same object. Filtering replaces mFolders with new Folder objects that hold the same Contact
 * objects, so a checked state set through the filtered view is visible in the full set. Expansion
 * is written to both the displayed folder and the same-named full-set folder. updateFolders
 * replaces both lists and carries the expanded state over by folder name.
 */
package com.teldetor.mobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public class FoldersAdapter extends BaseExpandableListAdapter implements Filterable {
    private final FoldersFilter mFilter = new FoldersFilter();
    private final LayoutInflater mInflater;
    /**
     * mKeywords is the latest filter text, and mPreviousKeywords is the text before it; together
     * they decide whether a new filter can narrow the current result.
     */
    private String mKeywords;
    private String mPreviousKeywords;
    /**
     * This flag is only stored and returned here.
     */
    private boolean mListenExpanded = true;

    private Folders mFolders;
    private Folders mOriginalFolders;

    FoldersAdapter(@NonNull final Context context, @NonNull final Folders folders) {
        mFolders = folders;
        mOriginalFolders = folders;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public Object getChild(final int groupPosition, final int childPosition) {
        return mFolders.get(groupPosition).getContacts().get(childPosition);
    }

    @Override
    public long getChildId(final int groupPosition, final int childPosition) {
        // Ids are plain positions, which change after filtering, so hasStableIds returns false.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, View convertView, final ViewGroup parent) {
        Holder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.visio_contacts_item, parent, false);
            holder = new Holder();
            holder.contact = convertView.findViewById(R.id.contact);
            holder.email = convertView.findViewById(R.id.email);
            holder.visio = convertView.findViewById(R.id.visio);
            convertView.setTag(holder);
        } else {
            holder = (Holder)convertView.getTag();
        }

        final Contact contact = (Contact)getChild(groupPosition, childPosition);

        String name = contact.getName();
        // A contact with an empty name is shown by its login.
        if (name.isEmpty()) name = contact.getLogin();

        holder.contact.setText(name);
        holder.contact.setChecked(contact.isChecked());

        // The email icon is enabled only when the contact's email passes Utils.isEmailValid.
        final boolean email = Utils.isEmailValid(contact.getEmail());
        // The visio action is enabled only for a login that is a valid address and a contact that
        // is not logged out.
        final boolean visio = Utils.isEmailValid(contact.getLogin()) && contact.getStatus() != Contact.STATUS_LOGGEDOUT;

        holder.email.setEnabled(email);
        holder.visio.setEnabled(visio);

        return convertView;
    }

    @Override
    public int getChildrenCount(final int groupPosition) {
        return mFolders.get(groupPosition).getContacts().size();
    }

    @Override
    public Object getGroup(final int groupPosition) {
        return mFolders.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mFolders.size();
    }

    @Override
    public long getGroupId(final int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            // The group layout's root view is cast to a TextView and shows the folder name.
            convertView = mInflater.inflate(R.layout.visio_folders_item, parent, false);
        }

        final Folder folder = (Folder)getGroup(groupPosition);
        ((TextView)convertView).setText(folder.getName());

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(final int groupPosition, final int childPosition) {
        return true;
    }

    public void setClicked(final int groupPosition, final int childPosition) {
        final Contact contact = (Contact)getChild(groupPosition, childPosition);
        // Toggles the checked state. Checking also expands the group, while unchecking leaves the
        // expansion as it was.
        final boolean checked = !contact.isChecked();
        contact.setChecked(checked);

        if (checked) setGroupExpanded(groupPosition, true);

        notifyDataSetChanged();
    }

    public boolean hasCheckedContacts() {
        // Reads the full set, so checked contacts hidden by the current filter still count.
        return mOriginalFolders.hasCheckedContacts();
    }

    public Contacts getCheckedContacts() {
        return mOriginalFolders.getCheckedContacts();
    }

    public void setGroupExpanded(final int groupPosition, final boolean expanded) {
        // The displayed folder may be a filtered copy, so the first full-set folder with an equal
        // name, compared case-sensitively, is updated too.
        final Folder filteredFolder = mFolders.get(groupPosition);
        filteredFolder.setExpanded(expanded);
        for (Folder folder : mOriginalFolders) {
            if (folder.getName().equals(filteredFolder.getName())) {
                folder.setExpanded(expanded);
                break;
            }
        }
    }

    public boolean isGroupExpanded(final int groupPosition) {
        return mFolders.get(groupPosition).isExpanded();
    }

    public void updateContact(@NonNull final Contact contact) {
        // Only the displayed folders' contact lists receive the update.
        for (Folder folder : mFolders) {
            folder.getContacts().updateContact(contact);
        }

        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    public boolean hasKeywords() {
        // True only for non-empty filter text.
        return mKeywords != null && mKeywords.length() > 0;
    }

    public void setListenExpanded(final boolean listen) {
        mListenExpanded = listen;
    }

    public boolean getListenExpanded() {
        return mListenExpanded;
    }

    public void updateFolders(final Folders folders) {
        for (Folder currentFolder : mFolders) {
            for (Folder newFolder : folders) {
                // Names are compared ignoring case here. Only folders currently displayed pass
                // their state on; new folders with no match keep their own flag.
                if (currentFolder.getName().equalsIgnoreCase(newFolder.getName())) {
                    newFolder.setExpanded(currentFolder.isExpanded());
                    break;
                }
            }
        }

        // After this, the adapter shows the full new set, and mKeywords and mPreviousKeywords are
        // left unchanged.
        mFolders = folders;
        mOriginalFolders = folders;
    }

    private static class Holder {
        public CheckBox contact;
        public ImageView email;
        public ImageView visio;
    }

    private class FoldersFilter extends Filter {
        @Override
        protected FilterResults performFiltering(final CharSequence constraint) {
            mKeywords = constraint.toString();

            Folders baseFolders = mFolders;

            // New text that extends the previous text filters the already filtered list; anything
            // else starts again from the full set. For example, "ab" after "a" narrows the current
            // result, while "b" after "ab" restarts from the full set. On the first call there is
            // no previous text, so the current mFolders is used.
            if (mPreviousKeywords != null && !mKeywords.startsWith(mPreviousKeywords))
                baseFolders = mOriginalFolders;

            mPreviousKeywords = mKeywords;

            final FilterResults filterResults = new FilterResults();

            // Empty text after non-empty text fails the startsWith test above, so the full set is
            // returned unchanged.
            if (constraint.length() == 0) {
                filterResults.values = baseFolders;
                filterResults.count = baseFolders.size();
            } else {
                final Folders filteredFolders = new Folders();

                // Keywords are upper-cased with the French locale before being passed to
                // Contact.match.
                final String uppercaseKeywords = mKeywords.toUpperCase(Locale.FRANCE);

                for (Folder folder : baseFolders) {
                    final Folder filteredFolder = new Folder(folder.getName());
                    // The copy keeps the source folder's expanded state, so the filtered view
                    // opens the same groups.
                    filteredFolder.setExpanded(folder.isExpanded());

                    for (Contact contact : folder.getContacts()) {
                        if (contact.match(uppercaseKeywords)) {
                            filteredFolder.addContact(contact);
                        }
                    }

                    // Folders with no matching contact are dropped from the result.
                    if (!filteredFolder.isEmpty())
                        filteredFolders.add(filteredFolder);
                }

                filterResults.values = filteredFolders;
                filterResults.count = filteredFolders.size();
            }

            return filterResults;
        }

        @Override
        protected void publishResults(final CharSequence constraint, final FilterResults results) {
            // Swaps the displayed list and redraws it; mOriginalFolders is untouched.
            mFolders = (Folders)results.values;
            notifyDataSetChanged();
        }
    }
}
