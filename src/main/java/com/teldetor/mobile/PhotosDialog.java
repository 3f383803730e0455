/*
 * Full-screen dialog that shows the files returned by Log.listPhotos() as a thumbnail list next to
 * one large photo. updatePhotos wraps each file in a PhotosItem indexed by its position, installs
 * a new ThumbnailAdapter, shows the first photo and scrolls the list to the end. The adapter gets
 * mHandler, and handleMessage answers ACTION_UPDATE_ITEM messages carrying an "index" by
 * refreshing that item's view. Tapping a thumbnail shows it large, and only the cross button
 * closes the dialog.
 */
package com.teldetor.mobile;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

class PhotosDialog extends AlertDialog implements Handler.Callback, AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Message code that handleMessage acts on; the index comes in the message bundle under
     * "index".
     */
    static int ACTION_UPDATE_ITEM = 1;

    /**
     * Built with this dialog as callback, so messages posted to it reach handleMessage on the
     * thread that created the dialog.
     */
    private Handler mHandler = new Handler(this);
    private ListView mThumbnailsView;
    private ThumbnailAdapter mAdapter;
    private ImageView mImageView;
    private ImageButton mCrossButton;

    PhotosDialog(Context context) {
        super(context);
        setCanceledOnTouchOutside(false);
        // With touch-outside and back-key cancel both off, onClick's cancel() is the way the
        // dialog closes.
        setCancelable(false);

        // Create dialog
        View view = getLayoutInflater().inflate(R.layout.dialog_photos, null);
        setView(view);

        // Get widgets
        mImageView = view.findViewById(R.id.main_photo);
        mThumbnailsView = view.findViewById(R.id.thumbnails);
        mThumbnailsView.setOnItemClickListener(this);
        mCrossButton = view.findViewById(R.id.cross);
        // The layout might not contain a cross button, in which case no close control is wired.
        if (mCrossButton != null) {
            mCrossButton.setOnClickListener(this);
        }

        // Load images
        updatePhotos();
    }

    @Override
    public void show() {
        super.show();
        // Set after super.show() so that the window already exists and the full-screen size is
        // applied to it.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, final long id) {
        displayPhoto(position);
    }

    private void scrollListViewToBottom() {
        // Posting defers the scroll until the list view has processed the new adapter, so the last
        // row exists when it runs.
        mThumbnailsView.post(new Runnable() {
            @Override
            public void run() {
                mThumbnailsView.smoothScrollToPosition(mAdapter.getCount() - 1);
            }
        });
    }

    /**
     * Rebuilds the list from scratch on each call, so item indices always match positions in the
     * file array. If Log.listPhotos() returns null, it returns false and leaves the current
     * adapter and image untouched.
     */
    boolean updatePhotos() {
        boolean success;

        // List stored photos
        File[] files = Log.listPhotos();

        // Update the list of photos
        if (null != files) {
            // Create a list of photos
            ArrayList<PhotosItem> itemList = new ArrayList<>();
            for (int i = 0, size = files.length; i < size; i++) {
                itemList.add(new PhotosItem(getContext(), i, files[i].getAbsolutePath()));
            }

            // Instantiate the new adapter
            mAdapter = new ThumbnailAdapter(getContext(), mHandler, itemList, R.layout.photos_item);

            // Set adapter in list view
            mThumbnailsView.setAdapter(mAdapter);

            // Display first image
            if (files.length > 0) {
                // An empty, non-null file array still gets an adapter, but the large image is left
                // as it was.
                displayPhoto(0);
            }

            // Scroll list view to bottom
            scrollListViewToBottom();

            success = true;
        } else
            success = false;

        return success;
    }

    private void displayPhoto(final int position) {
        // The adapter maps position to PhotosItem, so this works for both the initial display and
        // thumbnail taps.
        PhotosItem item = (PhotosItem) mAdapter.getItem(position);
        // The image is replaced only when updateBuffer reports success; otherwise the previous
        // photo stays shown.
        if (item.updateBuffer()) {
            mImageView.setImageBitmap(item.getPageRaw(1));
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == ACTION_UPDATE_ITEM) {
            int index = msg.getData().getInt("index");
            PhotosItem item = (PhotosItem) mThumbnailsView.getItemAtPosition(index);
            // Finds the thumbnail view by its tag, the PhotosItem itself; this can be null when
            // that row is not on screen.
            ImageView image = mThumbnailsView.findViewWithTag(item);
            // A stale index can leave item null, in which case the message is ignored.
            if (item != null) {
                item.updateView(image);
            }
        }
        // Returning true marks every message as handled, including codes other than
        // ACTION_UPDATE_ITEM.
        return true;
    }

    @Override
    public void onClick(final View view) {
        // Compared by identity because this dialog is the click listener only for the cross
        // button.
        if (view == mCrossButton) {
            cancel();
        }
    }
}
