/*
 * Tests GalleryActivity on files written straight into the received-files directory: a two-page
 * PDF made with PDFBox and a 40x30 PNG, with modification times setting which comes first.
 * openGallery opens the gallery from the drawer as a user would. waitForScreen draws frames until
 * exactly the expected arrows and progress bar are shown and the image on screen has loaded at the
 * expected size; shownImage finds that image by matching window positions down the view tree. The
 * tests cover swiping between files, dragging between PDF pages, sharing and going back.
 */
package com.teldetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    @Rule
    public final AppHarness mApp = new AppHarness(true);

    @Test
    public void pagesFilesAcrossAndPdfPagesDownAndSharesThem() throws Exception {
        WelcomeActivity welcome = mApp.acceptLicence();
        // With no received file yet, the drawer has no Gallery entry.
        assertTrue(drawerItems(welcome, "Gallery").isEmpty());

        // The PDF is the newest file, so the first one shown. Its small page 1 (320x240 pixels) is
        // decoded whole (PdfDecoder), its tall page 2 (800x2400) in tiles (PdfRegionDecoder).
        receivedPdf(2000);
        // An older time than the PDF's, so the image comes second.
        receivedImage(1000);
        GalleryActivity gallery = openGallery(welcome);
        View pager = gallery.findViewById(R.id.horizontal_pager);
        // The first PDF page shows down (a page below), right (a file beside it) and the progress
        // bar.
        waitForScreen(gallery, "320x240", "down right progressBar");
        assertTrue(gallery.findViewById(R.id.share).isShown());
        // A horizontal swipe on a PDF page goes to the next file and back.
        AppHarness.swipe(pager, 300, 200, 20, 200);
        waitForScreen(gallery, "40x30", "left");
        AppHarness.swipe(pager, 20, 200, 300, 200);
        waitForScreen(gallery, "320x240", "down right progressBar");

        // Part way up, page 1 leaves at the top and page 2 follows right below it, in one column.
        AppHarness.touch(pager, MotionEvent.ACTION_DOWN, 160, 400);
        // Ten moves of 20 pixels each, from 380 up to 200, with the finger still down.
        for (int y = 380; y >= 200; y -= 20) {
            AppHarness.touch(pager, MotionEvent.ACTION_MOVE, 160, y);
        }
        ViewGroup pages = gallery.findViewById(R.id.vertical_pager);
        // Window positions, so the pages can be compared with the pager itself.
        int[] first = location(pages.getChildAt(0));
        int[] second = location(pages.getChildAt(1));
        assertTrue(first[1] < location(pages)[1]);
        // The second page sits exactly one pager height below the first.
        assertEquals(pages.getHeight(), second[1] - first[1]);
        assertEquals(location(pages)[0], first[0]);
        assertEquals(first[0], second[0]);
        // The progress bar is hidden while the finger is dragging.
        assertFalse(gallery.findViewById(R.id.progressBar).isShown());
        // Dragging on to 20 and lifting there takes the pager to page 2, which shows up instead of
        // down.
        AppHarness.touch(pager, MotionEvent.ACTION_MOVE, 160, 20);
        AppHarness.touch(pager, MotionEvent.ACTION_UP, 160, 20);
        waitForScreen(gallery, "800x2400", "up right progressBar");

        // Swiping across from page 2 still moves to the next file.
        AppHarness.swipe(pager, 300, 200, 20, 200);
        waitForScreen(gallery, "40x30", "left");

        gallery.findViewById(R.id.share).performClick();
        // Share starts a chooser; its EXTRA_INTENT holds the ACTION_SEND intent for the image on
        // screen, served by the file provider from the received directory.
        Intent send = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals(Uri.parse("content://com.teldetor.mobile.fileprovider/received/photo.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void showsArrowsOfTheShownFileAndGoesBackFileByFile() throws Exception {
        // Here the image is the newer file, so it is shown first.
        receivedImage(2000);
        receivedPdf(1000);
        GalleryActivity gallery = openGallery(mApp.acceptLicence());
        // The PDF beside the image has told its page 0 of 2: the image shows no down arrow.
        waitForScreen(gallery, "40x30", "right");
        // The swipe lands on the PDF's first page, which now has the left arrow instead of the
        // right.
        AppHarness.swipe(gallery.findViewById(R.id.horizontal_pager), 300, 200, 20, 200);
        waitForScreen(gallery, "320x240", "down left progressBar");

        // Back returns one file at a time; only back on the first file finishes the activity.
        gallery.onBackPressed();
        waitForScreen(gallery, "40x30", "right");
        assertFalse(gallery.isFinishing());
        gallery.onBackPressed();
        assertTrue(gallery.isFinishing());
    }

    private static void receivedPdf(long modified) throws Exception {
        // A fixed name, so a second call overwrites the file; the pages are 40x30 and 100x300 in
        // PDF units.
        File file = new File(Log.receivedFilesDirectory, "report.pdf");
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage(new PDRectangle(40, 30)));
            document.addPage(new PDPage(new PDRectangle(100, 300)));
            document.save(file);
        }
        // Only the order of the times matters; setLastModified takes milliseconds.
        file.setLastModified(modified * 1000000);
    }

    private static void receivedImage(long modified) throws Exception {
        File file = new File(Log.receivedFilesDirectory, "photo.png");
        // A blank 40x30 RGB image saved as PNG.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
        file.setLastModified(modified * 1000000);
    }

    private static ArrayList<View> drawerItems(WelcomeActivity welcome, String text) {
        welcome.findViewById(R.id.menu).performClick();
        // The main looper is run so the drawer has opened and laid out its items before they are
        // searched.
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> items = new ArrayList<>();
        welcome.findViewById(R.id.nav_view).findViewsWithText(items, text, View.FIND_VIEWS_WITH_TEXT);
        return items;
    }

    /** Opens the drawer by the menu button and picks Gallery in it, as a user does. */
    private GalleryActivity openGallery(WelcomeActivity welcome) {
        // The welcome screen asks for the login screen first; the user comes back from it.
        AppHarness.waitFor("the login screen", () -> shadowOf(welcome).getNextStartedActivity() != null);
        ((View) drawerItems(welcome, "Gallery").get(0).getParent()).performClick();
        // getNextStartedActivity takes an intent off the queue, so the wait above has already used
        // up the login screen and the next activity started is the gallery.
        return (GalleryActivity) mApp.next(welcome).get();
    }

    /**
     * Draws frames until the gallery is at rest with the file or page of this size (in pixels)
     * loaded and just these of its arrows and progress shown.
     */
    private static void waitForScreen(GalleryActivity gallery, String size, String shown) {
        View pager = gallery.findViewById(R.id.horizontal_pager);
        // Each check first draws a frame so that layout and scrolling move on between polls.
        AppHarness.waitFor(size + " with " + shown, () -> {
            AppHarness.drawFrame(pager);
            String now = "";
            // Names of the shown views, always in this order, joined by spaces; the result must
            // match exactly, so one extra arrow keeps the wait going.
            for (int id : new int[] {R.id.up, R.id.down, R.id.left, R.id.right, R.id.progressBar}) {
                now += gallery.findViewById(id).isShown() ? " " + gallery.getResources().getResourceEntryName(id) : "";
            }
            SubsamplingScaleImageView image = shownImage(pager);
            // getSWidth and getSHeight give the size of the loaded source image, not the view's.
            return now.trim().equals(shown) && image != null && image.isImageLoaded()
                    && size.equals(image.getSWidth() + "x" + image.getSHeight());
        });
    }

    /** The image view on screen: the page at the pager's place, down through a PDF's pages. */
    private static SubsamplingScaleImageView shownImage(View view) {
        // Descends to the child placed at the group's own top-left corner, the one on screen;
        // while the pager is between pages no child matches, null comes back and waitForScreen
        // keeps waiting.
        if (view instanceof SubsamplingScaleImageView) {
            return (SubsamplingScaleImageView) view;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (Arrays.equals(location(group), location(group.getChildAt(i)))) {
                return shownImage(group.getChildAt(i));
            }
        }
        return null;
    }

    /**
     * The view's top-left corner in window coordinates, as x then y.
     */
    private static int[] location(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return at;
    }
}
