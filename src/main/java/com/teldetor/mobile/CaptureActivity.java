/*
 * Shows a captured image handed in as the intent's data byte array, collects a comment, and
 * finishes with a result code once a button is pressed. Sending the batch adds the photo, the
 * comments and a text-type entry to WebClient's current batch; taking another photo adds the photo
 * and the text-type entry only; any other button rejects. The comment text lives in a static
 * field, so the next instance shows it again until a batch is sent.
 */
package com.teldetor.mobile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressWarnings({"unused"})
public class CaptureActivity extends AppCompatActivity implements View.OnClickListener
{
    static public final int RESULT_REJECT = 1;
    static public final int RESULT_TAKE_ANOTHER_PHOTO = 2;
    static public final int RESULT_SEND_BATCH = 3;

    private ImageView mPhotoView;
    private EditText mCommentsText;
    private byte[] mImageData;
    // Set on every click and cleared only when a batch is sent.
    private static String sLastComments;

    // >>>>> Activity
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Take all the screen
        Utils.setScreenLandscapeOrientation(this, Log.useReverseLandscapeScreenOrientation);
        setContentView(R.layout.activity_capture);
        Window window = getWindow();
        if (window != null) {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        Button button = findViewById(R.id.reject);
        button.setOnClickListener(this);
        button = findViewById(R.id.take_another_photo);
        button.setOnClickListener(this);
        button = findViewById(R.id.send_batch);
        button.setOnClickListener(this);

        // Bind UI
        mPhotoView = findViewById(R.id.photo);
        mCommentsText = findViewById(R.id.comments);
        if (sLastComments != null && !sLastComments.isEmpty()) {
            mCommentsText.setText(sLastComments);
        }
        // A missing extra leaves mImageData null; decodeImage then shows nothing, and both send
        // buttons pass null on to WebClient.
        mImageData = getIntent().getByteArrayExtra("data");
        decodeImage();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }
    // <<<<< Activity

    // >>>>> View.OnClickListener
    @Override
    public void onClick(View view)
    {
        int id = view.getId();
        // Saved before branching, so the text is kept after a reject or another photo.
        sLastComments = mCommentsText.getText().toString();

        // SEND BATCH
        if (id == R.id.send_batch) {
            WebClient.sInstance.addPhotoToCurrentBatch(mImageData);
            WebClient.sInstance.addCommentsToCurrentBatch(sLastComments);
            WebClient.sInstance.addTypeTextFileToCurrentBatch();
            sLastComments = null;
            setResult(RESULT_SEND_BATCH);
            finish();
            return;
        }

        // TAKE ANOTHER PHOTO
        if (id == R.id.take_another_photo) {
            WebClient.sInstance.addPhotoToCurrentBatch(mImageData);
            WebClient.sInstance.addTypeTextFileToCurrentBatch();
            setResult(RESULT_TAKE_ANOTHER_PHOTO);
            finish();
            return;
        }

        // REJECT
        setResult(RESULT_REJECT);
        finish();
    }
    // <<<<< View.OnClickListener

    private void decodeImage()
    {
        // Decodes on a one-off worker thread and posts the bitmap to the main looper, because
        // views may only be touched on the UI thread; shutdown right after execute still lets the
        // queued task run. Bytes that BitmapFactory cannot decode leave the view empty.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            if (mImageData == null) {
                return;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            final Bitmap bitmap = BitmapFactory.decodeByteArray(mImageData, 0, mImageData.length, options);
            if (bitmap == null) {
                return;
            }

            handler.post(() -> {
                mPhotoView.setImageBitmap(bitmap);
            });
        });
        executor.shutdown();
    }
}
