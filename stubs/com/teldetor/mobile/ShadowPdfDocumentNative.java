// Stand-in for the PDF engine (JNI library pdf-jni): a Robolectric shadow of PdfDocumentNative's
// native methods that hands on to Apache PDFBox.
package com.teldetor.mobile;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(PdfDocumentNative.class)
public class ShadowPdfDocumentNative {

    private static final String TAG = "NeoMobile";

    /**
     * An open document and the size of the last image rendered from it.
     */
    private static class NativeDocument {
        final PDDocument document;
        final PDFRenderer renderer;
        int pixelsWidth;
        int pixelsHeight;

        NativeDocument(PDDocument document) {
            this.document = document;
            renderer = new PDFRenderer(document);
        }
    }

    /**
     * Handles stand for native pointers: never 0, which means "not loaded".
     */
    private static final Map<Long, NativeDocument> sDocuments = new ConcurrentHashMap<>();

    private static final AtomicLong sLastHandle = new AtomicLong();

    /**
     * Buffers handed out and not yet released, by identity (a ByteBuffer's equals compares
     * content).
     */
    private static final Set<ByteBuffer> sBuffers =
            Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

    @Implementation
    protected boolean nativeInit() {
        // PDFBox renders through java.awt, which must not look for a display.
        System.setProperty("java.awt.headless", "true");
        return true;
    }

    @Implementation
    protected static void nativeDestroy() {
        for (NativeDocument document : sDocuments.values()) {
            closeQuietly(document.document);
        }
        sDocuments.clear();
        sBuffers.clear();
    }

    @Implementation
    protected long nativeLoad(String filename) {
        try {
            long handle = sLastHandle.incrementAndGet();
            sDocuments.put(handle, new NativeDocument(Loader.loadPDF(new File(filename))));
            return handle;
        } catch (IOException e) {
            android.util.Log.e(TAG, "PDF not loaded " + filename + ": " + e.getMessage());
            return 0;
        }
    }

    @Implementation
    protected void nativeClose(long nativePointer) {
        NativeDocument document = sDocuments.remove(nativePointer);
        if (document != null) {
            closeQuietly(document.document);
        }
    }

    @Implementation
    protected int nativeGetPagesCount(long nativePointer) {
        return sDocuments.get(nativePointer).document.getNumberOfPages();
    }

    /**
     * Page sizes are in PDF points; positions are one-based.
     */
    @Implementation
    protected double nativeGetPageWidth(long nativePointer, int position) {
        PDPage page = getPage(nativePointer, position);
        // A page turned a quarter is drawn with its sides swapped, as PDFRenderer does.
        return page.getRotation() % 180 == 0 ? page.getCropBox().getWidth()
                : page.getCropBox().getHeight();
    }

    @Implementation
    protected double nativeGetPageHeight(long nativePointer, int position) {
        PDPage page = getPage(nativePointer, position);
        return page.getRotation() % 180 == 0 ? page.getCropBox().getHeight()
                : page.getCropBox().getWidth();
    }

    /**
     * The whole page, with pixels = points * scale rounded up, the size PdfRegionDecoder.init()
     * reports for it.
     */
    @Implementation
    protected ByteBuffer nativeGetPageImage(long nativePointer, int position, float scale,
                                            int format) {
        int width = (int)Math.ceil(nativeGetPageWidth(nativePointer, position) * scale);
        int height = (int)Math.ceil(nativeGetPageHeight(nativePointer, position) * scale);
        return render(nativePointer, position, scale, 0, 0, width, height);
    }

    /**
     * The region's scale is a percentage (PdfRegionDecoder passes SCALE * 100 / sampleSize); its
     * offset and size are in pixels of the page drawn at that scale.
     */
    @Implementation
    protected ByteBuffer nativeGetPageRegionImage(long nativePointer, int position, float scale,
                                                  int format, int offsetX, int offsetY,
                                                  int width, int height) {
        return render(nativePointer, position, scale / 100, offsetX, offsetY, width, height);
    }

    @Implementation
    protected int nativeGetPixelsWidth(long nativePointer) {
        return sDocuments.get(nativePointer).pixelsWidth;
    }

    @Implementation
    protected int nativeGetPixelsHeight(long nativePointer) {
        return sDocuments.get(nativePointer).pixelsHeight;
    }

    @Implementation
    protected boolean nativeReleasePageImage(ByteBuffer byteBuffer) {
        return sBuffers.remove(byteBuffer);
    }

    private static PDPage getPage(long nativePointer, int position) {
        return sDocuments.get(nativePointer).document.getPage(position - 1);
    }

    /**
     * Draws the page at the scale into a width x height window whose top left is at offsetX,
     * offsetY, and returns it as RGB_565 pixels in native byte order, the layout that
     * Bitmap.copyPixelsFromBuffer reads. Null when PDFBox fails, as PdfDocument expects.
     */
    private static ByteBuffer render(long nativePointer, int position, float scale,
                                     int offsetX, int offsetY, int width, int height) {
        NativeDocument document = sDocuments.get(nativePointer);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        try {
            // PDFBox paints no paper: it is white, also past the page's edges.
            graphics.setBackground(Color.WHITE);
            graphics.clearRect(0, 0, width, height);
            graphics.translate(-offsetX, -offsetY);
            document.renderer.renderPageToGraphics(position - 1, graphics, scale);
        } catch (IOException e) {
            android.util.Log.e(TAG, "PDF page " + position + " not rendered: " + e.getMessage());
            return null;
        } finally {
            graphics.dispose();
        }
        document.pixelsWidth = width;
        document.pixelsHeight = height;

        int[] pixels = ((DataBufferInt)image.getRaster().getDataBuffer()).getData();
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 2)
                .order(ByteOrder.nativeOrder());
        for (int rgb : pixels) {
            // 8-bit red, green, blue to the top 5, 6 and 5 bits of one short.
            buffer.putShort((short)((rgb >> 8 & 0xf800) | (rgb >> 5 & 0x07e0) | (rgb >> 3 & 0x001f)));
        }
        buffer.rewind();
        sBuffers.add(buffer);
        return buffer;
    }

    private static void closeQuietly(PDDocument document) {
        try {
            document.close();
        } catch (IOException e) {
            android.util.Log.e(TAG, "PDF not closed: " + e.getMessage());
        }
    }
}
