/*
 * Shows the stored contacts in a list and lets the user add, edit or delete them. A tap only shows
 * a hint, and a long press opens a context menu. The chosen row index is kept in mPosition, which
 * both the edit action and the delete confirmation read later. Editing runs in
 * EditContactActivity, and the contact it returns is saved. Each database call runs on a one-off
 * background thread and, on success, reloads the whole list and replaces the adapter on the main
 * thread.
 */
package com.teldetor.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ContactsActivity extends AppCompatActivity implements
		View.OnClickListener,
		AdapterView.OnItemClickListener,
		ConfirmDialog.Listener {

	private ListView mListView;
	private ContactsAdapter mAdapter;
	private ContactsHelper mHelper;
	/**
	 * Row chosen for edit or delete. -1 means no row, which makes the edit action start from a
	 * blank contact.
	 */
	private int mPosition = -1;
	private ActivityResultLauncher<Intent> mEditContactActivityResultLauncher;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_contacts);

		mListView = findViewById(R.id.list);
		mListView.setOnItemClickListener(this);
		registerForContextMenu(mListView);

		mHelper = new ContactsHelper(this);

		//le bouton "add_contact" doit être 'écouté' ...
		Button addContactButton = findViewById(R.id.add_contact);
		addContactButton.setOnClickListener(this);
		fillData();

		// Done in onCreate because result launchers must be registered before the activity is
		// started. The launcher is only used later, from clicks.
		mEditContactActivityResultLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				this::onEditContactActivityResultReceived
		);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the database handle that the helper keeps open between queries.
		mHelper.closeDatabase();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		try {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.contacts_context, menu);
		} catch (ClassCastException e) {
			Log.w("Unable to inflate contacts menu: " + e);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Reset first so that a menu without adapter info cannot act on a stale row.
		mPosition = -1;
		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			if (info != null)
				mPosition = info.position;
		} catch (ClassCastException e) {
			//unable to recover context menu info : abort
			return false;
		}
		int id = item.getItemId();
		if (id == R.id.edit)
			return displayContact();
		else if (id == R.id.delete)
			return displayConfirm();
		else
			return super.onContextItemSelected(item);
	}

	ContactsHelper getHelper() {
		return mHelper;
	}

	private void fillData() {
		getContacts();
	}

	private boolean displayContact() {
		Contact contact;
		if (mPosition >= 0) {
			contact = mAdapter.getContact(mPosition);
		} else
			contact = new Contact();

		startEditContactActivity(contact);

		return true;
	}

	private void startEditContactActivity(Contact contact) {
		Bundle b = new Bundle();
		b.putParcelable("contact", contact);
		Intent intent = new Intent(this, EditContactActivity.class);
		intent.putExtras(b);
		mEditContactActivityResultLauncher.launch(intent);
	}

	private void onEditContactActivityResultReceived(ActivityResult result) {
		int resultCode = result.getResultCode();
		Intent data = result.getData();

		if (resultCode == RESULT_OK) {
			// An OK result without data makes requireNonNull throw. EditContactActivity always
			// attaches the contact when it returns OK.
			Bundle b = Objects.requireNonNull(data).getExtras();
			if (b == null)
				return;
			Contact contact = b.getParcelable("contact");
			setContact(contact);
		}
	}

	private boolean displayConfirm() {
		ConfirmDialog dlg = new ConfirmDialog(R.string.confirm_delete_contact, this);
		dlg.show(getSupportFragmentManager(), "ContactsDeleteConfirmDialog");
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		//monte une fenêtre qui indique le fonctionnement des menus contextuels
		mPosition = position;
		Toast.makeText(this, R.string.long_press, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onDialogConfirmClick(boolean confirmed) {
		if (confirmed)
			if (mPosition > -1)
				deleteContact(mAdapter.getContact(mPosition).getId());
	}

	@Override
	public void onDialogConfirmCancel() {
	}

	@Override
	//ajout du contact. Ici, la position est forcément vide
	public void onClick(View v) {
		mPosition = -1;
		displayContact();
	}

	void updateContacts(Contacts contacts) {
		// An empty result is set too: after the last contact is deleted its row has to go.
		mAdapter = new ContactsAdapter(this, contacts);
		mListView.setAdapter(mAdapter);
	}

	private void getContacts() {
		// A fresh single-thread executor is made for each call. Calling shutdown right after
		// execute lets the queued query finish and then ends the thread.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Handler handler = new Handler(Looper.getMainLooper());
		executor.execute(() -> {
			Contacts contacts = Contacts.fromCursor(getHelper().getContactCursor());
			// The adapter is replaced on the main thread because views may only be touched there.
			handler.post(() -> updateContacts(contacts));
		});
		executor.shutdown();
	}

	private void setContact(Contact contact) {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Handler handler = new Handler(Looper.getMainLooper());
		executor.execute(() -> {
			// A contact id of -1 inserts a new row, and any other id updates that row. The list is
			// reloaded only when the helper reports success.
			boolean result = getHelper().setContact(contact);
			handler.post(() -> {
				if (result)
					fillData();
			});
		});
		executor.shutdown();
	}

	private void deleteContact(int id) {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Handler handler = new Handler(Looper.getMainLooper());
		executor.execute(() -> {
			// Success here means exactly one row was deleted.
			boolean result = getHelper().deleteContact(id);
			handler.post(() -> {
				if (result)
					fillData();
			});
		});
		executor.shutdown();
	}

}
