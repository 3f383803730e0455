/*
 * Drives the local contacts feature end to end: records are stored straight through
 * ContactsHelper, the contacts screen is opened from the welcome screen's drawer, and rows are
 * added, edited and deleted there and checked again in the first folder of the call contacts
 * screen. EditContactActivity is tested alone for its per-field validation and its result, and a
 * hand-built version 1 database for its upgrade. The helpers share one flow: contact builds a
 * record, openContacts stores records and waits for them sorted, fill and errors write and read
 * the edit form, longPress picks a context menu item, and waitForRows polls until the visible rows
 * match.
 */
package com.teldetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Job 10, local contacts: the contacts screen reached from the welcome screen's drawer, its add,
 * edit and delete, then the rules of the edit screen and of the contacts database.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalContactsTest {
    @Rule
    public final AppHarness mApp = new AppHarness(true);

    @Test
    public void addedContactIsListedByNameAndInTheCallContactsLocalFolder() {
        WelcomeActivity welcome = mApp.acceptLicence();
        ContactsActivity contacts = openContacts(welcome, "Zoé Durand");
        contacts.findViewById(R.id.add_contact).performClick();
        EditContactActivity edit = AppHarness.next(contacts, EditContactActivity.class).get();
        fill(edit, "Alice Martin", "+33612345678", "alice@example.org", "alice.martin@example.org");
        edit.findViewById(R.id.ok).performClick();
        // Hands the edit screen's result back to the contacts screen; the wait below then expects
        // the new row listed with the stored one.
        AppHarness.returnResult(contacts, edit);
        // Rows are in name order, so the added contact sorts before the stored one and takes row
        // 0.
        waitForRows(contacts, "Alice Martin", "Zoé Durand");
        TextView login = ((ListView) contacts.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.contact_item_login);
        // Login and e-mail were typed differently, so this proves the row's login line shows the
        // login field.
        assertEquals("alice.martin@example.org", login.getText().toString());

        // The answer button's screen lists them too, in its local folder.
        welcome.startCallsContactsActivity();
        CallContactsActivity calls = AppHarness.next(welcome, CallContactsActivity.class).get();
        ExpandableListView list = calls.findViewById(android.R.id.list);
        AppHarness.waitFor("the call contacts", () -> list.getExpandableListAdapter() != null);
        // Group 0 of the expandable list is the local folder, listing the same contacts in the
        // same name order.
        Folder local = (Folder) list.getExpandableListAdapter().getGroup(0);
        assertEquals("Local contacts", local.getName());
        assertEquals("[Alice Martin, Zoé Durand]", local.getContacts().toString());

        // One added there is listed within the search still typed.
        ((EditText) calls.findViewById(R.id.search)).setText("petit");
        calls.findViewById(R.id.add_contact).performClick();
        edit = AppHarness.next(calls, EditContactActivity.class).get();
        // An empty phone number is accepted, as the validation test also shows.
        fill(edit, "Bruno Petit", "", "bruno@example.org", "bruno@example.org");
        edit.findViewById(R.id.ok).performClick();
        AppHarness.returnResult(calls, edit);
        AppHarness.waitFor("the searched contacts", () -> list.getExpandableListAdapter().getGroupCount() == 1
                && "[Bruno Petit]".equals(((Folder) list.getExpandableListAdapter().getGroup(0)).getContacts().toString()));
    }

    @Test
    public void tapHintsAndLongPressEditChangesTheContact() {
        ContactsActivity contacts = openContacts(mApp.acceptLicence(), "Bruno Petit", "Alice Martin");
        ListView list = contacts.findViewById(R.id.list);
        // Row 1 is the first name passed to openContacts once sorted; a plain tap only shows the
        // long-press hint.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(contacts.getString(R.string.long_press), ShadowToast.getTextOfLatestToast());

        longPress(list, 1, R.id.edit);
        EditContactActivity edit = AppHarness.next(contacts, EditContactActivity.class).get();
        EditText name = edit.findViewById(R.id.name);
        assertEquals("Bruno Petit", name.getText().toString());
        // contact() built this e-mail from the name, so the edit screen was filled from the stored
        // record.
        assertEquals("bruno.petit@example.org", ((EditText) edit.findViewById(R.id.email)).getText().toString());
        name.setText("Bruno Lefèvre");
        edit.findViewById(R.id.ok).performClick();
        AppHarness.returnResult(contacts, edit);
        // Still two rows, with the new name, so the edit updated the record instead of inserting
        // another.
        waitForRows(contacts, "Alice Martin", "Bruno Lefèvre");
    }

    @Test
    public void longPressDeleteAsksThenRemovesTheRow() {
        ContactsActivity contacts = openContacts(mApp.acceptLicence(), "Alice Martin");
        longPress(contacts.findViewById(R.id.list), 0, R.id.delete);
        DialogFragment confirm = (DialogFragment) contacts.getSupportFragmentManager().findFragmentByTag("ContactsDeleteConfirmDialog");
        ((androidx.appcompat.app.AlertDialog) confirm.requireDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // No names means waiting for an empty list after the confirm dialog's positive button.
        waitForRows(contacts);
    }

    @Test
    public void everyFieldErrorShowsAtOnceAndOnlyValidFieldsAreReturned() {
        // Built with no intent, the edit screen starts empty, as for a new contact.
        EditContactActivity edit = Robolectric.buildActivity(EditContactActivity.class).setup().get();
        // Empty: the name, login and e-mail are wrong; an empty phone number is allowed.
        edit.findViewById(R.id.ok).performClick();
        // In the order of errors(): name, phone, e-mail, login. The login is checked as an e-mail
        // address, so an empty login gets the e-mail message.
        assertEquals(Arrays.asList("Enter a name.", null, "Enter a valid e-mail address.", "Enter a valid e-mail address."),
                errors(edit));
        assertFalse(edit.isFinishing());

        // Letters make the phone number invalid and a login with no "@" fails the e-mail check,
        // while the fixed name and e-mail lose their errors.
        fill(edit, "Alice Martin", "06 12 ab", "alice@example.org", "alice");
        edit.findViewById(R.id.ok).performClick();
        assertEquals(Arrays.asList(null, "Enter a valid phone number.", null, "Enter a valid e-mail address."), errors(edit));
        assertFalse(edit.isFinishing());

        // Fixed fields lose their errors, and OK returns a new contact (no id: it is inserted).
        fill(edit, "Alice Martin", "", "alice@example.org", "alice.martin@example.org");
        edit.findViewById(R.id.ok).performClick();
        assertEquals(Arrays.asList(null, null, null, null), errors(edit));
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        Contact contact = shadowOf(edit).getResultIntent().getExtras().getParcelable("contact");
        // An id of -1 marks a contact not yet in the database, one the caller inserts.
        assertEquals(-1, contact.getId());
        assertEquals("alice.martin@example.org", contact.getLogin());

        edit = Robolectric.buildActivity(EditContactActivity.class).setup().get();
        edit.findViewById(R.id.cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
    }

    @Test
    public void versionOneDatabaseIsUpgradedWithItsRows() {
        // Version 1 had no login column.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(mApp.app.getDatabasePath("contacts.db"), null);
        old.execSQL("CREATE TABLE contact (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, phonenumber TEXT, email TEXT, calls INTEGER);");
        for (String name : new String[] {"Zoé Durand", "Alice Martin"}) {
            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("phonenumber", "0612345678");
            values.put("email", "contact@example.org");
            values.put("calls", 3);
            old.insert("contact", null, values);
        }
        // user_version 1 is what SQLiteOpenHelper compares with its own version to decide on
        // running its upgrade.
        old.setVersion(1);
        old.close();

        ContactsHelper helper = new ContactsHelper(mApp.app);
        // The first name inserted got id 1 and the second id 2; the second sorts first by name, so
        // row 0 has id 2.
        Contacts contacts = Contacts.fromCursor(helper.getContactCursor());
        assertEquals("[Alice Martin, Zoé Durand]", contacts.toString());
        assertEquals(2, contacts.get(0).getId());
        // Rows from before the login column read back an empty login.
        assertEquals("", contacts.get(0).getLogin());
        assertEquals("0612345678", contacts.get(0).getPhoneNumber());
        // New rows follow the kept ones, with their login.
        Contact added = contact("Bruno Petit");
        assertTrue(helper.addContact(added));
        contacts = Contacts.fromCursor(helper.getContactCursor());
        // AUTOINCREMENT continues past the kept ids 1 and 2, so the added row gets 3, and it sorts
        // between the two kept names.
        assertEquals(3, contacts.get(1).getId());
        assertEquals("bruno.petit@example.org", contacts.get(1).getLogin());
        helper.closeDatabase();
    }

    /** A contact whose e-mail and login come from its name. */
    private static Contact contact(String name) {
        // Lower-cases the name and joins its words with dots before the fixed domain, so e-mail
        // and login are the same string.
        String address = name.toLowerCase().replace(' ', '.') + "@example.org";
        Contact contact = new Contact();
        contact.setName(name);
        contact.setPhoneNumber("");
        contact.setEmail(address);
        contact.setLogin(address);
        return contact;
    }

    /** Stores the contacts, then opens the contacts screen from the drawer and waits for its rows. */
    private ContactsActivity openContacts(WelcomeActivity welcome, String... names) {
        // Rows are written through a helper of their own that is closed before the screen opens,
        // so the screen reads them from the database file.
        ContactsHelper helper = new ContactsHelper(mApp.app);
        for (String name : names) {
            assertTrue(helper.addContact(contact(name)));
        }
        helper.closeDatabase();
        AppHarness.performDrawerItem(welcome, R.id.menu_contacts);
        ContactsActivity contacts = AppHarness.next(welcome, ContactsActivity.class).get();
        // Cloned before sorting so the caller's argument order is left as passed; the screen lists
        // rows by name.
        String[] sorted = names.clone();
        Arrays.sort(sorted);
        waitForRows(contacts, sorted);
        return contacts;
    }

    /** Waits until the list shows these names, row by row. */
    private static void waitForRows(ContactsActivity contacts, String... names) {
        ListView list = contacts.findViewById(R.id.list);
        List<String> expected = Arrays.asList(names);
        AppHarness.waitFor("the rows " + expected, () -> {
            List<String> shown = new ArrayList<>();
            // Only rows that have child views are read, and the whole list of shown names must
            // equal the expected one, order included.
            for (int i = 0; i < list.getChildCount(); i++) {
                shown.add(((TextView) list.getChildAt(i).findViewById(R.id.contact_item_name)).getText().toString());
            }
            return shown.equals(expected);
        });
    }

    /** Long-presses a row and chooses an item of the context menu that it shows. */
    private static void longPress(ListView list, int position, int itemId) {
        // performLongClick returns true only if a listener handled it; the context menu it opens
        // is then the latest dialog.
        assertTrue(list.getChildAt(position).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Matched by menu item id, not position, so the menu's order does not matter; with no
            // match nothing is clicked and the caller's later wait fails.
            if (((MenuItem) items.getItem(i)).getItemId() == itemId) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        // Runs the chosen item's posted action before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void fill(EditContactActivity edit, String name, String phoneNumber, String email, String login) {
        ((EditText) edit.findViewById(R.id.name)).setText(name);
        ((EditText) edit.findViewById(R.id.phone_number)).setText(phoneNumber);
        ((EditText) edit.findViewById(R.id.email)).setText(email);
        ((EditText) edit.findViewById(R.id.login)).setText(login);
    }

    /** The errors shown under the name, phone number, e-mail and login, in that order. */
    private static List<String> errors(EditContactActivity edit) {
        List<String> errors = new ArrayList<>();
        for (int id : new int[] {R.id.name_layout, R.id.phone_number_layout, R.id.email_layout, R.id.login_layout}) {
            CharSequence error = ((TextInputLayout) edit.findViewById(id)).getError();
            // A cleared TextInputLayout error is null; the rest become Strings so the lists
            // compare with equals.
            errors.add(error == null ? null : error.toString());
        }
        return errors;
    }
}
