package com.teldetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfDocumentTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void loadsPagesAndRendersThemAndTheirRegions() throws Exception {
        // Page 1: 200x100 points, red. Page 2: 100x300 points, white with a blue lower half.
        File file = mFolder.newFile("two.pdf");
        try (PDDocument pdf = new PDDocument()) {
            PDPage first = new PDPage(new PDRectangle(200, 100));
            PDPage second = new PDPage(new PDRectangle(100, 300));
            pdf.addPage(first);
            pdf.addPage(second);
            fill(pdf, first, 1, 0, 0, 200, 100);
            fill(pdf, second, 0, 0, 1, 100, 150);
            pdf.save(file);
        }

        PdfDocument document = new PdfDocument();
        assertTrue(document.load(file.getPath()));
        assertEquals(2, document.getPagesCount());
        // Pages are one-based.
        assertEquals(200, document.getPageWidth(1), 0.01);
        assertEquals(100, document.getPageHeight(1), 0.01);
        assertEquals(100, document.getPageWidth(2), 0.01);
        assertEquals(300, document.getPageHeight(2), 0.01);

        Bitmap page = document.getPageBitmap(1, 0.5f);
        assertEquals(100, page.getWidth());
        assertEquals(50, page.getHeight());
        assertEquals(Color.RED, page.getPixel(50, 25));

        page = document.getPageBitmap(2, 2);
        assertEquals(200, page.getWidth());
        assertEquals(600, page.getHeight());
        assertEquals(Color.WHITE, page.getPixel(100, 100));
        assertEquals(Color.BLUE, page.getPixel(100, 500));

        // As PdfRegionDecoder asks: scale in percent, offset and size in pixels at that scale.
        // Rows 280..320 at 200% straddle the page's middle (row 300).
        Bitmap region = document.getPageRegionBitmap(2, 200, 50, 280, 60, 40);
        assertEquals(60, region.getWidth());
        assertEquals(40, region.getHeight());
        assertEquals(Color.WHITE, region.getPixel(30, 10));
        assertEquals(Color.BLUE, region.getPixel(30, 30));
        document.close();

        File text = mFolder.newFile("notes.pdf");
        Files.writeString(text.toPath(), "not a PDF");
        assertFalse(new PdfDocument().load(text.getPath()));
    }

    private static void fill(PDDocument pdf, PDPage page, float red, float green, float blue,
                             float width, float height) throws Exception {
        try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
            content.setNonStrokingColor(red, green, blue);
            content.addRect(0, 0, width, height);
            content.fill();
        }
    }
}
