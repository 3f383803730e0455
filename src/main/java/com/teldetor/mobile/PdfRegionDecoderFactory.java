package com.teldetor.mobile;

import androidx.annotation.NonNull;

import com.davemorrissey.labs.subscaleview.decoder.DecoderFactory;

import java.lang.reflect.InvocationTargetException;

class PdfRegionDecoderFactory implements DecoderFactory<PdfRegionDecoder> {

    @NonNull
    private final PdfDocument mDocument;

    private final int mPosition;

    private final float mScale;

    PdfRegionDecoderFactory(@NonNull PdfDocument document, int position, float scale) {
        mDocument = document;
        mPosition = position;
        mScale = scale;
    }

    /**
     * Each call returns a new decoder that shares this document; recycling one of them leaves the
     * document open for the others.
     */
    @Override
    public PdfRegionDecoder make() throws IllegalAccessException, InstantiationException,
            NoSuchMethodException, InvocationTargetException {
        return new PdfRegionDecoder(mPosition, mDocument, mScale);
    }

}
