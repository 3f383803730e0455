/*
 * Shows received files one per page in a horizontal pager, with a progress bar, a share button and
 * arrows. Left and right arrows reflect the file position, and up and down arrows reflect the page
 * within a PDF. updateFiles lists and date-sorts the files and installs a GalleryAdapter that
 * carries this activity's Handler. Pages post page-change and PDF-ready messages back to
 * handleMessage, which updates the arrows and progress bar only for the current item. Scroll-state
 * changes refresh the same controls, and Back steps to the previous file before leaving the
 * screen.
 */
package com.teldetor.mobile;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;

public class GalleryActivity extends AppCompatActivity implements Handler.Callback,
        ViewPager.OnPageChangeListener, View.OnClickListener {
    private GalleryAdapter mAdapter;
    private ViewPager mViewPager;
    private Handler mHandler;

    private AppCompatImageButton mShareButton;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Pages reach handleMessage through this handler, which is passed to the adapter.
        mHandler = new Handler(this);

        setContentView(R.layout.activity_gallery);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mViewPager = findViewById(R.id.horizontal_pager);
        // A negative translation Z draws the progress bar beneath the other views.
        ViewCompat.setTranslationZ(findViewById(R.id.progressBar), -1);

        mShareButton = findViewById(R.id.share);
        mShareButton.setOnClickListener(this);
        // The share button stays hidden until updateFiles finds at least one file.
        mShareButton.setVisibility(View.GONE);

        updateFiles();
    }

    @Override
    public void onBackPressed() {
        if (mViewPager.getCurrentItem() == 0)
            super.onBackPressed();
        else
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
    }

    @SuppressLint("SwitchIntDef")
    @Override
    public boolean handleMessage(@NonNull final Message message) {
        switch (message.what) {
            case Messages.MESSAGE_CHANGE_PDF_PAGE: {
                // The message bundle keys x, y and ymax map to the item index, current page and
                // page count.
                updateArrows(message.getData().getInt("x"), message.getData().getInt("y"), message.getData().getInt("ymax"));

                return true;
            }

            // PDF rendering state changed
            case Messages.MESSAGE_PDF_READY: {
                final int position = message.getData().getInt("x");
                // The bar's visibility follows the ready flag, but only when the message concerns
                // the item on screen.
                final boolean ready = message.getData().getBoolean("ready");

                if (position == mViewPager.getCurrentItem()) {
                    updateProgress(ready);
                }

                return true;
            }
        }

        // Any other message is reported as unhandled.
        return false;
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
        // When the pager settles, the item's stored page position is shown. A null item, which
        // happens when there are no files, counts as page 0 of 1, so the up and down arrows are
        // hidden.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            final int position = mViewPager.getCurrentItem();
            final GalleryItem item = mAdapter.getItem(position);
            updateArrows(position, item == null ? 0 : item.page, item == null ? 1 : item.pages);
            updateProgress(item != null && item.isPdf);
        } else {
            // While the pager is moving, page 0 of 1 hides the up and down arrows and the progress
            // bar is hidden.
            updateArrows(mViewPager.getCurrentItem(), 0, 1);
            updateProgress(false);
        }
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(final int position) {
    }

    void updateFiles() {
        final File files[] = Log.listReceivedFiles();

        // With no file array, this returns before any adapter is set.
        if (files == null) return;

        final ArrayList<GalleryItem> galleryItems = new ArrayList<>();

        if (files.length > 0) {
            mShareButton.setVisibility(View.VISIBLE);

            Utils.sortFilesByDate(files);
            int num = 0;
            for (File file : files) {
                // Indexes follow the order produced by Utils.sortFilesByDate, starting at 0.
                galleryItems.add(new GalleryItem(num++, file.getAbsolutePath()));
            }
        }

        // An empty list still gives the pager one placeholder page, as the adapter reports at
        // least one page.
        mAdapter = new GalleryAdapter(this, galleryItems, mHandler);
        mViewPager.setAdapter(mAdapter);

        mViewPager.addOnPageChangeListener(this);

        final GalleryItem item = mAdapter.getItem(0);
        updateProgress(item != null && item.isPdf);
        // The first file starts on page 0 of 1.
        updateArrows(0, 0, 1);
    }

    private void updateProgress(final boolean show) {
        final ProgressBar progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void updateArrows(final int index, final int page, final int pages) {
        // Updates for an item other than the current one are ignored. A value of -1 for page or
        // index skips that pair of arrows.
        if (index != mViewPager.getCurrentItem()) return;

        if (page != -1) {
            final ImageView iv_up = findViewById(R.id.up);
            final ImageView iv_down = findViewById(R.id.down);

            iv_up.setVisibility(page > 0 ? View.VISIBLE : View.GONE);
            iv_down.setVisibility(page < pages - 1 ? View.VISIBLE : View.GONE);
        }

        if (index != -1) {
            final ImageView iv_left = findViewById(R.id.left);
            final ImageView iv_right = findViewById(R.id.right);

            // For example, index 2 of 5 items shows both arrows, while index 4 hides the right
            // one. With no files the count is 0, so 0 < -1 is false and the right arrow is hidden.
            iv_left.setVisibility(index > 0 ? View.VISIBLE : View.GONE);
            iv_right.setVisibility(index < mAdapter.getItemsCount() - 1 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(final View view) {
        final GalleryItem item = mAdapter.getItem(mViewPager.getCurrentItem());
        // The placeholder page has no item, so there is nothing to share.
        if (item == null) return;

        // Creates Intent
        final Intent intent = new Intent(Intent.ACTION_SEND);

        // The authority is the package name plus ".fileprovider", which FileProvider requires to
        // match a provider declared by the app.
        final Uri uri = FileProvider.getUriForFile(this, Log.packageName + ".fileprovider", new File(item.filename));

        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject, Log.appName));
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text, Log.appName));

        // The MIME type comes from the content resolver for the provider URI.
        intent.setType(getContentResolver().getType(uri));
        intent.putExtra(Intent.EXTRA_STREAM, uri);

        startActivity(Intent.createChooser(intent, "Share File"));
    }
}
