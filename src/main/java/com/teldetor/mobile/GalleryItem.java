/*
 * Describes one gallery file: its index, its path, a PDF flag taken from a case-sensitive ".pdf"
 * suffix, and its current page, defaulting to page 0 of 1.
 */
package com.teldetor.mobile;

class GalleryItem {
    final int index;
    final String filename;
    final boolean isPdf;

    int page = 0;
    int pages = 1;

    GalleryItem(final int position, @SuppressWarnings("SameParameterValue") final String filename) {
        index = position;
        this.filename = filename;
        isPdf = filename.endsWith(".pdf");
    }
}
