// Stand-in for the back-office server that WebClient talks to: a small JDK HTTP server on 127.0.0.1 serving the
// internal endpoint, the external endpoint and the upload URL, with its accounts read from a JSON data file. The
// visio engine stand-in, in the same JVM, checks a login's password against the accounts of the running servers.
package com.teldetor.mobile;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class BackOfficeServer {

	/** One request the server answered: its site ("internal", "external" or "upload"), method and query */
	public static class Received {
		public final String site;
		public final String method;
		public final String cmd;
		public final Map<String, List<String>> params;

		Received(String site, String method, Map<String, List<String>> params) {
			this.site = site;
			this.method = method;
			this.params = params;
			this.cmd = param("cmd");
		}

		/** The first value of a parameter, or null */
		public String param(String name) {
			List<String> values = params.get(name);
			return values == null ? null : values.get(0);
		}

		@Override
		public String toString() {
			return method + " " + site + " " + params;
		}
	}

	private static class ServerMessage {
		final int id;
		final String user;
		final String type;
		final String url;

		ServerMessage(int id, String user, String type, String url) {
			this.id = id;
			this.user = user;
			this.type = type;
			this.url = url;
		}
	}

	private static final List<BackOfficeServer> sRunning = new CopyOnWriteArrayList<>();
	private final List<Map<String, Object>> mAccounts;
	private final File mUploads;
	private final List<Received> mReceived = new ArrayList<>();
	private final List<ServerMessage> mMessages = new ArrayList<>();
	private int mNextMessageId = 1;
	private boolean mAvailable = true;
	private boolean mInterruptUpload = false;
	private HttpServer mServer;
	private String mBaseUrl;

	/**
	 * @param accounts the JSON data file: an array of accounts, each the fields of its login reply plus "phone"
	 * @param uploads the folder where uploads are stored as user/batch/filename
	 */
	@SuppressWarnings("unchecked")
	public BackOfficeServer(File accounts, File uploads) throws IOException {
		mAccounts = (List<Map<String, Object>>) new JsonReader(new String(Files.readAllBytes(accounts.toPath()),
				StandardCharsets.UTF_8)).value();
		mUploads = uploads;
	}

	/** Listens on the loopback address, on any free port */
	public synchronized void start() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
		InetSocketAddress address = mServer.getAddress();
		mBaseUrl = "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/";
		sRunning.add(this);
	}

	/** Whether the password is the one of this login's account on a running server */
	public static boolean checkPassword(String login, String password) {
		for (BackOfficeServer server : sRunning) {
			synchronized (server) {
				Map<String, Object> account = server.findAccount(login);
				if (account != null && account.get("login").equals(login) && account.get("password").equals(password)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Not synchronized: the JDK server waits for a request in progress, which may be waiting for this lock */
	public void stop() {
		sRunning.remove(this);
		mServer.stop(0);
	}

	/** What the preference_endpoint setting points at; the login reply gives the two other URLs */
	public synchronized String getInternalEndpoint() {
		return mBaseUrl + "internal/";
	}

	/** While unavailable, every request is answered 503 and not recorded */
	public synchronized void setAvailable(boolean available) {
		mAvailable = available;
	}

	/** The next upload PUT is refused (503, neither stored nor recorded), as when the link drops during a chunk */
	public synchronized void interruptNextUpload() {
		mInterruptUpload = true;
	}

	/** Sets a field of the user's account, given in its next login reply (e.g. "offline_use_whiteboard") */
	public synchronized void setAccountField(String user, String field, Object value) {
		findAccount(user).put(field, value);
	}

	/** The folder where uploads are stored as user/batch/filename */
	public File getUploads() {
		return mUploads;
	}

	/**
	 * Queues a message ("coords", or "display" with a url) that heartbeats deliver to the user (login or phone
	 * number) until the app clears it.
	 * @return the message id
	 */
	public synchronized int queueMessage(String user, String type, String url) {
		int id = mNextMessageId++;
		mMessages.add(new ServerMessage(id, owner(user), type, url));
		return id;
	}

	/** Every answered request, in order of arrival */
	public synchronized List<Received> getReceived() {
		return new ArrayList<>(mReceived);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String site = exchange.getRequestURI().getPath().replace("/", "");
		String method = exchange.getRequestMethod();
		byte[] body = exchange.getRequestBody().readAllBytes();
		int code = 200;
		String reply;
		synchronized (this) {
			if (!mAvailable) {
				code = 503;
				reply = "Service unavailable";
			} else if (mInterruptUpload && method.equals("PUT")) {
				mInterruptUpload = false;
				code = 503;
				reply = "Upload interrupted";
			} else if (!site.equals("internal") && !site.equals("external") && !site.equals("upload")) {
				code = 404;
				reply = "Not found";
			} else {
				Received received = new Received(site, method, parseQuery(exchange.getRequestURI().getRawQuery()));
				mReceived.add(received);
				reply = answer(received, body, exchange);
			}
		}
		String range = exchange.getRequestHeaders().getFirst("Content-Range");
		System.out.println("BackOffice: " + method + " " + exchange.getRequestURI() + (range != null ? " [" + range + "]" : "") +
				" -> " + code + (reply != null ? " " + reply : ""));
		if (method.equals("HEAD")) {
			// The JDK server sends no length of its own for HEAD, so the one set by answer() stays
			exchange.sendResponseHeaders(code, -1);
		} else {
			byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(code, bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
		}
		exchange.close();
	}

	private String answer(Received r, byte[] body, HttpExchange exchange) throws IOException {
		String user = r.param("user");
		String cmd = String.valueOf(r.cmd);
		Map<String, Object> reply = reply(cmd);
		switch (cmd) {
			case "login":
				Map<String, Object> account = findAccount(user);
				if (account == null) {
					return error(reply, "User " + user + " doesn't exist");
				}
				for (Map.Entry<String, Object> field : account.entrySet()) {
					if (!field.getKey().equals("phone")) {
						reply.put(field.getKey(), field.getValue());
					}
				}
				// By login the typed password is kept (an empty one in the reply); by phone number nothing is typed
				if (account.get("login").equals(user)) {
					reply.put("password", "");
				}
				reply.put("endpoint", mBaseUrl + "external/");
				reply.put("upload_url", mBaseUrl + "upload/");
				break;
			case "none":
				// Messages say which endpoint delivered them (1 internal, 2 external); the app sends it back with clear
				List<Object> messages = new ArrayList<>();
				for (ServerMessage m : mMessages) {
					if (m.user.equals(owner(user))) {
						Map<String, Object> message = new LinkedHashMap<>();
						message.put("id", m.id);
						message.put("type", m.type);
						if (m.url != null) {
							message.put("url", m.url);
						}
						message.put("endpoint", r.site.equals("internal") ? 1 : 2);
						messages.add(message);
					}
				}
				reply.put("messages", messages);
				break;
			case "clear":
				String id = r.param("message");
				Iterator<ServerMessage> it = mMessages.iterator();
				while (it.hasNext()) {
					if (String.valueOf(it.next().id).equals(id)) {
						it.remove();
						return toJson(reply);
					}
				}
				return error(reply, "Message " + id + " doesn't exist");
			case "upload":
				File file = new File(new File(new File(mUploads, owner(user)), r.param("batch")), r.param("filename"));
				if (r.method.equals("PUT")) {
					// Content-Range: bytes <first>-<last>/<total>
					String[] range = exchange.getRequestHeaders().getFirst("Content-Range").split("[ /-]");
					long total = Long.parseLong(range[3]);
					file.getParentFile().mkdirs();
					try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
						out.seek(Long.parseLong(range[1]));
						out.write(body);
						// A file sent again from the start may be shorter than the copy it replaces
						if (out.length() > total) {
							out.setLength(total);
						}
					}
				}
				String md5 = file.exists() ? md5(file) : null;
				if (r.method.equals("HEAD")) {
					exchange.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
					if (md5 != null) {
						exchange.getResponseHeaders().set("Content-MD5", md5);
					}
					return null;
				}
				reply.put("md5", md5 != null ? md5 : "");
				break;
			case "coords":
			case "device":
			case "email_rtmp_link":
			case "email_batch":
				// Recorded only: getReceived() holds them with their parameters
				break;
			default:
				return error(reply, "Unknown command " + cmd);
		}
		return toJson(reply);
	}

	private static Map<String, Object> reply(String cmd) {
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("command", cmd);
		reply.put("result", 1);
		return reply;
	}

	private static String error(Map<String, Object> reply, String error) {
		reply.put("result", 0);
		reply.put("error", error);
		return toJson(reply);
	}

	/**
	 * The account whose login or phone number is the user parameter, or null. The app sends a phone number in its
	 * national form unless set to the international one: either form of the account's number matches.
	 */
	private Map<String, Object> findAccount(String user) {
		for (Map<String, Object> account : mAccounts) {
			if (account.get("login").equals(user) || user != null && samePhoneNumber(user, (String) account.get("phone"))) {
				return account;
			}
		}
		return null;
	}

	/** An exact match, or one where a number without its country code matches the other's in that country */
	private static boolean samePhoneNumber(String first, String second) {
		PhoneNumberUtil.MatchType match = PhoneNumberUtil.getInstance().isNumberMatch(first, second);
		return match == PhoneNumberUtil.MatchType.EXACT_MATCH || match == PhoneNumberUtil.MatchType.NSN_MATCH;
	}

	/** Messages and uploads belong to the account's login, whichever way the user signed in */
	private String owner(String user) {
		Map<String, Object> account = findAccount(user);
		return account != null ? (String) account.get("login") : String.valueOf(user);
	}

	private static Map<String, List<String>> parseQuery(String query) {
		Map<String, List<String>> params = new LinkedHashMap<>();
		if (query == null) {
			return params;
		}
		for (String pair : query.split("&")) {
			int equal = pair.indexOf('=');
			String key = equal < 0 ? pair : pair.substring(0, equal);
			String value = equal < 0 ? "" : pair.substring(equal + 1);
			// The app encodes with Uri.encode, where '+' is never a space (a phone number's '+' arrives as %2B)
			value = URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8);
			params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
		}
		return params;
	}

	private static String md5(File file) throws IOException {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	private static String toJson(Object value) {
		StringBuilder json = new StringBuilder();
		if (value instanceof String) {
			json.append('"');
			for (char c : ((String) value).toCharArray()) {
				if (c == '"' || c == '\\') {
					json.append('\\').append(c);
				} else if (c < 0x20) {
					json.append(String.format("\\u%04x", (int) c));
				} else {
					json.append(c);
				}
			}
			json.append('"');
		} else if (value instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				json.append(json.length() == 0 ? "{" : ",").append(toJson(entry.getKey())).append(':')
						.append(toJson(entry.getValue()));
			}
			json.append(json.length() == 0 ? "{}" : "}");
		} else if (value instanceof List) {
			for (Object item : (List<?>) value) {
				json.append(json.length() == 0 ? "[" : ",").append(toJson(item));
			}
			json.append(json.length() == 0 ? "[]" : "]");
		} else {
			json.append(value);
		}
		return json.toString();
	}

	/** Reads the data file's JSON: objects, arrays, strings, numbers, true, false and null */
	private static class JsonReader {
		private final String mText;
		private int mPos = 0;

		JsonReader(String text) {
			mText = text;
		}

		Object value() {
			char c = skipSeparators();
			mPos++;
			if (c == '{') {
				Map<String, Object> map = new LinkedHashMap<>();
				while (skipSeparators() != '}') {
					String key = (String) value();
					map.put(key, value());
				}
				mPos++;
				return map;
			}
			if (c == '[') {
				List<Object> list = new ArrayList<>();
				while (skipSeparators() != ']') {
					list.add(value());
				}
				mPos++;
				return list;
			}
			if (c == '"') {
				StringBuilder string = new StringBuilder();
				while ((c = mText.charAt(mPos++)) != '"') {
					if (c == '\\') {
						c = mText.charAt(mPos++);
						if (c == 'u') {
							c = (char) Integer.parseInt(mText.substring(mPos, mPos + 4), 16);
							mPos += 4;
						} else if (c == 'n') {
							c = '\n';
						} else if (c == 't') {
							c = '\t';
						}
					}
					string.append(c);
				}
				return string.toString();
			}
			int start = mPos - 1;
			while (mPos < mText.length() && "{}[],: \t\r\n".indexOf(mText.charAt(mPos)) < 0) {
				mPos++;
			}
			String word = mText.substring(start, mPos);
			if (word.equals("true") || word.equals("false")) {
				return Boolean.valueOf(word);
			}
			if (word.equals("null")) {
				return null;
			}
			return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
		}

		/** Commas and colons are read as spaces: the file's structure alone gives keys and values */
		private char skipSeparators() {
			while (" \t\r\n,:".indexOf(mText.charAt(mPos)) >= 0) {
				mPos++;
			}
			return mText.charAt(mPos);
		}
	}
}
