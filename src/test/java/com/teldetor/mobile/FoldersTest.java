/*
 * Builds contacts with the helpers below, turns them into Folders or a FoldersAdapter, and renders
 * the result with text or filter as "Name:[contacts]" per folder, separated by spaces. filter runs
 * the adapter's own search and waits for its completion callback, since the filter's result
 * arrives on another thread. The checked-contact test depends on the order of its steps: every
 * group and child index it clicks is worked out from the search shown at that moment.
 */
package com.teldetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The contact rules that the call contacts screen rests on: contacts parcelled between screens,
 * grouped into folders, searched and checked.
 */
@RunWith(RobolectricTestRunner.class)
public class FoldersTest {

    @Test
    public void parcelledContactsKeepTheirFieldsButNotTheirChecks() {
        // The login comes back without its surrounding spaces, and the description holds key=value
        // lines, one giving an e-mail server in mixed case and with spaces.
        Contact alice = new Contact(" alice@example.org ", "Alice Martin", "Work", "alice@mail.example.org", "0611111111",
                "Cardiologue", "team=b\nEmail_Server = Mail.Example.ORG", Contact.STATUS_AWAY);
        alice.setId(7);
        // Checked before parcelling, to show that the check is not written.
        alice.setChecked(true);
        Parcel parcel = Parcel.obtain();
        Contacts.fromArray(new Contact[] {alice, contact("bruno", "Bruno Petit", "Work")}).writeToParcel(parcel, 0);
        // Rewinding to the start is needed before reading, as writing leaves the position at the
        // end.
        parcel.setDataPosition(0);
        Contacts read = Contacts.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(2, read.size());
        Contact copy = read.get(0);
        // All fields joined with "|" so that one comparison covers them.
        assertEquals("alice@example.org|Alice Martin|Work|alice@mail.example.org|0611111111|Cardiologue|2|7",
                String.join("|", copy.getLogin(), copy.getName(), copy.getFolder(), copy.getEmail(), copy.getPhoneNumber(),
                        copy.getFunction(), String.valueOf(copy.getStatus()), String.valueOf(copy.getId())));
        // The e-mail server is read again from the description.
        assertEquals("mail.example.org", copy.getEmailServer());
        assertFalse(copy.isChecked());
        assertEquals("Bruno Petit", read.get(1).getName());
    }

    @Test
    public void foldersGroupWhateverTheCaseAndSortFoldersAndContacts() {
        // The first contact names the folder.
        assertEquals("Family:[Chloé Durand] work:[Alice Martin, Bruno Petit]", text(Contacts.fromArray(new Contact[] {
                contact("bruno", "Bruno Petit", "work"), contact("alice", "Alice Martin", "Work"),
                contact("chloe", "Chloé Durand", "Family")}).toFolders()));
    }

    @Test
    public void searchMatchesAnyFieldAndStartsAgainFromAllContacts() {
        // Three contacts in two folders, from the folders helper.
        FoldersAdapter adapter = new FoldersAdapter(RuntimeEnvironment.getApplication(), folders());
        // The function, in any case; a folder with no match is left out.
        assertEquals("Work:[Alice Martin]", filter(adapter, "cardio"));
        // Not a longer search: all the contacts are searched again, here by phone number, login, e-mail.
        assertEquals("Work:[Bruno Petit]", filter(adapter, "0622"));
        assertEquals("Family:[Chloé Durand]", filter(adapter, "chloe@"));
        assertEquals("Work:[Alice Martin, Bruno Petit]", filter(adapter, "@mail."));
        // An empty search gives back every folder and contact.
        assertEquals("Family:[Chloé Durand] Work:[Alice Martin, Bruno Petit]", filter(adapter, ""));
    }

    @Test
    public void checkedContactsCountWhileASearchHidesThem() {
        FoldersAdapter adapter = new FoldersAdapter(RuntimeEnvironment.getApplication(), folders());
        // Nothing is checked at first.
        assertFalse(adapter.hasCheckedContacts());
        // This search leaves a single folder with a single contact, so group 0, child 0 is that
        // contact.
        filter(adapter, "bruno");
        adapter.setClicked(0, 0);
        // Checking opens its folder, which stays open once the search is cleared.
        filter(adapter, "");
        // With every contact shown, Family is group 0 and Work is group 1.
        assertFalse(adapter.isGroupExpanded(0));
        assertTrue(adapter.isGroupExpanded(1));
        // Group 0, child 0 is now the one Family contact, which gets checked.
        adapter.setClicked(0, 0);

        filter(adapter, "alice");
        // Both checked contacts are hidden by this search yet still counted.
        assertTrue(adapter.hasCheckedContacts());
        adapter.setClicked(0, 0);
        // Listed in folder order and then name order, not in the order of checking.
        assertEquals("[Chloé Durand, Alice Martin, Bruno Petit]", adapter.getCheckedContacts().toString());
        // A second click unchecks it and leaves the folder open.
        adapter.setClicked(0, 0);
        assertTrue(adapter.isGroupExpanded(0));
        assertEquals("[Chloé Durand, Bruno Petit]", adapter.getCheckedContacts().toString());

        // uncheckAll on the returned list clears the adapter's state too, so the list holds the
        // adapter's own contact objects.
        adapter.getCheckedContacts().uncheckAll();
        assertFalse(adapter.hasCheckedContacts());
    }

    private static Contact contact(String login, String name, String folder) {
        // The login doubles as the e-mail address; phone, function and description are left empty.
        return new Contact(login + "@example.org", name, folder, login + "@example.org", "", "", "", Contact.STATUS_LOGGEDIN);
    }

    /** Family: Chloé; Work: Alice and Bruno, each with an e-mail, a function and a phone number. */
    private static Folders folders() {
        return Contacts.fromArray(new Contact[] {
                new Contact("alice@example.org", "Alice Martin", "Work", "alice@mail.example.org", "0611111111", "Cardiologue", "", 0),
                new Contact("bruno@example.org", "Bruno Petit", "Work", "bruno@mail.example.org", "0622222222", "Infirmier", "", 0),
                new Contact("chloe@example.org", "Chloé Durand", "Family", "chloe.durand@example.net", "0633333333", "Médecin", "", 0)
        }).toFolders();
    }

    /** Runs the search box's filter and gives what the list then shows. */
    private static String filter(FoldersAdapter adapter, String keywords) {
        // A one-element array lets the completion lambda set the flag the wait polls.
        boolean[] done = {false};
        adapter.getFilter().filter(keywords, count -> done[0] = true);
        AppHarness.waitFor("the search of " + keywords, () -> done[0]);
        StringBuilder text = new StringBuilder();
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            Folder folder = (Folder) adapter.getGroup(group);
            // Groups are read from the adapter after filtering, so only the folders the search
            // left are shown.
            text.append(group > 0 ? " " : "").append(folder.getName()).append(':').append(folder.getContacts());
        }
        return text.toString();
    }

    private static String text(Folders folders) {
        // The same "Name:[contacts]" format as filter, over the Folders in their own order.
        StringBuilder text = new StringBuilder();
        for (Folder folder : folders) {
            text.append(text.length() > 0 ? " " : "").append(folder.getName()).append(':').append(folder.getContacts());
        }
        return text.toString();
    }
}
