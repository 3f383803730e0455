/*
 * Static logging facade that forwards messages at each severity to VisioClientNative and also
 * holds app-wide settings and file locations. Once a critical error is recorded, every level
 * method returns at once without logging. init reads the configuration flags from string
 * resources, picks a base directory, creates its logs, offline and photos subdirectories, prunes
 * old logs and builds the user agent. Offline batches are subdirectories of the offline directory;
 * log files are uploaded by copying them into a new batch and passing its id to WebClient. The
 * directory helpers return null until init has set their paths.
 */
package com.teldetor.mobile;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class Log
{
    /**
     * Set by init from the package manager; stays null if the package lookup fails.
     */
    static String packageName;
    /**
     * Set twice by init, first from PackageInfo and then from BuildConfig, so the BuildConfig
     * value is the one kept.
     */
    static String packageVersion;
    static String packageBuildDate;
    static String appName;
    /**
     * App name used in the user agent: the app_user_agent resource, or the app name with spaces
     * removed when that resource is empty.
     */
    static String appNameFixed;

    static String userAgent;

    /**
     * Set true only at the end of init, after every directory has been created.
     */
    static boolean initialized;

    static boolean tests;
    static boolean useCartMode;
    /**
     * Defaults to true but is overwritten by init from the app_use_phone_number resource;
     * LoginActivity reads it to pick its layout.
     */
    static boolean usePhoneNumber = true;
    static boolean useInternationalPhoneNumber;
    static boolean permissionsRequested;
    static boolean displayLogoInLoginActivity;
    static boolean useErrorWithoutPhoneNumber;
    static boolean useCameraSwitch;
    static boolean useCameraFront;
    static boolean useCameraBackWhenCalled;
    /**
     * Not assigned in this class; logVersions reports its value.
     */
    static boolean useVerboseLogs;
    static boolean useReverseLandscapeScreenOrientation;
    static boolean useClickOnScreenPhoto;
    static boolean useEmail;
    static boolean deleteSentFiles = true;
    static boolean deleteReceivedFiles;
    static boolean canHangUp = true;
    static boolean useGps;
    static boolean useContacts;
    static boolean useDTLS = true;
    static boolean useGpsInOfflineMode;
    static boolean offlineUseWhiteboard;

    static String phoneCountryCode;
    static String countryCode;
    static String internalEndpoint;

    static String logsDirectory;
    static String receivedFilesDirectory;
    static String dataDirectory;

    /**
     * Not assigned in this class; when true, a critical error uploads the newest log and may
     * terminate the app.
     */
    static boolean crashWithCriticalError;
    /**
     * Once true, c, e, w, d, v and i all return without logging, so only the first critical
     * error's messages reach the native log.
     */
    static boolean criticalErrorReceived;
    /**
     * Thread that reported the first critical error.
     */
    static Thread criticalErrorThread;

    public static VisioApplication application;

    private static String filesDirectory;
    private static String offlineDirectory;

    /**
     * Upper bound on log files left in the logs directory after deleteOldLogs runs.
     */
    private static final int MAXIMUM_LOG_FILES_TO_KEEP = 10;

    static boolean offlineMode;

    /**
     * Only the first critical error is handled; later calls return at once. If
     * crashWithCriticalError is set, the latest log is uploaded when connected, and the app is
     * terminated only when that upload did not succeed.
     */
    public static void c(final String message)
    {
        if (criticalErrorReceived)
            return;

        // The flag is set before logging; the message still reaches the native logger because it
        // is called directly rather than through e.
        criticalErrorReceived = true;
        criticalErrorThread = Thread.currentThread();
        VisioClientNative.logError(message);
        if (crashWithCriticalError)
        {
            // Stays false when there is no connection, so the app is terminated without attempting
            // an upload.
            boolean upload = false;
            if (WebClient.sInstance.isConnected())
                upload = uploadLastLog();

            if (!upload)
                application.terminateApplication();
        }
    }

    public static void e(final String message)
    {
        if (criticalErrorReceived)
            return;

        VisioClientNative.logError(message);
    }

    public static void w(final String message)
    {
        if (criticalErrorReceived)
            return;

        VisioClientNative.logWarning(message);
    }

    public static void d(final String message)
    {
        if (criticalErrorReceived)
            return;

        VisioClientNative.logDebug(message);
    }

    public static void v(final String message)
    {
        if (criticalErrorReceived)
            return;

        VisioClientNative.logVerbose(message);
    }

    public static void i(final String message)
    {
        if (criticalErrorReceived)
            return;

        VisioClientNative.logInfo(message);
    }

    /**
     * Logs the throwable, one error line per stack frame, then recurses into the cause chain. For
     * an exception with two frames and one cause, this emits the exception line, "Stacktrace:",
     * two "at" lines, "Caused by:", then the same sequence for the cause.
     */
    public static void e(final Throwable e)
    {
        if (criticalErrorReceived)
            return;

        if (e == null)
        {
            e("Unknown exception");
            return;
        }

        e("Exception: " + e);

        final StackTraceElement[] stackTraces = e.getStackTrace();
        e("Stacktrace:");

        for (final StackTraceElement stackTrace : stackTraces)
        {
            e("at " + stackTrace.toString());
        }

        final Throwable cause = e.getCause();
        if (cause != null)
        {
            e("Caused by:");
            // Recursive call; it rechecks criticalErrorReceived, so a chain stops being logged if
            // the flag is set meanwhile.
            e(cause);
        }
    }

    public static void c(final Throwable e)
    {
        if (criticalErrorReceived)
            return;

        // Logged before the flag is set, since e returns immediately once criticalErrorReceived is
        // true.
        e(e);
        criticalErrorReceived = true;
        criticalErrorThread = Thread.currentThread();

        if (crashWithCriticalError)
        {
            boolean upload = false;
            if (WebClient.sInstance.isConnected())
                upload = uploadLastLog();

            if (!upload)
                application.terminateApplication();
        }
    }

    /**
     * Returns false when no base directory exists or a subdirectory cannot be created; fields
     * assigned before the failure keep their values and initialized stays false. Each flag is true
     * only when its resource is exactly "true", so "True" or an empty string yields false.
     */
    public static boolean init(final Context context)
    {
        try
        {
            // A failed lookup is only logged; packageName then stays null and packageVersion is
            // replaced from BuildConfig further down.
            final PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            packageName = pInfo.packageName;
            packageVersion = pInfo.versionName;
        } catch (final PackageManager.NameNotFoundException e)
        {
            e(e);
        }

        offlineMode = "true".equals(context.getString(R.string.app_use_offline_mode));
        usePhoneNumber = "true".equals(context.getString(R.string.app_use_phone_number));
        useCameraSwitch = "true".equals(context.getString(R.string.app_use_camera_switch));
        useCameraFront = "true".equals(context.getString(R.string.app_use_camera_front));
        useCameraBackWhenCalled = "true".equals(context.getString(R.string.app_use_camera_back_when_called));
        useInternationalPhoneNumber = "true".equals(context.getString(R.string.app_use_international_phone_number));
        useErrorWithoutPhoneNumber = "true".equals(context.getString(R.string.app_use_error_without_phone_number));
        displayLogoInLoginActivity = "true".equals(context.getString(R.string.app_display_logo_in_login_activity));
        useEmail = "true".equals(context.getString(R.string.app_use_email));
        deleteSentFiles = "true".equals(context.getString(R.string.app_delete_sent_files));
        deleteReceivedFiles = "true".equals(context.getString(R.string.app_delete_received_files));
        canHangUp = "true".equals(context.getString(R.string.app_can_hang_up));
        useContacts = "true".equals(context.getString(R.string.app_use_contacts));
        useGpsInOfflineMode = "true".equals(context.getString(R.string.app_use_offline_mode_gps));
        offlineUseWhiteboard = "true".equals(context.getString(R.string.app_use_offline_mode_whiteboard));
        tests = "true".equals(context.getString(R.string.app_tests));
        internalEndpoint = context.getString(R.string.preference_endpoint_default);

        // External app storage is preferred; internal files storage is the fallback when external
        // storage is unavailable.
        File folder = context.getExternalFilesDir(null);
        if (folder == null)
        {
            folder = context.getFilesDir();
            if (folder == null)
            {
                e("Unable to get a base directory to write files");
                return false;
            }
        }

        filesDirectory = folder.getAbsolutePath();

        File directory = new File(filesDirectory + "/logs");
        if (!directory.isDirectory())
        {
            if (!directory.mkdirs())
            {
                e("Unable to create folder " + directory.getAbsolutePath());
                return false;
            }
        }

        logsDirectory = directory.getAbsolutePath();

        directory = new File(filesDirectory + "/offline");
        if (!directory.isDirectory())
        {
            if (!directory.mkdirs())
            {
                e("Unable to create folder " + directory.getAbsolutePath());
                return false;
            }
        }

        offlineDirectory = directory.getAbsolutePath();

        directory = new File(filesDirectory + "/photos");
        if (!directory.isDirectory())
        {
            if (!directory.mkdirs())
            {
                e("Unable to create folder " + directory.getAbsolutePath());
                return false;
            }
        }

        receivedFilesDirectory = directory.getAbsolutePath();
        // Always internal storage, whichever base directory was chosen above.
        dataDirectory = context.getFilesDir().getPath();

        // Must run after logsDirectory is set, because listLogs returns null while it is null.
        deleteOldLogs();

        packageVersion = BuildConfig.VERSION_NAME;
        packageBuildDate = context.getString(R.string.app_build_date);
        appName = context.getString(R.string.app_name);
        appNameFixed = context.getString(R.string.app_user_agent);
        // An empty user-agent resource falls back to the app name without spaces, e.g. "My App"
        // becomes "MyApp".
        if (appNameFixed.isEmpty())
        {
            appNameFixed = appName.replace(" ", "");
        }

        // Produces "name/version (Linux; U; Android release; model Build/id)" from the build
        // constants.
        userAgent = appNameFixed + "/" + packageVersion + " (Linux; U; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + " Build/" + Build.ID + ")";

        initialized = true;

        return true;
    }

    static void logVersions()
    {
        i("Package: " + packageName + " " + packageVersion + " (" + packageBuildDate + ")");
        i("Device: " + Build.BRAND + " " + Build.PRODUCT + " (" + Build.BOARD + ")");
        i("OS: Android " + Build.VERSION.RELEASE + " (" + Build.HOST + "/" + Build.ID + ")");
        i("Base directory: " + filesDirectory);
        i("Verbose logs: " + (useVerboseLogs ? "yes" : "no"));
    }

    /**
     * Returns the log file names sorted by name in ascending order, or null before init or when
     * the directory cannot be read. Callers treat the first entries as the oldest and the last as
     * the newest.
     */
    private static String[] listLogs()
    {
        if (logsDirectory == null)
            return null;

        final File directory = new File(logsDirectory);
        final String[] files = directory.list();
        if (files == null)
            return null;

        Arrays.sort(files);

        return files;
    }

    /**
     * Lists only files accepted by Utils.PhotosFilter, ordered by Utils.sortFilesByDate; returns
     * null before init or on a listing failure.
     */
    static File[] listReceivedFiles()
    {
        if (receivedFilesDirectory == null)
            return null;

        final File directory = new File(receivedFilesDirectory);
        final FilenameFilter photosFilter = new Utils.PhotosFilter();
        final File[] files = directory.listFiles(photosFilter);
        if (files == null)
            return null;

        Utils.sortFilesByDate(files);

        return files;
    }

    /**
     * Batch ids are the names of subdirectories of the offline directory; plain files there are
     * ignored.
     */
    static ArrayList<String> listBatches()
    {
        if (offlineDirectory == null)
            return null;

        final File folder = new File(offlineDirectory);
        final String[] children = folder.list();
        if (children == null)
            return null;

        final ArrayList<String> batches = new ArrayList<>();
        for (final String filename : children)
        {
            final File file = new File(offlineDirectory + "/" + filename);
            if (file.isDirectory())
            {
                batches.add(filename);
            }
        }

        return batches;
    }

    /**
     * filename is an absolute path, size is in bytes and date is the last-modified time in epoch
     * milliseconds.
     */
    static class PhotoDetails
    {
        String filename;
        long size;
        long date;
    }

    /**
     * Collects photos from batches that contain a whiteboard.txt marker. As a side effect, a
     * marked batch holding no photo is deleted.
     */
    static ArrayList<PhotoDetails> listOfflinePhotosToSendUsingWhiteboard()
    {
        final ArrayList<String> batches = listBatches();
        if (batches == null)
            return null;

        final ArrayList<PhotoDetails> photos = new ArrayList<>();
        for (final String filename : batches)
        {
            i("Processing batch " + filename);

            final File file = new File(offlineDirectory + "/" + filename + "/whiteboard.txt");
            if (!file.exists())
                continue;

            final File directory = new File(offlineDirectory + "/" + filename);
            final FilenameFilter photosFilter = new Utils.PhotosFilter();
            final String[] files = directory.list(photosFilter);
            if (files == null || files.length < 1)
            {
                deleteBatch(filename);
                continue;
            }

            for (final String photo : files)
            {
                final PhotoDetails photoDetails = new PhotoDetails();
                photoDetails.filename = directory.getAbsolutePath() + "/" + photo;
                final File tmpFile = new File(photoDetails.filename);
                photoDetails.size = tmpFile.length();
                photoDetails.date = tmpFile.lastModified();

                photos.add(photoDetails);
            }
        }

        // Most recent first
        Collections.sort(photos, (o1, o2) -> Long.compare(o2.date, o1.date));

        return photos;
    }

    /**
     * Deletes every direct child of the batch directory and then the directory itself, returning
     * true only if the directory is removed. getBatchDirectory creates a missing directory, so for
     * an unknown id a directory is created and then deleted. A non-empty subdirectory cannot be
     * deleted, so its parent deletion fails as well.
     */
    static boolean deleteBatch(final String filename)
    {
        if (filename == null || filename.isEmpty())
            return false;

        final String directoryName = getBatchDirectory(filename);
        if (directoryName == null)
            return false;

        final File directory = new File(directoryName);
        // A null filter lists every entry.
        final String[] files = directory.list(null);
        if (files != null && files.length > 0)
        {
            for (final String file : files)
            {
                final String completeFilename = directoryName + "/" + file;
                final File tmpFile = new File(completeFilename);
                if (!tmpFile.delete())
                {
                    e("Unable to delete file " + completeFilename);
                }
            }
        }

        if (directory.delete())
            return true;

        e("Unable to delete directory " + directoryName);

        return false;
    }

    /**
     * Deletes the first entries in sorted order until MAXIMUM_LOG_FILES_TO_KEEP remain; with 13
     * logs, indices 0 to 2 are deleted and 10 are kept. A failed delete is logged and is not
     * retried.
     */
    private static void deleteOldLogs()
    {
        final String[] logs = listLogs();
        if (logs == null)
            return;

        final int max = logs.length;
        if (max <= MAXIMUM_LOG_FILES_TO_KEEP)
            return;

        final int maxToDelete = max - MAXIMUM_LOG_FILES_TO_KEEP;

        for (int i = 0; i < maxToDelete; i++)
        {
            final File file = new File(logsDirectory + "/" + logs[i]);
            if (!file.delete())
            {
                e("Unable to delete file " + file.getAbsolutePath());
            }
        }
    }

    static void deleteReceivedFiles()
    {
        final File[] files = listReceivedFiles();
        if (files != null)
        {
            for (final File file : files)
            {
                if (!file.delete())
                {
                    e("Unable to delete file " + file.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Reads a log line by line and joins the lines with "\n", so the result always ends with a
     * newline and CR LF endings become LF. Returns null when the file cannot be read.
     */
    private static String getLogContent(final String filename)
    {
        String text = null;

        BufferedReader br = null;

        try
        {
            final String path = logsDirectory + "/" + filename;
            br = new BufferedReader(new FileReader(path));

            final StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null)
            {
                sb.append(line);
                sb.append("\n");
            }

            text = sb.toString();
        } catch (final IOException e)
        {
            e(e);
        } finally
        {
            if (br != null)
            {
                try
                {
                    br.close();
                } catch (final IOException e)
                {
                    w("Unable to close stream: " + e);
                }
            }
        }

        return text;
    }

    /**
     * Returns the content of the last name in sorted order, or null when there is no log or it
     * cannot be read.
     */
    static String getLastLogContent()
    {
        final String[] logs = listLogs();
        if (logs == null || logs.length < 1)
            return null;

        final int lastLog = logs.length - 1;
        final String name = logs[lastLog];

        return getLogContent(name);
    }

    /**
     * Creates the batch directory if it is missing and returns its absolute path, or null when it
     * cannot be created.
     */
    static String getBatchDirectory(final String batch)
    {
        final File directory = new File(offlineDirectory + "/" + batch);
        if (!directory.isDirectory())
        {
            if (!directory.mkdirs())
            {
                e("Unable to create directory " + directory.getAbsolutePath());
                return null;
            }
        }

        return directory.getAbsolutePath();
    }

    /**
     * Copies the newest log into a new batch directory and returns the result of
     * WebClient.uploadBatch. The return value decides whether a critical error terminates the app.
     */
    private static boolean uploadLastLog()
    {
        final String[] logs = listLogs();
        if (logs == null || logs.length < 1)
            return false;

        final String batch = Utils.getNewBatchId();
        final String batchDirectory = getBatchDirectory(batch);
        if (batchDirectory == null)
            return false;

        final int lastLog = logs.length - 1;
        final String logName = logs[lastLog];
        final String log = logsDirectory + "/" + logName;
        final String logDestination = batchDirectory + "/" + logName;
        if (!copy(log, logDestination))
        {
            e("Unable to copy " + log + " to " + logDestination);
            return false;
        }

        return WebClient.sInstance.uploadBatch(batch);
    }

    /**
     * Copies every log into a new batch and writes logs.txt containing "crash" next to them. The
     * first copy failure ends the method without an upload, and the upload result is ignored.
     */
    static void uploadLogs()
    {
        final String[] logs = listLogs();
        if (logs == null || logs.length < 1)
            return;

        final String batch = Utils.getNewBatchId();
        final String directory = getBatchDirectory(batch);
        if (directory == null)
            return;

        for (final String filename : logs)
        {
            final String path = logsDirectory + "/" + filename;
            final String destination = directory + "/" + filename;
            if (!Log.copy(path, destination))
            {
                Log.e("Unable to copy " + path + " to " + destination);
                return;
            }
        }

        Utils.putFileStringContent(directory + "/logs.txt", "crash");

        WebClient.sInstance.uploadBatch(batch);
    }

    /**
     * Closes a stream, ignoring null and turning a close failure into a warning.
     */
    private static void closeStream(final Closeable closeable)
    {
        if (closeable == null)
            return;

        try
        {
            closeable.close();
        } catch (final IOException e)
        {
            w("Unable to close stream: " + e);
        }
    }

    /**
     * Copies src to dest in 1024-byte chunks, overwriting dest. The loop ends when read returns -1
     * at end of file. An IOException is logged and gives false.
     */
    public static boolean copy(final String src, final String dest)
    {
        FileInputStream is = null;
        OutputStream os = null;

        try
        {
            is = new FileInputStream(src);
            os = new FileOutputStream(dest);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) > 0)
            {
                os.write(buffer, 0, length);
            }

            return true;
        } catch (final IOException e)
        {
            e(e);
        } finally
        {
            // Both streams are closed even when opening the output stream failed.
            closeStream(is);
            closeStream(os);
        }

        return false;
    }

    /**
     * Logs the current Java stack as an error and uploads the newest log when connected. It
     * neither sets the critical flag nor terminates the app, and the logging still goes through e,
     * so it is silent after a critical error.
     */
    public static void nativeCrashed()
    {
        e("Exception in native code");
        // The exception is created only to capture the current stack; it is never thrown.
        final StackTraceElement[] stackTraces = new RuntimeException("").getStackTrace();
        e("Stacktrace:");

        // Skip the frame of this method
        boolean first = false;
        for (final StackTraceElement stackTrace : stackTraces)
        {
            if (!first)
            {
                first = true;
                continue;
            }

            e("at " + stackTrace.toString());
        }

        if (WebClient.sInstance.isConnected())
            uploadLastLog();
    }
}
