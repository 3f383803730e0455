/*
 * Supplies the whole-page bitmap for one zero-based pager position by asking the shared document
 * to render page position + 1 at a fixed scale.
 */
package com.teldetor.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.davemorrissey.labs.subscaleview.decoder.ImageDecoder;

public class PdfDecoder implements ImageDecoder {

    @NonNull
    private final PdfDocument mDocument;

    private int mPosition;

    private float mScale;

    PdfDecoder(int position, @NonNull PdfDocument document, float scale) {
        mPosition = position;
        mDocument = document;
        mScale = scale;
    }

    @Override
    public Bitmap decode(Context context, Uri uri) throws Exception {
        // Context and uri are ignored; pager position 0 is requested from the document as page 1,
        // matching the numbering the region decoder uses.
        return mDocument.getPageBitmap(mPosition + 1, mScale);
    }
}
