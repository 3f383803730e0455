/*
 * Unit checks for the static helpers in Utils and Log: e-mail and phone validation, phone number
 * forms by country, the file filters used for uploads and the gallery, ordering of received files,
 * MD5 of a file, EXIF degree strings, image type sniffing and batch ids. Some helpers read the
 * static Log.countryCode or Log.receivedFilesDirectory, so the test sets them and restoreLog puts
 * back the values captured when the test instance was built. Files are made in a per-test
 * temporary folder with a chosen modification time.
 */
package com.teldetor.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * JUnit builds a new instance for each test, so these hold the values that were in force
     * before that test changed them.
     */
    private final String mCountryCode = Log.countryCode;
    private final String mReceivedFilesDirectory = Log.receivedFilesDirectory;

    @After
    public void restoreLog() {
        Log.countryCode = mCountryCode;
        Log.receivedFilesDirectory = mReceivedFilesDirectory;
    }

    private File file(File dir, String name, String content, long modified) throws IOException {
        final File file = new File(dir, name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        // The ordering test depends on these times, so a filesystem that refuses to set them fails
        // here rather than giving a misleading order later.
        assertTrue(file.setLastModified(modified));
        return file;
    }

    @Test
    public void validatorsTakeNullAndRejectMalformedValues() {
        Log.countryCode = "fr";
        assertTrue(Utils.isEmailValid("jane.doe@example.com"));
        assertFalse(Utils.isEmailValid(null));
        assertFalse(Utils.isEmailValid(""));
        assertFalse(Utils.isEmailValid("jane.doe"));
        assertFalse(Utils.isEmailValid("jane@"));
        assertFalse(Utils.isEmailValid("jane doe@example.com"));

        // As typed (with the formatter's spaces), national or international.
        assertTrue(Utils.isPhoneNumberValid("0612345678"));
        assertTrue(Utils.isPhoneNumberValid("06 12 34 56 78"));
        assertTrue(Utils.isPhoneNumberValid("+33 6 12 34 56 78"));
        assertTrue(Utils.isPhoneNumberValid("+1 201-555-0123"));
        assertFalse(Utils.isPhoneNumberValid(null));
        assertFalse(Utils.isPhoneNumberValid(""));
        assertFalse(Utils.isPhoneNumberValid("0612"));
        // Four digits are too few and fifteen are too many for a valid number.
        assertFalse(Utils.isPhoneNumberValid("061234567890123"));
        // The phone library would read past letters and a trailing word: the rule does not.
        assertFalse(Utils.isPhoneNumberValid("06 12 34 56 78 abc"));
        assertFalse(Utils.isPhoneNumberValid("06ab345678"));
        assertFalse(Utils.isPhoneNumberValid("33+612345678"));
        // A national number is read in the user's country.
        Log.countryCode = "us";
        assertTrue(Utils.isPhoneNumberValid("(201) 555-0123"));
        // With the country set to "us", a French national number no longer passes, while a US
        // number in its national form does.
        assertFalse(Utils.isPhoneNumberValid("0612345678"));
    }

    @Test
    public void phoneNumberFormsAgreeWithTheCountryCode() {
        Log.countryCode = "fr";
        // The country code drives both the dialling prefix and the national reading; "fr" gives
        // "33", "US" in capitals gives "1", and an unknown or null country gives null.
        Log.phoneCountryCode = Utils.getPhoneCountryCode(Log.countryCode);
        assertEquals("33", Log.phoneCountryCode);
        assertEquals("1", Utils.getPhoneCountryCode("US"));
        assertNull(Utils.getPhoneCountryCode("zz"));
        assertNull(Utils.getPhoneCountryCode(null));

        // What the phone number screen returns, then what WelcomeActivity keeps and saves.
        final String typed = Utils.formatPhoneNumber("06 12-34.56 78");
        assertEquals("0612345678", typed);
        assertEquals("0612345678", Utils.fixPhoneNumber(typed, false));
        // The international form drops the leading 0 and prefixes "+" and the country code, so
        // "0612345678" becomes "+33612345678".
        assertEquals("+" + Log.phoneCountryCode + "612345678", Utils.fixPhoneNumber(typed, true));
        assertEquals("0612345678", Utils.fixPhoneNumber("+33 6 12 34 56 78", false));
        assertEquals("+33612345678", Utils.fixPhoneNumber("+33612345678", true));
        // A saved number is valid again and fixed to itself.
        for (boolean international : new boolean[] {false, true}) {
            // Each saved form is checked against the validator and against fixPhoneNumber itself,
            // so fixing it again changes nothing.
            final String fixed = Utils.fixPhoneNumber(typed, international);
            assertTrue(Utils.isPhoneNumberValid(fixed));
            assertEquals(fixed, Utils.fixPhoneNumber(fixed, international));
        }
        // A foreign number keeps its country even in the national form.
        assertEquals("+12015550123", Utils.fixPhoneNumber("+1 201-555-0123", false));
        // Unreadable numbers are left as they are.
        assertNull(Utils.fixPhoneNumber(null, true));
        assertEquals("hello", Utils.fixPhoneNumber("hello", true));
        // Without a country code, France as in PhoneNumberFragment.
        Log.countryCode = null;
        assertEquals("+33612345678", Utils.fixPhoneNumber("0612345678", true));
    }

    @Test
    public void batchFilterKeepsUploadsAndLeavesOutTheFilesWebClientReads() throws IOException {
        final File batch = mFolder.newFolder("batch");
        final String[] names = {"1700000000000.jpg", "1700000000000.jpg.txt", "1700000000001.png",
                "IMG_1.JPG", "comments.txt", "emails.txt", "whiteboard.txt", "logs.txt",
                "20240101-120000.log", "received.pdf", "notes.txt"};
        for (String name : names) {
            file(batch, name, "x", 1000);
        }

        // Of the eleven names, the upload filter keeps the three images in any case, comments.txt
        // and the timestamped .log. It leaves out the .jpg.txt file, the other .txt files and the
        // PDF.
        final Set<String> uploads = new HashSet<>(Arrays.asList(batch.list(new Utils.ImageAndLogsFilter())));
        assertEquals(new HashSet<>(Arrays.asList("1700000000000.jpg", "1700000000001.png", "IMG_1.JPG",
                "comments.txt", "20240101-120000.log")), uploads);

        // A whiteboard batch sends its photos only; the gallery also shows PDFs.
        final Set<String> photos = new HashSet<>(Arrays.asList(batch.list(new Utils.PhotosFilter())));
        // The photo filter keeps the same three images and adds the PDF, with no text or log
        // files.
        assertEquals(new HashSet<>(Arrays.asList("1700000000000.jpg", "1700000000001.png", "IMG_1.JPG",
                "received.pdf")), photos);
    }

    @Test
    public void receivedFilesAreListedMostRecentFirst() throws IOException {
        final File received = mFolder.newFolder("photos");
        Log.receivedFilesDirectory = received.getAbsolutePath();
        file(received, "old.jpg", "x", 1000000);
        file(received, "document.pdf", "x", 3000000);
        file(received, "document.pdf.txt", "x", 4000000);
        // Same time: the name, which is the time for photos, decides.
        file(received, "1700000000001.png", "x", 2000000);
        file(received, "1700000000002.png", "x", 2000000);

        // Expected order by modification time, newest first: document.pdf at 3000000, then the two
        // PNGs at 2000000, with the higher name first, then old.jpg at 1000000. The
        // document.pdf.txt file, though newest at 4000000, is not listed.
        final File[] files = Log.listReceivedFiles();
        final String[] order = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            order[i] = files[i].getName();
        }
        assertArrayEquals(new String[] {"document.pdf", "1700000000002.png", "1700000000001.png", "old.jpg"}, order);
    }

    @Test
    public void md5IsTheHexDigestOfTheFile() throws IOException {
        final File dir = mFolder.getRoot();
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils.md5(file(dir, "abc.jpg", "abc", 1000).getPath()));
        // A zero byte keeps its two digits.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Utils.md5(file(dir, "empty.log", "", 1000).getPath()));
        // A path with no file gives null, not an exception.
        assertNull(Utils.md5(new File(dir, "missing.jpg").getPath()));
    }

    @Test
    public void degreesToDmsGivesExifRationals() {
        // Worked example: 48.858222 gives 48 degrees, then 0.858222 × 60 = 51.49332 gives 51
        // minutes, then 0.49332 × 60 = 29.5992 seconds, kept as thousandths, 29599/1000.
        assertEquals("48/1,51/1,29599/1000", Utils.degreesToDMS(48.858222));
        // The sign goes to the reference tag.
        assertEquals("2/1,17/1,40200/1000", Utils.degreesToDMS(-2.2945));
        assertEquals("0/1,0/1,0/1000", Utils.degreesToDMS(0));
        // Seconds rounding to 60 carry into the minutes and degrees.
        assertEquals("11/1,0/1,0/1000", Utils.degreesToDMS(10.9999999));
    }

    @Test
    public void extensionComesFromTheContent() {
        assertEquals("jpg", Utils.getExtensionFromContent(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0}));
        assertEquals("png", Utils.getExtensionFromContent(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n'}));
        assertEquals("webp", Utils.getExtensionFromContent("RIFF\0\0\0\0WEBPVP8 ".getBytes(StandardCharsets.US_ASCII)));
        assertNull(Utils.getExtensionFromContent("RIFF\0\0\0\0WAVEfmt ".getBytes(StandardCharsets.US_ASCII)));
        assertNull(Utils.getExtensionFromContent("%PDF-1.4".getBytes(StandardCharsets.US_ASCII)));
        // A header cut too short, an empty array and null all give null rather than throwing.
        assertNull(Utils.getExtensionFromContent(new byte[] {(byte) 0xFF, (byte) 0xD8}));
        assertNull(Utils.getExtensionFromContent(new byte[0]));
        assertNull(Utils.getExtensionFromContent(null));
        // Every extension given is one both filters take.
        for (String ext : new String[] {"jpg", "png", "gif", "bmp", "webp"}) {
            assertTrue(new Utils.PhotosFilter().accept(null, "1." + ext));
            assertTrue(new Utils.ImageAndLogsFilter().accept(null, "1." + ext));
        }
    }

    @Test
    public void batchIdIsNewEachTime() {
        final Set<String> ids = new HashSet<>();
        for (int i = 0; i < 200; i++) {
            final String id = Utils.getNewBatchId();
            // Each of 200 ids holds only digits and dashes, and the set refuses a repeat, so two
            // calls never gave the same id.
            assertTrue(id, id.matches("[0-9-]+"));
            assertTrue(id, ids.add(id));
        }
    }
}
