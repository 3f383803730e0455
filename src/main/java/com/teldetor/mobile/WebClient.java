/*
 * Queues HTTP commands and sends them from one background thread to an internal endpoint, an
 * external endpoint, or an upload URL learned at login. Callers build Command objects for login,
 * coordinates, device details and batch uploads, and addCommand appends them to a shared
 * concurrent queue. Each pass of the worker loop picks one eligible command and sends it with
 * sendCommand, which resolves its URL and routes it either to a GET or to a HEAD followed by
 * chunked PUTs, all performed by openUrl. parseJson reads the replies: it updates login state,
 * endpoints, intervals and the upload URL, deletes confirmed files and batches, and posts results
 * to the UI through weakly held Handlers. While connected the loop also sends "none" keep-alives
 * when an endpoint's interval elapses; while disconnected and checking, it probes the internal
 * endpoint instead.
 */
package com.teldetor.mobile;

import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.exifinterface.media.ExifInterface;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Meant to be used through the single instance in sInstance, built by createInstance and torn down
 * by releaseInstance.
 */
public class WebClient {

	/**
	 * releaseInstance stops the worker but leaves this field set, so a later createInstance
	 * returns early and keeps the same object.
	 */
	public static WebClient sInstance;

	/**
	 * One queued request: the query string, the target site and, for uploads, the file, its byte
	 * range, its checksum and batch progress figures. It is an inner class so process and
	 * processError can read the client's endpoints, upload URL and connection flags.
	 */
	private class Command {
		final static int SITE_NONE		= 0; /** For initialisation */
		final static int SITE_INTERNAL	= 1; /** For internal endpoint */
		final static int SITE_EXTERNAL	= 2; /** For external endpoint */
		/**
		 * This is 1 | 2 | 4 = 7, so it includes the upload bit. getNextCommand tests (site & mask)
		 * != 0, so this mask matches commands for every site, while the SITE_INTERNAL mask matches
		 * internal ones only.
		 */
		final static int SITE_ANY		= SITE_INTERNAL | SITE_EXTERNAL | 4; /** For any endpoint */
		final static int SITE_UPLOAD	= 4; /** Specific for upload endpoint */

		String query;
		String method;
		String url;
		File file;
		String filename;
		InputStream in;
		OutputStream out;
		/**
		 * offset is the next byte to send, or the length the server reports it holds; size is the
		 * bytes left in the current chunk; total is the file length.
		 */
		long offset = 0;
		long size = 0;
		long total = 0;
		/**
		 * md5 is the local checksum, computed in process; headMd5 is the Content-MD5 header
		 * returned by the HEAD request.
		 */
		String md5, headMd5;
		String mime;
		/**
		 * Raw reply body in whatever format it came; parseJson, parseXml and parseText decide what
		 * it is.
		 */
		String json;
		/**
		 * Counts silent retries for processError; sendGet resets it after any reply is read.
		 */
		int errors = 0;
		int site = SITE_NONE;
		String batch;
		/**
		 * batchOffset is the summed size of the earlier files of the same batch, and batchTotal is
		 * the size of the whole batch, so progress can span every file.
		 */
		long batchOffset = 0;
		long batchTotal = 0;
		/**
		 * A waiting command is skipped by getNextCommand until updateBatchCommands has set its
		 * batch figures and cleared this flag.
		 */
		boolean waiting = false;

		/**
		 * With a null query every field keeps its default, so query and method stay null and site
		 * stays SITE_NONE. Upload commands that carry a file switch to PUT, record the file
		 * length, and derive a MIME type before the user parameter is appended.
		 */
		Command(String query, String file, int site, String batch) {
			if (query == null) {
				return;
			}
			this.query = query;
			this.method = "GET";
			this.site = site;
			this.batch = batch;
			if (site == SITE_UPLOAD) {
				if (file != null) {
					this.method = "PUT";
					this.file = new File(file);
					offset = 0;
					total = this.file.length();
					// A first chunk of one buffer; sendPut sets size again before each request.
					size = BUFFER_SIZE;
					this.filename = this.file.getName();
					// Any name containing ".log" counts, so "app.log.1" is also sent as
					// text/plain.
					if (this.filename.contains(".log")) {
						this.mime = "text/plain";
					} else {
						BitmapFactory.Options options = new BitmapFactory.Options();
						// Bounds-only decoding reads just the header, filling outMimeType without
						// allocating pixels; for a file BitmapFactory cannot decode it stays null,
						// and openUrl then sends no Content-Type.
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(file, options);
						this.mime = options.outMimeType;
					}
					this.query += "&filename=" + this.filename;
				}
				if (this.batch != null) {
					this.query += "&batch=" + this.batch;
				}
			}
			// The user is read now, at construction, so changing the login later does not alter
			// commands that are already queued.
			this.query += getUserParameter();
		}

		/**
		 * Resolves the target URL just before sending; false makes sendCommand drop the command
		 * from the queue. Upload commands keep the first upload URL they see, while other sites
		 * take the current endpoint on every call.
		 */
		boolean process() {
			if (this.site == SITE_UPLOAD) {
				if (mUploadUrl != null && this.url == null) {
					this.url = mUploadUrl;
				}
				if (this.url == null) {
					return false;
				}
				// Guarded by md5 being null, so once a checksum has been computed a retry does not
				// append the checksum and location fragment again.
				if (this.md5 == null && this.file != null && this.filename != null) {
					String src = this.file.getAbsolutePath();
					this.md5 = Utils.md5(src);
					if (this.md5 != null) {
						this.query += "&md5=" + this.md5;
					}
					this.query += readOfflineInformation(src);
				} else if (this.batch != null && this.filename == null) {
					String batchDir = Log.getBatchDirectory(this.batch);
					this.query += readOfflineInformation(batchDir + "/emails");
				}
				return true;
			} else {
				// Any site other than internal, including SITE_NONE, uses the external endpoint; a
				// null endpoint makes the command be dropped.
				this.url = site == SITE_INTERNAL ? mInternalEndpoint : mExternalEndpoint;
				return this.url != null;
			}
		}

		/**
		 * Removes the sidecar path + ".txt" and then the file. Returns true when the file is gone,
		 * whether deleted now or already absent, and false when there is no file or deletion
		 * failed. file is nulled after a delete, so a second call returns false.
		 */
		boolean deleteFile() {
			if (file == null) {
				return false;
			}
			// A failure to delete the sidecar is only logged; the result depends on the main file
			// alone.
			File offlineFile = new File(file.getAbsolutePath() + ".txt");
			if (offlineFile.exists() && !offlineFile.delete()) {
				Log.e("Couldn't delete " + offlineFile.getAbsolutePath());
			}
			if (file.exists()) {
				if (!file.delete()) {
					Log.e("Couldn't delete " + file.getAbsolutePath());
				} else {
					file = null;
					return true;
				}
			} else {
				return true;
			}
			return false;
		}

		boolean processFile() {
			return deleteFile();
		}

		/**
		 * Returns whether the command may be retried. Counting only happens while connected and
		 * not checking: six failures return true, and the sixth also reports the error through
		 * sendError; the seventh reports again and returns false. Outside that state it always
		 * returns true.
		 */
		boolean processError(String error) {
			// The test is > 0 because "cmd=none" follows the leading "?", so keep-alives are never
			// retried.
			if (this.query.indexOf("cmd=none") > 0) {
				return false;
			}
			if (mConnected && !mCheckConnection) {
				/* Under normal conditions, the command is not completed so we can resend it */
				if (this.errors >= 5) {
					sendError(error);
				}
				if (this.errors > 5) {
					return false;
				}
				Log.e("WebClient silent error: " + error);
				this.errors++;
			}
			return true;
		}

		@Override
		public String toString() {
			return this.query;
		}
	}

	/**
	 * Shared between calling threads and the worker. Iteration in getNextCommand and
	 * updateBatchCommands and additions in addCommand are synchronized on it; removals in
	 * sendCommand rely on the queue being concurrent.
	 */
	final private ConcurrentLinkedQueue<Command> mCommands = new ConcurrentLinkedQueue<Command>();

	/**
	 * Pause between worker passes; setHighPriority actually sets it to 100 ms or 10 000 ms, and
	 * startThread picks 100.
	 */
	private int mSleep = 10; /** Default 10ms, but 100ms if fast response is needed */

	private static final int	TWO_MINUTES = 120 * 1000;

	/**
	 * Times in ms of the last completed request to each endpoint; zero makes the next pass send a
	 * keep-alive at once.
	 */
	private long mLastCommandTimeExternal = 0;
	private long mLastCommandTimeInternal = 0;
	private boolean mConnected = false;
	/**
	 * Set only once the login reply reaches the main handler; until then getNextCommand picks
	 * internal commands only, and uploadBatch refuses.
	 */
	private boolean mLogged = false;

	private String mLogin;
	private String mPassword;
	private String mExternalEndpoint;
	private String mInternalEndpoint;
	/**
	 * Comes from the login reply, or is "" when absent, and can be replaced by a "url" reply;
	 * hasUploadUrl needs more than five characters.
	 */
	private String mUploadUrl;
	private int mIntervalExternal = DEFAULT_INTERVAL_EXTERNAL;
	private int mIntervalInternal = DEFAULT_INTERVAL_INTERNAL;
	/**
	 * When set, the disconnected loop probes the internal endpoint, and processError stops
	 * counting errors.
	 */
	private boolean mCheckConnection = false;
	private ArrayList<String> mEmails;
	private String mEmailServer;
	private final ArrayList<String> mMultipointContacts = new ArrayList<>();

	/**
	 * Weak references let a finished activity's Handler be collected; init stores a reference to
	 * null, so get() is always callable and each use null-checks the result.
	 */
	private WeakReference<Handler> mMainActivityHandler;
	private WeakReference<Handler> mCurrentActivityHandler;

	private String mPhoneNumber;
	private String mEncodedPhoneNumber;
	private boolean mUsePhoneNumber = false;
	private Location mLastLocation;
	private Location mPreviousLocation;

	/**
	 * Non-null while a worker has been started; stopThread clears it so startThread can create a
	 * new one.
	 */
	private Thread mThread;

	private String mCurrentBatch;
	private boolean mOfflineUseWhiteboard = false;
	private boolean mCoordsInImage = false;
	private int mStatus = Messages.STATUS_NONE;

	/**
	 * Ids of server messages already handled; it grows for the life of the instance, so each id
	 * produces one clear command.
	 */
	private final ArrayList<Integer> mAlreadyProcessedMessages = new ArrayList<>();

	/**
	 * Intervals in ms between keep-alives; login replies can override both.
	 */
	private static final int DEFAULT_INTERVAL_EXTERNAL = 5000;
	private static final int DEFAULT_INTERVAL_INTERNAL = 60000;
	/**
	 * Both the read buffer and the size of one PUT: a 25 000-byte file goes as three requests of
	 * 10 000, 10 000 and 5 000 bytes.
	 */
	private static final int		BUFFER_SIZE = 10000;
	/**
	 * Applied separately to connecting and to reading.
	 */
	private static final int TIME_OUT = 5000;

	static void createInstance() {
		if(sInstance != null) {
			return;
		}
		sInstance = new WebClient();
	}

	static void releaseInstance() {
		if(sInstance != null)
			sInstance.destroy();
	}

	private WebClient() {
		init();
	}

	/**
	 * Wraps null instead of storing null, so the handler references themselves stay non-null.
	 */
	public void init() {
		setMainActivityHandler(null);
		setCurrentActivityHandler(null);
	}

	/**
	 * Also used when a "logout" reply arrives; it interrupts the worker, but the queue and login
	 * fields are kept.
	 */
	private void destroy() {
		init();
		stopThread();
	}

	void setMainActivityHandler(Handler handler) {
		mMainActivityHandler = new WeakReference<>(handler);
	}

	void setCurrentActivityHandler(Handler handler) {
		mCurrentActivityHandler = new WeakReference<>(handler);
	}

	void setInternalEndpoint(String inEndpoint) {
		mInternalEndpoint = inEndpoint;
	}

	/**
	 * Zeroing both times makes the next pass send keep-alives at once. Losing the connection
	 * clears mLogged, so after reconnecting only internal commands run until login is answered
	 * again.
	 */
	void setConnected(boolean connected) {
		mLastCommandTimeInternal = 0; /* Will force immediate commands */
		mLastCommandTimeExternal = 0;
		mConnected = connected;
		if(mLogged && !connected) {
			mLogged = false;
		}
	}

	boolean isConnected() {
		return mConnected;
	}

	boolean shouldPutCoordsInImage() {
		return mCoordsInImage;
	}

	/**
	 * Starts the worker too, so the probe runs even with nothing queued.
	 */
	void checkConnection(boolean check) {
		mCheckConnection = check;
		startThread();
	}

	void setStatus(int status) {
		mStatus = status;
	}

	int getStatus() {
		return mStatus;
	}

	/**
	 * The length test rejects the "" that login stores when no upload_url is sent.
	 */
	private boolean hasUploadUrl() {
		return mUploadUrl != null && mUploadUrl.length() > 5;
	}

	void setOfflineUseWhiteboard(boolean offlineUseWhiteboard) {
		mOfflineUseWhiteboard = offlineUseWhiteboard;
	}

	boolean isOfflineUseWhiteboard() {
		return mOfflineUseWhiteboard;
	}

	/**
	 * Writes a query-string fragment to path + ".txt", later read back by readOfflineInformation
	 * and appended to the upload query, e.g. "&lat=..&long=..&time=..&provider=gps&alt=..&a=..".
	 * The file is written even when the content is empty; the result is that of
	 * Utils.putFileStringContent.
	 */
	private boolean writeOfflineInformation(String path, boolean emails) {
		String content = "";
		Location location = getLastLocation();
		if (location != null) {
			content += "&lat=" + location.getLatitude() + "&long=" + location.getLongitude() + "&time=" + location.getTime() +
					"&provider=" + location.getProvider();
			if (location.hasAltitude()) {
				content += "&alt=" + location.getAltitude();
			}
			if (location.hasAccuracy()) {
				content += "&a=" + location.getAccuracy();
			}
		}
		if (emails) {
			content += getEmailParameter();
		}
		return Utils.putFileStringContent(path + ".txt", content);
	}

	/**
	 * Stamps GPS tags from the last location into the image at path; with no location it does
	 * nothing, and an IO failure is only logged.
	 */
	private void writeExifInformation(String path) {
		try {
			Location location = getLastLocation();
			if (location != null) {
				Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
				calendar.setTimeInMillis(location.getTime());
				final Date date = calendar.getTime();
				final SimpleDateFormat timeStampFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
				final SimpleDateFormat dateStampFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
				// EXIF GPS time and date are in UTC
				timeStampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				dateStampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				final ExifInterface ei = new ExifInterface(path);
				ei.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, timeStampFormat.format(date));
				ei.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, dateStampFormat.format(date));
				ei.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, String.valueOf(location.getAltitude()));
				ei.setAttribute(ExifInterface.TAG_GPS_LATITUDE, Utils.degreesToDMS(location.getLatitude()));
				ei.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, Utils.degreesToDMS(location.getLongitude()));
				// The tests are strict, so a latitude of exactly 0 is tagged "S" and a longitude
				// of 0 "W"; the signed value goes to Utils.degreesToDMS.
				if (location.getLatitude() > 0) {
					ei.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
				} else {
					ei.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S");
				}
				if (location.getLongitude() > 0) {
					ei.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
				} else {
					ei.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
				}
				ei.saveAttributes();
			}
		} catch (IOException e) {
			Log.e(e);
		}
	}

	/**
	 * Returns the first line of path + ".txt" only if it starts with "&", otherwise "". A missing
	 * file falls back to the current email parameters, and on an IO error whatever was gathered so
	 * far is returned.
	 */
	private String readOfflineInformation(String path) {
		String content = "";
		try {
			File file = new File(path + ".txt");
			if (file.exists()) {
				FileReader reader = new FileReader(file);
				BufferedReader buffer = new BufferedReader(reader);
				String line = buffer.readLine();
				if (line != null && line.startsWith("&")) {
					content += line;
				}
				reader.close();
			} else {
				/* No offline information file: fall back to the current email parameters */
				content += getEmailParameter();
			}
		} catch (IOException e) {
			Log.e(e);
		}
		return content;
	}

	private String getUserParameter() {
		return "&user=" + (mUsePhoneNumber ? mEncodedPhoneNumber : mLogin);
	}

	/**
	 * The parameter name follows the list size, not the count of valid addresses: with two entries
	 * of which one is invalid, the result is a single "&emails[]=a%40b.c". The server name is
	 * appended without encoding; an empty or null list gives "".
	 */
	private String getEmailParameter() {
		if (mEmails == null || mEmails.size() < 1) {
			return "";
		}
		int nbEmails = mEmails.size();
		String parameter = nbEmails > 1 ? "emails[]" : "email";
		StringBuilder emails = new StringBuilder();
		for (int i = 0; i < nbEmails; i++) {
			if (Utils.isEmailValid(mEmails.get(i))) {
				emails.append("&").append(parameter).append("=").append(Uri.encode(mEmails.get(i)));
			}
		}
		if (mEmailServer != null && !mEmailServer.isEmpty()) {
			emails.append("&server=").append(mEmailServer);
		}
		return emails.toString();
	}

	public String getLogin() {
		return mLogin;
	}

	public String getPassword() {
		return mPassword;
	}

	String getPhoneNumber() {
		return mPhoneNumber;
	}

	Location getLastLocation() {
		return mLastLocation;
	}

	ArrayList<String> getMultipointContacts() {
		return mMultipointContacts;
	}

	public void setLogin(String login) {
		mLogin = login;
	}

	public void setPassword(String password) {
		mPassword = password;
	}

	/**
	 * Encoded once here so getUserParameter can use the number in a query as it is.
	 */
	void setPhoneNumber(String phone) {
		mPhoneNumber = phone;
		mEncodedPhoneNumber = Uri.encode(phone);
	}

	void setUsePhoneNumber(boolean usePhone) {
		mUsePhoneNumber = usePhone;
	}

	void setEmails(ArrayList<String> emails) {
		mEmails = emails;
	}

	void setEmailServer(String server) {
		mEmailServer = server;
	}

	String getCurrentBatch() {
		return mCurrentBatch;
	}

	/**
	 * Sent to the internal site so it can be picked before mLogged is set.
	 */
	public void login() {
		addCommand(new Command("?cmd=login", null, Command.SITE_INTERNAL, null));
	}

	/**
	 * The location is kept even when not sent, since offline sidecars and EXIF use it; null clears
	 * it. Only a fix that isBetterLocation prefers becomes the new baseline, and nothing is queued
	 * without a login.
	 */
	void sendCoordinates(Location l) {
		mLastLocation = l;
		if (l == null) {
			return;
		}
		if (!isBetterLocation(l, mPreviousLocation)) {
			return;
		}
		mPreviousLocation = l;
		if (mLogin == null) {
			return;
		}
		String q = "?cmd=coords&lat=" + l.getLatitude() + "&long=" + l.getLongitude() + "&time=" + l.getTime() +
				"&provider=" + l.getProvider();
		if (l.hasAltitude()) {
			q +=  "&alt=" + l.getAltitude();
		}
		if (l.hasAccuracy()) {
			q +=  "&a=" + l.getAccuracy();
		}
		addCommand(new Command(q, null, Command.SITE_EXTERNAL, null));
	}

	/**
	 * Needs a connection and an upload URL; uploadBatch adds its own checks for each batch.
	 */
	void uploadAllBatches() {
		if (isConnected() && hasUploadUrl()) {
			final ArrayList<String> batches = Log.listBatches();
			if (batches != null) {
				for (final String batch : batches) {
					uploadBatch(batch);
				}
			}
		}
	}

	/**
	 * Compute batchOffset and batch total
	 *
	 * @param batch the batch directory name
	 */
	private void updateBatchCommands(String batch) {
		// Two passes are needed because the total is only known after the first. Waiting files of
		// 100, 200 and 50 bytes get offsets 0, 100 and 300, and each gets batchTotal 350. Clearing
		// waiting then releases them to getNextCommand.
		if (!mConnected) {
			return;
		}
		// addCommand locks the same monitor, so nothing is added between the two passes.
		synchronized(mCommands) {
			if (mCommands.isEmpty()) {
				return;
			}
			long batchOffset = 0;
			long batchTotal = 0;
			for (final Command command : mCommands) {
				if (command != null && command.batch != null && command.filename != null) {
					if (command.batch.equals(batch) && command.waiting) {
						command.batchOffset = batchOffset;
						batchOffset += command.total;
					}
				}
			}
			batchTotal = batchOffset;
			for (final Command command : mCommands) {
				if (command != null && command.batch != null && command.filename != null) {
					if (command.batch.equals(batch) && command.waiting) {
						command.batchTotal = batchTotal;
						command.waiting = false;
					}
				}
			}
		}
	}

	void uploadCurrentBatch() {
		uploadBatch(mCurrentBatch);
	}

	void resetCurrentBatch() {
		mCurrentBatch = null;
	}

	/**
	 * Returns true for one specific server name; otherwise true when an email is set or the
	 * whiteboard is not used offline.
	 */
	boolean mustSendEmail() {
		/* The infinys server always gets the email command */
		if ("infinys".equals(mEmailServer)) {
			return true;
		}
		/* If there is no email defined and the whiteboard should be used, no need to send an extra email */
		return (mEmails != null && !mEmails.isEmpty()) || !isOfflineUseWhiteboard();
	}

	/**
	 * Assigns a new batch id only when none is current; the id stays until resetCurrentBatch. It
	 * always returns true.
	 */
	private boolean createBatch() {
		if (mCurrentBatch != null) {
			return true;
		}
		mCurrentBatch = Utils.getNewBatchId();
		return true;
	}

	/**
	 * Queues a whole batch: one waiting PUT per image or log file, then an email_batch command
	 * whose success reply deletes the batch. The batch proceeds when logs.txt exists or emails.txt
	 * names an address or that server. Returns true once queued, or the deletion result when only
	 * comments are present.
	 */
	boolean uploadBatch(String batch) {
		if(mLogin == null || batch == null || batch.isEmpty() || !mLogged || !hasUploadUrl()) {
			return false;
		}

		String batchDir = Log.getBatchDirectory(batch);
		if (batchDir == null) {
			Log.w("Unable to find batch " + batch + " directory");
			return false;
		}

		File logsFile = new File(batchDir + "/logs.txt");
		String emailsFilePath = batchDir + "/emails.txt";
		String contentEmailsFile = Utils.getFileStringContent(emailsFilePath);

		// A batch with logs.txt but no address in emails.txt still proceeds, because the logs file
		// alone allows it; the warning is only logged.
		boolean canSendEmail = logsFile.exists();
		if (contentEmailsFile != null) {
			if (contentEmailsFile.contains("email=") || contentEmailsFile.contains("emails[]=") ||
					contentEmailsFile.contains("server=infinys")) {
				canSendEmail = true;
			} else {
				Log.w("Batch " + batch + " should be sent by email, but no email found in emails.txt");
			}
		}
		if (!canSendEmail) {
			Log.i("Don't send batch " + batch + " by email");
			return false;
		}

		File dir = new File(batchDir);
		String[] filenames = dir.list(new Utils.ImageAndLogsFilter());
		boolean sendBatch = true;
		boolean hasComments = false;
		if (filenames != null && filenames.length > 0) {
			for(String filename : filenames) {
				if (filename.equals("comments.txt")) {
					hasComments = true;
				}
				String file = batchDir + "/" + filename;
				// Marked waiting so the worker cannot start a file before updateBatchCommands has
				// set its progress figures.
				Command command = new Command("?cmd=upload", file, Command.SITE_UPLOAD, batch);
				command.waiting = true;
				addCommand(command);
			}
		}

		/* If the only file is the comments, we must not send the batch by email */
		if (hasComments && filenames != null && filenames.length == 1) {
			sendBatch = false;
		}
		if (!sendBatch) {
			// Its uploads queued above go with its files
			mCommands.removeIf(command -> batch.equals(command.batch));
			// The batch is removed locally in place of being uploaded; the caller gets the
			// deletion result.
			return Log.deleteBatch(batch);
		}

		updateBatchCommands(batch);

		// A SITE_UPLOAD command with no file stays a GET, and process appends the emails sidecar.
		// getNextCommand returns the first eligible command in insertion order, so this runs only
		// after the file commands ahead of it have left the queue.
		addCommand(new Command("?cmd=email_batch", null, Command.SITE_UPLOAD, batch));
		return true;
	}

	/**
	 * Writes emails.txt or whiteboard.txt with location and emails into the current batch; it does
	 * not create the batch, so with no batch directory it returns false.
	 */
	boolean addTypeTextFileToCurrentBatch() {
		String path = Log.getBatchDirectory(mCurrentBatch);
		if (path != null) {
			String filename = mustSendEmail() ? "/emails" : "/whiteboard";
			return writeOfflineInformation(path + filename, true);
		}
		return false;
	}

	/**
	 * Names the file by the current ms and an extension sniffed from the bytes, then writes a
	 * location sidecar without emails and, for jpg only, EXIF tags. Returns true only if the bytes
	 * were written.
	 */
	boolean addPhotoToCurrentBatch(byte[] photo) {
		if(photo == null) {
			return false;
		}
    	boolean write = false;
    	if (createBatch()) {
    		String path = Log.getBatchDirectory(mCurrentBatch);
    		String ext = Utils.getExtensionFromContent(photo);
			if (path != null && ext != null) {
				path += "/" + System.currentTimeMillis() + "." + ext;
    	        try (FileOutputStream outputStream = new FileOutputStream(path)) {
    	        	outputStream.write(photo, 0, photo.length);
                	outputStream.flush();
                	write = true;
    	        } catch (IOException e) {
					Log.e("Unable to write: " + path);
	    	        Log.c(e);
	    	        write = false;
    	        }
				if(write) {
					writeOfflineInformation(path, false);
					if (ext.equals("jpg")) {
						writeExifInformation(path);
					}
				}
			} else {
				Log.w("Unable to save photo to current batch because batchDirectory is null or file is empty");
			}
    	}
		return write;
	}

    /**
     * Each call overwrites comments.txt; a batch holding only this file is deleted rather than
     * sent by uploadBatch.
     */
    boolean addCommentsToCurrentBatch(String comments) {
    	if (comments == null || comments.isEmpty()) {
    		return false;
    	}
    	boolean write = false;
    	if (createBatch()) {
    		String path = Log.getBatchDirectory(mCurrentBatch);
    		if (path != null) {
    			path += "/comments.txt";
    	        FileOutputStream outputStream;
    	        try {
    		        outputStream = new FileOutputStream(path);
    	        	outputStream.write(comments.getBytes());
                	outputStream.flush();
                	outputStream.close();
                	write = true;
    	        } catch (IOException e) {
					Log.e("Unable to write: " + path);
	    	        Log.c(e);
	    	        write = false;
    	        }
    		}
    	}
    	return write;
    }

	/**
	 * The value is appended without encoding; nothing is queued until the external endpoint is
	 * known from login.
	 */
	void deviceInformation(String parameter, String value) {
		if (mLogin == null || mExternalEndpoint == null || parameter == null || value == null) {
			return;
		}
    	String q = "?cmd=device&" + parameter + "=" + value;
        addCommand(new Command(q, null, Command.SITE_EXTERNAL, null));
	}

	/**
	 * Unlike the single-value form this does not check the external endpoint; entries with a null
	 * key or value are skipped.
	 */
	void deviceInformation(Map<String, String> map) {
		if(mLogin == null || map == null || map.isEmpty()) {
			return;
		}
		StringBuilder q = new StringBuilder("?cmd=device");
		for(String key : map.keySet()) {
			String value = map.get(key);
			if(key != null && value != null) {
				q.append("&").append(key).append("=").append(value);
			}
		}
		addCommand(new Command(q.toString(), null, Command.SITE_EXTERNAL, null));
	}

	/**
	 * Returns false when disconnected or when getEmailParameter yields "", which also happens when
	 * every address is invalid and no server is set.
	 */
	boolean sendRtmpLinkByEmail() {
		if(!mConnected) {
			return false;
		}
		String emailParameter = getEmailParameter();
    	if("".equalsIgnoreCase(emailParameter)) {
			return false;
		}
    	String q = "?cmd=email_rtmp_link" + emailParameter;
        addCommand(new Command(q, null, Command.SITE_EXTERNAL, null));
        return true;
	}

	/** Determines whether one Location reading is better than the current Location fix
	 * @param location  The new Location that you want to evaluate
	 * @param currentBestLocation  The current Location fix, to which you want to compare the new one
	 * */
	private boolean isBetterLocation(Location location, Location currentBestLocation) {
		// Examples: a fix 3 min newer wins outright. A fix 30 s newer with accuracy 50 against 20
		// has a delta of 30, so it is less accurate but not by over 200, and it wins only from the
		// same provider.
		if (currentBestLocation == null) {
			/* A new location is always better than no location */
			return true;
		}

		/* Check whether the new location fix is newer or older */
		long timeDelta = location.getTime() - currentBestLocation.getTime();
		boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
		boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
		boolean isNewer = timeDelta > 0;

		/* If it's been more than two minutes since the current location
		 * use the new location */
		if (isSignificantlyNewer) {
			return true;
			/* If the new location is more than two minutes older, it must be worse */
		} else if (isSignificantlyOlder) {
			return false;
		}

		/* Check whether the new location fix is more or less accurate */
		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		/* Check whether both come from the same provider */
		boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

		/* Determine location quality using a combination of timeliness and accuracy */
		if (isMoreAccurate) {
			return true;
		} else if (isNewer && !isLessAccurate) {
			return true;
		} else return isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
	}

	/** Checks whether two providers are the same */
	private boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	/**
	 * Starts at most one worker; each start sets the 100 ms pause, and the thread runs passes
	 * until interrupted. The priority is lowered after start.
	 */
	private void startThread() {
		if(mThread != null) {
			return;
		}
		setHighPriority(true);
		mThread = new Thread("WebClient thread") {
    		@Override
    		public void run() {
                while(!this.isInterrupted()) {
                    processCommands();
                    try {
						// An interrupt during sleep, or one pending when sleep is called, ends the
						// loop.
						sleep(mSleep);
					} catch (InterruptedException e) {
						break;
					}
                }
    		}
    	};
    	mThread.start();
    	mThread.setPriority(Thread.MIN_PRIORITY);
	}

	private void stopThread() {
        if (mThread != null) {
        	mThread.interrupt();
        	// Clearing the field lets the next startThread create a fresh worker even if the old
        	// one is still finishing a pass.
        	mThread = null;
        }
	}

	/**
	 * While disconnected the command is dropped with an error log, so the queue only grows while
	 * connected. Adding also starts the worker if none is running.
	 */
	private void addCommand(Command c) {
		if(!mConnected) {
			Log.e("Unable to send command " + c + " because not connected");
			return;
		}
		synchronized(mCommands) {
			mCommands.add(c);
			mCommands.notifyAll();
		}
		startThread();
	}

	/**
	 * Sets a 100 ms or 10 s pause between worker passes.
	 */
	void setHighPriority(boolean highPriority) {
		mSleep = highPriority ? 100 : 10 * 1000;
	}

	/**
	 * Posts WEB_ERROR with the text to the current activity if it is still alive; the error is
	 * logged either way.
	 */
	private void sendError(String error) {
    	Handler handler = mCurrentActivityHandler.get();
        if(handler != null) {
        	Message m = handler.obtainMessage(Messages.WEB_ERROR);
        	Bundle b = new Bundle();
        	b.putString("error", error);
        	m.setData(b);
        	handler.sendMessage(m);
        }
        Log.e("WebClient error: " + error);
	}

	/**
	 * Values are ints, so callers cast long byte counts down.
	 */
	private void sendProgress(int progress, int total) {
		Handler handler = mCurrentActivityHandler.get();
		if(handler != null) {
			Message m = handler.obtainMessage(Messages.VISIO_PROGRESS);
			Bundle b = new Bundle();
			b.putInt("progress", progress);
			b.putInt("total", total);
			m.setData(b);
			handler.sendMessage(m);
		}
	}

	/**
	 * Return codes: 0 for 200 or 206, -1 for a malformed URL, -2 for no connection object, -3 for
	 * no network, an unknown host, a timeout or an IO error, and otherwise the negated status,
	 * e.g. 404 gives -404. A non-null in sends a PUT chunk, a non-null out reads the body into it,
	 * and neither sends a HEAD that sets offset and headMd5.
	 */
	private int openUrl(Command command) {
		int responseCode = -1;
		URL url;
		byte[] data;

		try {
			url = new URL(command.url + command.query);
		} catch (MalformedURLException e) {
			Log.e(e);
			return responseCode;
		}

		// With no active network the request is not attempted at all.
		NetworkInfo networkInfo = WelcomeActivity.getConnectivityManager().getActiveNetworkInfo();
		if(networkInfo == null) {
			Log.e("Network not connected");
			return -3;
		}

		HttpURLConnection connection = Utils.getUrlConnection(url);
		if (connection == null) {
			return -2;
		}

		connection.setConnectTimeout(TIME_OUT);
		connection.setReadTimeout(TIME_OUT);
		connection.setUseCaches(false);
		// Input stays on for a HEAD too: the JDK's connection (Robolectric's host) reads no status
		// without it, and a HEAD reply has no body to read.
		connection.setDoInput(true);
		connection.setDoOutput(command.in != null);

		data = new byte[BUFFER_SIZE];

		if (command.in != null) {
			connection.setDoOutput(true);
			try {
				connection.setRequestMethod("PUT");
			} catch (ProtocolException e) {
				Log.e(e);
			}
			if (command.mime != null) {
				connection.setRequestProperty("Content-Type", command.mime);
			}
			// With offset 10000, size 10000 and total 25000 this gives "bytes 10000-19999/25000";
			// for the last chunk, at offset 20000, min(30000, 25000) - 1 gives 24999.
			connection.setRequestProperty("Content-Range",
					"bytes " + command.offset + "-" + (Math.min(command.offset + command.size, command.total) - 1) + "/" + command.total);
			try {
				OutputStream os = connection.getOutputStream();
				BufferedOutputStream stream = new BufferedOutputStream(os);
				// Reads until the chunk is consumed or the file ends. offset advances as bytes are
				// written, before the server answers, and progress adds batchOffset so one bar
				// covers the whole batch.
				while (command.size > 0) {
					int read = command.in.read(data, 0, Math.min((int) command.size, BUFFER_SIZE));
					if (read == -1) {
						break;
					}
					stream.write(data, 0, read);
					command.size -= read;
					command.offset += read;
					sendProgress((int) (command.batchOffset + command.offset), (int) command.batchTotal);
				}
				stream.flush();
				os.close();
			} catch (IOException e) {
				Log.e(e);
			}
		} else if (command.out == null) {
			try {
				connection.setRequestMethod("HEAD");
			} catch (ProtocolException e) {
				Log.e(e);
			}
			// Identity encoding keeps Content-Length equal to the stored, uncompressed size the
			// resume logic needs.
			connection.setRequestProperty("Accept-Encoding", "identity");
		}

		try {
			responseCode = connection.getResponseCode();
		} catch (UnknownHostException e) {
			Log.e("UnknownHostException in ResponseCode: " + e.getLocalizedMessage());
			connection.disconnect();
			return -3;
		} catch (SocketTimeoutException e) {
			Log.e("SocketTimeoutException in ResponseCode: " + e.getLocalizedMessage());
			connection.disconnect();
			return -3;
		} catch (IOException e) {
			Log.e("IOException in ResponseCode: " + e.getLocalizedMessage());
			connection.disconnect();
			return -3;
		}
		if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
			responseCode = 0;
		} else {
			responseCode = -responseCode;
		}
		if (responseCode == 0) {
			if (command.out != null) {
				try {
					data = Utils.bytesFromInputStream(connection.getInputStream());
					if (data != null) {
						command.out.write(data);
					} else {
						Log.e("Returned input data is null from URL " + url);
					}
				} catch (IOException e) {
					Log.e(e);
				}
			} else {
				// After a HEAD, the server's length is taken as the bytes already uploaded; an
				// unknown length (-1) becomes 0, so the upload restarts from the start.
				command.offset = connection.getContentLength();
				if (command.offset < 0) {
					command.offset = 0;
				}
				command.headMd5 = connection.getHeaderField("Content-MD5");
			}
		}

		connection.disconnect();

		/* Last command received by internal end point ? */
		if (command.url.startsWith(mInternalEndpoint)) {
			mLastCommandTimeInternal = System.currentTimeMillis();
		}

		/* Last command received by external end point ? */
		else if (command.url.startsWith(mExternalEndpoint)) {
			mLastCommandTimeExternal = System.currentTimeMillis();
		}

		return responseCode;
	}

	/**
	 * Asks the upload URL for the stored length and MD5 so an upload can resume. A failed request
	 * resets to offset 0. If the length equals total and the checksums match, the local file is
	 * deleted and sendPut sees it as complete; equal length with a different checksum restarts
	 * from 0, and a shorter length resumes from there.
	 */
	private void sendHead(Command c) {
		if (mUploadUrl == null) {
			return;
		}
		c.url = mUploadUrl;
		int responseCode = openUrl(c);
		if (responseCode < 0) {
			c.offset = 0;
			c.headMd5 = null;
		}
		boolean sameMd5 = c.md5 != null && c.md5.equalsIgnoreCase(c.headMd5);
		boolean completed = c.offset == c.total;
		if (completed && !sameMd5) {
			c.offset = 0;
		} else if (completed) {
			Log.d("Same MD5 for " + c.filename);
			c.processFile();
		}
		Log.d("HEAD returned size " + c.offset + " md5 " + c.headMd5);
    }

	private void closeStream(InputStream inputStream) {
		if (inputStream == null) {
			return;
		}
		try {
			inputStream.close();
		} catch (IOException e) {
			Log.e(e);
		}
	}

    /**
     * Skips to offset, then sends chunk PUTs until total is reached or a request fails, and
     * finally parses the last reply. A command that is already complete returns true so it leaves
     * the queue.
     */
    private boolean sendPut(Command c) {
  		int responseCode = 0;
		FileInputStream inputStream = null;
    	if(c.offset == c.total) {
    		Log.w("File " + c.filename + " already completed");
    		return true; /* Return true so we process */
    	}
		try {
			inputStream = new FileInputStream(c.file);
			long skipped = inputStream.skip(c.offset);
			if (skipped != c.offset) {
				Log.w("Skipped bytes are different " + skipped + " while " + c.offset + " expected");
			}
		} catch (IOException e) {
			Log.e(e);
			closeStream(inputStream);
			return false;
		}
    	c.in = inputStream;
    	// E.g. offset 0 and total 25000 take three passes; a negative code ends the loop early
    	// with offset left where writing stopped.
    	while(c.offset < c.total && responseCode >= 0) {
            // A fresh buffer for each chunk, so json holds only the latest reply.
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            c.out = out;
    		c.size = BUFFER_SIZE;
            responseCode = openUrl(c);
            c.json = out.toString();
    	}
    	// Resetting both matters because openUrl treats any non-null in as a PUT, and a non-null out
    	// as a GET, where a retry's sendHead needs a HEAD for the server's stored size.
    	c.in = null; /* Reset in case sendPut is executed again later for the same command */
    	c.out = null;
		closeStream(inputStream);
    	if(responseCode < 0) {
    		return false;
    	}
    	return parseJson(c);
    }

    /**
     * Failures on the internal site re-queue the command while processError allows it, mark the
     * client disconnected and start probing, returning false. Failures on other sites are only
     * logged and the body is parsed anyway.
     */
    private boolean sendGet(Command c) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        c.out = out;
        int responseCode = openUrl(c);
        if(responseCode < 0) {
	        if (c.site == Command.SITE_INTERNAL) {
		        if(c.processError(String.format(Locale.US, "HTTP error %d, retrying", -responseCode)) && !mCommands.contains(c)) {
			        addCommand(c);
		        }
		        // This also clears mLogged, so after reconnecting only internal commands run until
		        // login is answered.
		        setConnected(false);
				checkConnection(true);
		        return false;
	        }
        	Log.e(String.format(Locale.US, "HTTP error %d on %s ignored", -responseCode, c.url + c.query));
        }
    	c.json = out.toString();
    	c.errors = 0;
    	// out.toString() is never null, so parseText returns true when the earlier parsers fail;
    	// reaching this line always reports success and removes the command, even after an error
    	// result.
    	return parseJson(c) || parseXml(c) || parseText(c);
    }

	/**
	 * A command leaves the queue when it was sent or when process rejects it; otherwise it stays
	 * for a later pass. For keep-alives, which were never queued, the removal does nothing.
	 */
	private boolean sendCommand(Command c) {
    	if(c.process()) {
    		boolean sent = false;
    		if("PUT".equals(c.method)) {
				// The HEAD comes first so the PUTs resume at the server's stored length.
				sendHead(c);
				sent = sendPut(c);
			} else {
    			sent = sendGet(c);
			}
    		if(sent) {
				mCommands.remove(c);
			}
    		return sent;
    	} else {
    		mCommands.remove(c);
    	}
    	return false;
    }

	/**
	 * Reads "command" and "result", then handles any messages: each new id may request fresh
	 * coordinates or carry a display URL, and is acknowledged by a queued clear command. A
	 * non-zero result runs the command-specific handling and returns true; zero reports the error
	 * and returns false. A missing key throws and ends as false.
	 */
	private boolean parseJson(Command c) {

		if (c.json == null || !c.json.startsWith("{")) {
			return false;
		}

		try {

			JSONObject jObject = new JSONObject(c.json);
			String cmd = jObject.getString("command");
			int res = jObject.getInt("result");
			if (jObject.has("messages")) {
				JSONArray jArray = jObject.getJSONArray("messages");
				boolean refresh = false;
				String url = null;
				for(int idx = 0 ; idx < jArray.length() ; idx++) {
					JSONObject jMessage = jArray.getJSONObject(idx);
					int msgId = jMessage.getInt("id");
					if(!mAlreadyProcessedMessages.contains(msgId)) {
						String type = jMessage.getString("type");
						int endpoint = 0;
						if(jMessage.has("endpoint")) {
							endpoint = jMessage.getInt("endpoint");
						}
						if ("coords".equals(type)) {
							refresh = true;
						} else if ("display".equals(type)) {
							// Only the last display URL in one reply is forwarded.
							url = jMessage.optString("url", "");
						}
						mAlreadyProcessedMessages.add(msgId);
						String clear = "?cmd=clear&message=" + msgId;
						if(endpoint > 0) {
							clear += "&endpoint=" + endpoint;
						}
						addCommand(new Command(clear, null, Command.SITE_EXTERNAL, null));
					}
				}
				if (refresh) {
					Handler handler = mMainActivityHandler.get();
					if (handler != null) {
						handler.sendEmptyMessage(Messages.WEB_SEND_COORDINATES);
					}
				}
				if (url != null) {
					Handler handler = mCurrentActivityHandler.get();
					if (handler != null) {
						Bundle bundle = new Bundle();
						bundle.putString("url", url);
						Message notification = handler.obtainMessage(Messages.WEB_DISPLAY);
						notification.setData(bundle);
						handler.sendMessage(notification);
					}
				}
			}

			// No error !
			if(res != 0) {
				// An error text is logged even on success.
				if (jObject.has("error")) {
					Log.e("WebClient warning: " + jObject.getString("error"));
				}
				switch (cmd) {
					case "login":
						Log.d("Received login from server");
						mLogin = jObject.getString("login");
						String password = jObject.getString("password");
						if(!password.equals("")) {
							mPassword = password;
						}
						String server = jObject.getString("server_host");
						int port = jObject.getInt("server_port");
						// Without an "endpoint" key both endpoints are the same, and
						// processCommands then skips the internal keep-alive.
						mExternalEndpoint = jObject.optString("endpoint", mInternalEndpoint);
						mUploadUrl = jObject.optString("upload_url", "");
						mIntervalExternal = jObject.optInt("interval_endpoint", DEFAULT_INTERVAL_EXTERNAL);
						mIntervalInternal = jObject.optInt("interval_teldetor", DEFAULT_INTERVAL_INTERNAL);
						mOfflineUseWhiteboard = jObject.optBoolean("offline_use_whiteboard", false);
						mCoordsInImage = jObject.optBoolean("coords_in_image", false);
						int audioType = jObject.optInt("audio_type", 2);
						JSONArray contacts = jObject.optJSONArray("multipoint_contacts");
						// AudioClient.sInstance must already exist here; the default audio type is
						// 2.
						AudioClient.sInstance.setAudioType(audioType);
						mMultipointContacts.clear();
						if (contacts != null) {
							int nbContacts = contacts.length();
							for (int idx = 0 ; idx < nbContacts ; idx++) {
								String contact = contacts.getString(idx);
								mMultipointContacts.add(contact);
							}
						}
						Handler handler = mMainActivityHandler.get();
						if(handler != null) {
							Message m = handler.obtainMessage(Messages.WEB_LOGIN);
							Bundle b = new Bundle();
							b.putBoolean("result", true);
							b.putString("server_host", server);
							b.putInt("server_port", port);
							b.putString("endpoint", mExternalEndpoint);
							m.setData(b);
							handler.sendMessage(m);
							handler.sendEmptyMessage(Messages.WEB_DEVICE_INFORMATION);
							// Set only when the main handler is alive, so a login answered with no
							// handler leaves only internal commands pickable.
							mLogged = true;
						} else {
							Log.e("Handler is null");
						}
						break;
					case "logout":
						// Stops the worker; queued commands stay in the queue.
						destroy();
						break;
					case "url":
						mUploadUrl = jObject.getString("upload");
						break;
					case "upload":
						// The local file is deleted only when the server's checksum matches;
						// either way the reply counts as handled, so the command leaves the queue.
						if (c.md5 != null) {
							boolean md5Match = c.md5.equalsIgnoreCase(jObject.getString("md5"));
							Log.d("MD5 ? " + (md5Match ? "yes" : "no"));
							if (md5Match) {
								c.processFile();
								// Once a log upload is confirmed and both Log flags are set, the
								// application is terminated.
								if (Log.crashWithCriticalError && Log.criticalErrorReceived) {
									Log.application.terminateApplication();
								}
							}
						}
						break;
					case "email_batch":
						// Success deletes the batch directory, and progress (0, 0) resets the UI
						// bar.
						Log.deleteBatch(c.batch);
						sendProgress(0, 0);
						break;
				}
				return true;
			}

			// getString throws when "error" is absent, which the catch below turns into false.
			String error = jObject.getString("error");
			Handler handler = mMainActivityHandler.get();
			if("login".equals(cmd) && handler != null) {
				Message m = handler.obtainMessage(Messages.WEB_LOGIN);
				Bundle b = new Bundle();
				b.putBoolean("result", false);
				b.putString("error", error);
				m.setData(b);
				handler.sendMessage(m);
				mLogged = false;
			} else {
				sendError(error);
			}
			return false;

		}
		catch(JSONException e){
			Log.e("Error JSON: " + e.getMessage() + ": " + c.json);
			return false;
		}
	}

	/**
	 * XML is logged and counted as handled, so the command is not retried.
	 */
	private boolean parseXml(Command c) {
		if (c.json != null && c.json.startsWith("<")) {
			Log.e("Received XML: " + c.json);
			return true;
		}
		return false;
	}

	/**
	 * Any non-null body counts as handled; only a null one returns false.
	 */
	private boolean parseText(Command c) {
		if (c.json == null) {
			return false;
		}
		Log.e("Unable to parse JSON text from : " + c.url + c.query);
		Log.e("Received text: " + c.json);
		return true;
	}

	/**
	 * Returns the first non-waiting command, in insertion order, whose site bits meet the mask;
	 * null when disconnected or when none qualifies.
	 */
	private Command getNextCommand(int site) {
		if (!mConnected) {
			return null;
		}
		synchronized(mCommands) {
			if (!mCommands.isEmpty()) {
                for (Command command : mCommands) {
                    if (command != null && (command.site & site) != 0) {
                        if (!command.waiting) {
                            return command;
                        }
                    }
                }
            }
		}
		return null;
	}

	/**
	 * One worker pass: at most one queued command, then keep-alives whose interval has elapsed.
	 * While disconnected it only probes, and only when checking.
	 */
	private void processCommands() {
		Command command;

		if (mConnected) {

			/* Process any commands, only internal ones while not logged */
			command = getNextCommand(mLogged ? Command.SITE_ANY : Command.SITE_INTERNAL);
			if (command != null) {
				sendCommand(command);
			}

			/* Send a command to external endpoint */
			if(mExternalEndpoint != null) {
				if (System.currentTimeMillis() > mLastCommandTimeExternal + mIntervalExternal) {
					// A keep-alive is built fresh and never queued; its reply can still carry
					// messages for parseJson. If it fails on the external site, the failure is
					// only logged.
					command = new Command("?cmd=none", null, Command.SITE_EXTERNAL, null);
					sendCommand(command);
				}
			}

			/* Send a command to internal endpoint */
			if(mInternalEndpoint != null && !mInternalEndpoint.equalsIgnoreCase(mExternalEndpoint)) {
				if (System.currentTimeMillis() > mLastCommandTimeInternal + mIntervalInternal) {
					command = new Command("?cmd=none", null, Command.SITE_INTERNAL, null);
					sendCommand(command);
				}
			}

		} else {

			/* Check if internal endpoint is up once in a while */
			if (mCheckConnection) {
				if (mInternalEndpoint != null) {
					long now = System.currentTimeMillis();
					// Probes are spaced by the external interval, 5000 ms by default; the time
					// below is updated even with no handler, so a missing activity does not cause
					// a probe on every pass.
					if (now > mLastCommandTimeInternal + mIntervalExternal) {
						Handler handler = mMainActivityHandler.get();
						if (handler != null) {
							command = new Command("?cmd=none", null, Command.SITE_INTERNAL, null);
							boolean result = sendCommand(command);
							if (result) {
								// A successful probe stops checking but does not set mConnected;
								// the main activity learns the result from WEB_CHECK_CONNECTION.
								checkConnection(false);
							}
							Message notification = handler.obtainMessage(Messages.WEB_CHECK_CONNECTION);
							Bundle bundle = new Bundle();
							bundle.putBoolean("connection", result);
							notification.setData(bundle);
							handler.sendMessage(notification);
						}
						mLastCommandTimeInternal = System.currentTimeMillis();
					}
				}
			}
		}
	}
}
