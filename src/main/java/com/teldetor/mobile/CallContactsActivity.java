/*
 * Shows contacts grouped into folders in an expandable list, lets the user check some of them, and
 * returns the checked contacts with a "call" or "send_email" action to the caller. Loading runs on
 * a background executor: the client's contacts are turned into folders, a local-contacts folder
 * read from a database cursor is appended, and the result is posted to the main thread, where the
 * adapter is created once and refreshed afterwards. A search box filters the adapter, and
 * expansion state is stored in the adapter, with a listen flag that stops the code's own expand
 * and collapse calls from overwriting it. New contacts come back from the edit activity and are
 * saved in the background before a reload, and single-contact updates arrive as handler messages.
 */
package com.teldetor.mobile;

import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.ImageButton;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CallContactsActivity extends AppCompatActivity implements View.OnClickListener, ExpandableListView.OnChildClickListener, TextWatcher, Handler.Callback, ExpandableListView.OnGroupCollapseListener, ExpandableListView.OnGroupExpandListener {
    private ExpandableListView mListView;
    private FoldersAdapter mAdapter;
    private EditText mSearch;
    private Button mCallButton, mSendEmailButton;
    /**
     * Starts as true and is replaced by the "canCall" extra in onCreate; the call button is
     * enabled only when this is true and at least one contact is checked.
     */
    private boolean mCanCall = true;
    private ActivityResultLauncher<Intent> mEditContactActivityResultLauncher;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_call_contacts);
        mListView = findViewById(android.R.id.list);
        mListView.setOnChildClickListener(this);
        mListView.setOnGroupCollapseListener(this);
        mListView.setOnGroupExpandListener(this);

        mCallButton = findViewById(R.id.call);
        if (mCallButton != null) {
            mCallButton.setEnabled(false);
            mCallButton.setOnClickListener(this);
        }
        mSendEmailButton = findViewById(R.id.send_email);
        if (mSendEmailButton != null) {
            mSendEmailButton.setEnabled(false);
            mSendEmailButton.setOnClickListener(this);
        }
        mSearch = findViewById(R.id.search);
        mSearch.addTextChangedListener(this);
        mSearch.setVisibility(View.GONE);

        ImageButton addContactButton = findViewById(R.id.add_contact);
        if (addContactButton != null) {
            addContactButton.setOnClickListener(this);
        }
        // Loading is asynchronous and its result is posted to the main looper, so doUpdateFolders
        // runs after onCreate returns and sees the mCanCall value read just below.
        fillData();
        Intent intent = getIntent();
        mCanCall = intent.getBooleanExtra("canCall", true);
        // The handler uses this activity as its callback, so messages the client sends through it
        // reach handleMessage on the thread that created it.
        VisioClient.sInstance.setHandler(new Handler(CallContactsActivity.this));

        // AndroidX requires this registration before the activity is started, which is why it
        // happens in onCreate rather than when the add button is pressed.
        mEditContactActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onEditContactActivityResultReceived);

    }

    private void fillData() {
        getContacts();
    }

    private void updateButtons() {
        // Runs only once mAdapter exists, so both buttons stay disabled until a non-empty folder
        // list has loaded.
        boolean hasCheckedContacts = mAdapter.hasCheckedContacts();
        mCallButton.setEnabled(hasCheckedContacts && mCanCall);
        mSendEmailButton.setEnabled(hasCheckedContacts && Log.useEmail);
    }

    public boolean onChildClick(ExpandableListView l, View v, int groupPosition, int childPosition, long id) {
        if (mAdapter == null) {
            return false;
        }
        // Clicking a child changes the adapter's checked set, so the buttons are recomputed right
        // after.
        mAdapter.setClicked(groupPosition, childPosition);
        updateButtons();
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.add_contact) {
            startEditContactActivity();
            return;
        }
        // Any other view id leaves the action empty in the returned result.
        String action = "";
        if (id == R.id.call) {
            action = "call";
        } else if (id == R.id.send_email) {
            action = "send_email";
        }
        if (mAdapter == null) {
            return;
        }
        Contacts contacts = mAdapter.getCheckedContacts();
        Bundle bundle = new Bundle();
        bundle.putParcelable("contacts", contacts);
        bundle.putString("action", action);
        Intent returnIntent = new Intent();
        returnIntent.putExtras(bundle);
        // The checked state is cleared once the contacts have been put in the result bundle.
        contacts.uncheckAll();
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    private void startEditContactActivity() {
        Intent intent = new Intent(CallContactsActivity.this, EditContactActivity.class);
        mEditContactActivityResultLauncher.launch(intent);
    }

    private void onEditContactActivityResultReceived(ActivityResult result) {
        int resultCode = result.getResultCode();
        Intent data = result.getData();

        // Any other result code, such as a cancel, leaves the list unchanged.
        if (resultCode == RESULT_OK) {
            // Handle the Intent
            Bundle bundle = Objects.requireNonNull(data).getExtras();
            if (bundle == null) {
                return;
            }
            Contact contact = bundle.getParcelable("contact");
            setContact(contact);
        }
    }

    /* Executed in background */
    Folders doListFolders() {
        // With no client contacts the result starts as an empty Folders; for example, with three
        // rows in the local database the result is just the local-contacts folder holding three
        // contacts.
        Contacts client_contacts = VisioClient.sInstance.getContacts();
        Folders folders;
        if (client_contacts != null) {
            folders = client_contacts.toFolders();
        } else {
            folders = new Folders();
        }
        Folder localContacts = new Folder(getString(R.string.local_contacts));

        ContactsHelper contactsHelper = new ContactsHelper(this);
        Cursor cursor = contactsHelper.getContactCursor();
        while (cursor.moveToNext()) {
            Contact contact = Contact.fromCursor(cursor);
            localContacts.addContact(contact);
        }
        cursor.close();
        contactsHelper.closeDatabase();
        // An empty local folder is left out, so a device with no saved contacts shows only the
        // client's folders.
        if (!localContacts.isEmpty()) {
            folders.add(localContacts);
        }

        return folders;
    }

    /* Executed on main thread */
    void doUpdateFolders(Folders folders) {
        // An empty result creates no adapter, so the search box stays hidden and the buttons stay
        // disabled.
        if (folders == null || folders.size() <= 0) {
            return;
        }
        if (mAdapter != null) {
            mAdapter.updateFolders(folders);
            // The search box's words are searched again in the new folders, which notifies the list.
            mAdapter.getFilter().filter(mSearch.getText().toString());
            updateButtons();
            return;
        }
        mAdapter = new FoldersAdapter(this, folders);
        // Every data change, including each search-filter result, re-runs expandAll so groups
        // follow the current keywords.
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                expandAll();
            }
        });
        mListView.setAdapter(mAdapter);
        mSearch.setVisibility(View.VISIBLE);

        expandAll(); // Expand all contacts

        updateButtons();
    }

    /* Executed on main thread */
    private void getContacts() {
        // Each load uses its own single-thread executor; shutdown lets the submitted task finish
        // and then frees the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            // background thread
            Folders folders = doListFolders();

            // ui thread
            handler.post(() -> doUpdateFolders(folders));
        });
        executor.shutdown();
    }

    /* Executed on main thread */
    private void setContact(Contact contact) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            // background thread
            ContactsHelper contactsHelper = new ContactsHelper(CallContactsActivity.this);
            // When saving fails nothing is posted back, so the list is reloaded only after a
            // successful insert.
            boolean success = contactsHelper.addContact(contact);
            contactsHelper.closeDatabase();

            // ui thread
            handler.post(() -> {
                if (success) {
                    fillData();
                }
            });
        });
        executor.shutdown();
    }

    // TextWatcher
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (null == mAdapter) {
            return;
        }
        Filter filter = mAdapter.getFilter();
        if (null == filter) {
            return;
        }
        // Filtering notifies the adapter's observer, which re-runs expandAll with the new
        // keywords.
        filter.filter(s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    private void expandAll() {
        if (mAdapter == null) {
            return;
        }
        // The listen flag is off while the code drives the list, so the callbacks below do not
        // store these programmatic changes. While keywords are present every group is forced open,
        // but the stored state survives: a group the user collapsed opens during a search and
        // collapses again once the search box is cleared.
        mAdapter.setListenExpanded(false);
        boolean expand_all = mAdapter.hasKeywords();
        for (int i = 0, e = mAdapter.getGroupCount(); i < e; ++i) {
            if (expand_all || mAdapter.isGroupExpanded(i)) {
                mListView.expandGroup(i);
            } else {
                mListView.collapseGroup(i);
            }
        }
        mAdapter.setListenExpanded(true);
    }

    @Override
    public void onGroupCollapse(int groupPosition) {
        if (mAdapter == null) {
            return;
        }
        // Only user-driven expand and collapse actions reach this point with the flag on and are
        // saved to the adapter.
        if (mAdapter.getListenExpanded()) {
            mAdapter.setGroupExpanded(groupPosition, false);
        }
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        if (mAdapter == null) {
            return;
        }
        if (mAdapter.getListenExpanded()) {
            mAdapter.setGroupExpanded(groupPosition, true);
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        // Messages arriving while the activity is finishing are left unhandled.
        if (isFinishing()) {
            return false;
        }
        switch (message.what) {
            // Replaces a single contact in place without reloading the whole list.
            case Messages.VISIO_UPDATE_CONTACT:
                Bundle bundle = message.getData();
                Contact contact = bundle.getParcelable("contact");
                // The adapter only exists once a non-empty contact list has been loaded
                if (mAdapter != null) {
                    mAdapter.updateContact(contact);
                }
                return true;
        }
        // Any other message type is logged and returned as unhandled.
        Log.w("Message " + message + "not processed in CallContactsActivity");
        return false;
    }
}
