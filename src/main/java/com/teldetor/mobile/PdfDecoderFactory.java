/*
 * Builds PdfDecoder instances for the image view, each bound to the document, pager position and
 * scale given at construction.
 */
package com.teldetor.mobile;

import androidx.annotation.NonNull;

import com.davemorrissey.labs.subscaleview.decoder.DecoderFactory;

import java.lang.reflect.InvocationTargetException;

class PdfDecoderFactory implements DecoderFactory<PdfDecoder> {

    @NonNull
    private final PdfDocument mDocument;

    private final int mPosition;

    private final float mScale;

    PdfDecoderFactory(@NonNull PdfDocument document, int position, float scale) {
        mDocument = document;
        mPosition = position;
        mScale = scale;
    }

    @Override
    public PdfDecoder make() throws IllegalAccessException, InstantiationException,
            NoSuchMethodException, InvocationTargetException {
        // Each call makes a new decoder over the same shared document; a direct constructor call
        // raises none of the declared reflection exceptions.
        return new PdfDecoder(mPosition, mDocument, mScale);
    }

}
