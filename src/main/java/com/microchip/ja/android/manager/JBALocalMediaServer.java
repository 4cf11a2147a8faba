/*
 * Runs a small HTTP server on a free port of the interface that routes to the search address, and
 * multicasts NOTIFY messages pointing at its description. start must run before announce, because
 * it sets mBaseUrl, which LOCATION uses. An accept loop gives each connection its own thread
 * running serve. serve reads the request line and headers, then answers with the description, a
 * SOAP Browse turned into a DIDL-Lite page from JBAMediaManager, a song file or its album art.
 * stop sends byebye and closes the socket, which ends the accept loop.
 */
package com.microchip.ja.android.manager;

import android.os.Build;

import com.microchip.ja.android.JBApp;
import com.microchip.ja.android.media.JBAMediaManager;
import com.microchip.ja.android.media.MediaItem;
import com.microchip.ja.android.utility.JBALog;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The phone's own UPnP media server, run by JBAUpnpManager: a ContentDirectory whose Browse lists
 * the folders and songs of JBAMediaManager.getChildrenInfo, the songs and their album art served
 * over HTTP, announced with SSDP NOTIFY to the search address.
 */
class JBALocalMediaServer {

	public static final String TAG = JBALocalMediaServer.class.getSimpleName();

	private static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:MediaServer:1";

	private static final String CONTENT_DIRECTORY = "urn:schemas-upnp-org:service:ContentDirectory:1";

	private static final String CONTROL_PATH = "/ContentDirectory/control";

	private final String mName;
	private final String mUuid;
	private final InetSocketAddress mSearchAddress;
	private final JBAMediaManager mMediaManager;
	private ServerSocket mServerSocket;
	private String mBaseUrl;

	JBALocalMediaServer(String name, InetSocketAddress searchAddress) {
		mName = name;
		// nameUUIDFromBytes is deterministic, so the same name yields the same uuid on every run
		// and control points recognise the server again.
		mUuid = "uuid:" + UUID.nameUUIDFromBytes(name.getBytes());
		mSearchAddress = searchAddress;
		mMediaManager = JBAMediaManager.getInstance(JBApp.getInstance());
	}

	/**
	 * Listens on the address through which the search address is reached, and announces itself.
	 */
	void start() throws IOException {
		// Connecting a UDP socket sends nothing. It only selects the local address the system
		// would route through to the search address, and that address is then bound and
		// advertised.
		DatagramSocket route = new DatagramSocket();
		route.connect(mSearchAddress);
		InetAddress local = route.getLocalAddress();
		route.close();
		// Port 0 lets the system pick a free port, and 16 is the backlog of pending connections.
		mServerSocket = new ServerSocket(0, 16, local);
		mBaseUrl = "http://" + local.getHostAddress() + ":" + mServerSocket.getLocalPort();
		// The thread keeps this socket rather than reading the field, so it waits on the socket it
		// was started with.
		final ServerSocket serverSocket = mServerSocket;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// accept throws once stop closes the socket, and the loop then sees isClosed and
				// ends.
				while (!serverSocket.isClosed()) {
					try {
						final Socket socket = serverSocket.accept();
						new Thread(new Runnable() {
							@Override
							public void run() {
								serve(socket);
							}
						}, TAG).start();
					} catch (IOException e) {
						// closed by stop()
					}
				}
			}
		}, TAG).start();
		// Sent only after mBaseUrl is set, since LOCATION is built from it.
		announce("ssdp:alive");
	}

	void stop() {
		// Sends byebye for the same NT values as alive, so control points drop the entries before
		// the socket closes.
		announce("ssdp:byebye");
		try {
			mServerSocket.close();
		} catch (IOException e) {
			JBALog.e(TAG, "stop: " + e);
		}
	}

	/**
	 * Sends a NOTIFY for the root device, its uuid, its type and its service.
	 */
	void announce(String nts) {
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			String host = mSearchAddress.getAddress().getHostAddress() + ":" + mSearchAddress.getPort();
			// Four messages per call. The uuid entry uses the uuid alone as USN, and the others
			// use uuid::NT, such as "uuid:...::upnp:rootdevice".
			for (String nt : new String[] {"upnp:rootdevice", mUuid, DEVICE_TYPE, CONTENT_DIRECTORY}) {
				// max-age=1800 asks receivers to keep the entry for 1800 seconds. JBAUpnpManager
				// re-announces on each refresh.
				byte[] message = ("NOTIFY * HTTP/1.1\r\nHOST: " + host + "\r\nCACHE-CONTROL: max-age=1800\r\nLOCATION: "
						+ mBaseUrl + "/description.xml\r\nNT: " + nt + "\r\nNTS: " + nts + "\r\nSERVER: Android/"
						+ Build.VERSION.RELEASE + " UPnP/1.0\r\nUSN: " + (nt.equals(mUuid) ? mUuid : mUuid + "::" + nt)
						+ "\r\n\r\n").getBytes("UTF-8");
				socket.send(new DatagramPacket(message, message.length, mSearchAddress));
			}
		} catch (IOException e) {
			JBALog.e(TAG, "NOTIFY: " + e);
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
	}

	/**
	 * Answers one HTTP request: the description, a Browse, a song (/song/ID) or its art (/art/ID).
	 */
	private void serve(Socket socket) {
		try {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			// The request line splits into method, path and version. An empty first line leaves
			// request[0] empty and falls through to the 404 branch.
			String[] request = readLine(in).split(" ");
			int length = 0;
			// Headers are read up to the blank line, and only Content-Length is kept, as the size
			// of the SOAP body. At end of stream readLine returns an empty string, which also ends
			// the loop.
			for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
				if (line.toLowerCase(Locale.US).startsWith("content-length:")) {
					// 15 is the length of "content-length:".
					length = Integer.parseInt(line.substring(15).trim());
				}
			}
			String path = request.length > 1 ? URLDecoder.decode(request[1], "UTF-8") : "";
			// The id is whatever follows the second slash, so "/song/42" and "/art/42" both look
			// up "42".
			MediaItem song = path.startsWith("/song/") || path.startsWith("/art/")
					? song(path.substring(path.indexOf('/', 1) + 1)) : null;
			if (path.equals("/description.xml")) {
				reply(out, 200, "text/xml; charset=\"utf-8\"", description().getBytes("UTF-8"));
			} else if (request[0].equals("POST") && path.equals(CONTROL_PATH)) {
				// read may return fewer bytes than asked for, so it repeats until length bytes are
				// in or the stream ends. A body cut short leaves zero bytes at the end of the
				// array.
				byte[] body = new byte[length];
				for (int read = 0; read < length; ) {
					int n = in.read(body, read, length - read);
					if (n < 0) {
						break;
					}
					read += n;
				}
				String answer = browse(new ByteArrayInputStream(body));
				// A Fault answer goes out with status 500 and any other answer with 200, both
				// wrapped in the same envelope.
				reply(out, answer.startsWith("<s:Fault>") ? 500 : 200, "text/xml; charset=\"utf-8\"",
						("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
								+ " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + answer
								+ "</s:Body></s:Envelope>").getBytes("UTF-8"));
			} else if (path.startsWith("/song/") && song != null) {
				sendFile(out, new File(song.getFilePath()), song.getMimeType());
			} else if (path.startsWith("/art/") && song != null) {
				// createAlbumArt writes every picture to one file, so one is made and sent at a time.
				synchronized (JBALocalMediaServer.class) {
					// An empty path from createAlbumArt is answered with 404 inside the lock.
					String art = JBAMediaManager.createAlbumArt(song.getFilePath());
					if (art.length() > 0) {
						sendFile(out, new File(art), "image/jpeg");
					} else {
						reply(out, 404, "text/plain", new byte[0]);
					}
				}
			} else {
				reply(out, 404, "text/plain", new byte[0]);
			}
		} catch (Exception e) {
			// Any failure, including a malformed number, ends only this connection without a
			// reply. The socket is still closed in finally.
			JBALog.e(TAG, "serve: " + e);
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				JBALog.e(TAG, "close: " + e);
			}
		}
	}

	private String description() {
		return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major>"
				+ "<minor>0</minor></specVersion><device><deviceType>" + DEVICE_TYPE + "</deviceType><friendlyName>"
				+ JBAUpnpManager.escape(mName) + "</friendlyName><manufacturer>" + JBAUpnpManager.escape(Build.MANUFACTURER)
				+ "</manufacturer><modelName>" + JBAUpnpManager.escape(Build.MODEL) + "</modelName><UDN>" + mUuid
				+ "</UDN><serviceList><service><serviceType>" + CONTENT_DIRECTORY + "</serviceType>"
				+ "<serviceId>urn:upnp-org:serviceId:ContentDirectory</serviceId><controlURL>" + CONTROL_PATH
				+ "</controlURL></service></serviceList></device></root>";
	}

	/**
	 * Answers Browse with BrowseDirectChildren. Object ids are the paths getChildrenInfo takes
	 * ("0" the root, "/Songs", "/Albums/NAME"...); a song's id is its folder's id, "/" and its id.
	 */
	private String browse(InputStream body) throws Exception {
		// Each element's text is stored under its local name, ignoring nesting, so arguments are
		// found wherever they sit. If a name occurs twice, the last text wins.
		Map<String, String> arguments = new HashMap<String, String>();
		XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
		xpp.setInput(body, "UTF-8");
		String name = null;
		for (int event = xpp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {
			if (event == XmlPullParser.START_TAG) {
				name = xpp.getName();
			} else if (event == XmlPullParser.TEXT && name != null) {
				arguments.put(name, xpp.getText());
			} else if (event == XmlPullParser.END_TAG) {
				name = null;
			}
		}
		// String.valueOf turns a missing argument into "null". As an ObjectID that matches
		// nothing, but for the indexes it makes parseInt throw, and serve then closes the
		// connection unanswered.
		String objectId = String.valueOf(arguments.get("ObjectID"));
		boolean isRoot = objectId.equals("0");
		int start = Integer.parseInt(String.valueOf(arguments.get("StartingIndex")).trim());
		int count = Integer.parseInt(String.valueOf(arguments.get("RequestedCount")).trim());
		ArrayList<MediaItem> children = null;
		// Only "0" or ids starting with "/" reach getChildrenInfo. Any other id, or another browse
		// flag, gets the 701 fault.
		if ("BrowseDirectChildren".equals(arguments.get("BrowseFlag")) && (isRoot || objectId.startsWith("/"))) {
			children = mMediaManager.getChildrenInfo(objectId, isRoot, start, count);
		}
		if (children == null) {
			return "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail><UPnPError"
					+ " xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>701</errorCode><errorDescription>No such"
					+ " object</errorDescription></UPnPError></detail></s:Fault>";
		}
		// getChildrenInfo gives the whole folder; the page asked for is cut from it here.
		int end = count == 0 ? children.size() : Math.min(children.size(), start + count);
		// count 0 means all the rest. With 25 children, start 20 and count 10, end is 25 and the
		// page holds items 20 to 24. Start 30 gives subList(25, 25), an empty page, while
		// TotalMatches stays 25.
		List<MediaItem> page = children.subList(Math.min(start, end), end);
		StringBuilder didl = new StringBuilder("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
				+ " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">");
		for (MediaItem child : page) {
			// Children of type 8 become containers whose id is the parent id, "/" and the name.
			// The root adds no prefix, so a root child named Songs becomes "/Songs".
			if (child.getType() == 8) {
				didl.append("<container id=\"").append(JBAUpnpManager.escape((isRoot ? "" : objectId) + "/" + child.getName()))
						.append("\" parentID=\"").append(JBAUpnpManager.escape(objectId)).append("\" restricted=\"1\"><dc:title>")
						.append(JBAUpnpManager.escape(child.getName()))
						.append("</dc:title><upnp:class>object.container.storageFolder</upnp:class></container>");
			} else {
				// Items get the parent id, "/" and the song id. Their art and stream URLs point
				// back at this server's /art/ and /song/ paths.
				didl.append("<item id=\"").append(JBAUpnpManager.escape(objectId + "/" + child.getId()))
						.append("\" parentID=\"").append(JBAUpnpManager.escape(objectId)).append("\" restricted=\"1\"><dc:title>")
						.append(JBAUpnpManager.escape(child.getTitle())).append("</dc:title><upnp:artist>")
						.append(JBAUpnpManager.escape(child.getArtist())).append("</upnp:artist><upnp:album>")
						.append(JBAUpnpManager.escape(child.getAlbum())).append("</upnp:album><upnp:albumArtURI>")
						.append(mBaseUrl).append("/art/").append(child.getId())
						.append("</upnp:albumArtURI><upnp:class>object.item.audioItem.musicTrack</upnp:class>")
						.append("<res protocolInfo=\"http-get:*:").append(child.getMimeType()).append(":*\">").append(mBaseUrl).append("/song/").append(child.getId()).append("</res></item>");
			}
		}
		didl.append("</DIDL-Lite>");
		// The DIDL is escaped once more because it travels as text inside Result. TotalMatches is
		// the whole child count, and NumberReturned is only the page.
		return "<u:BrowseResponse xmlns:u=\"" + CONTENT_DIRECTORY + "\"><Result>" + JBAUpnpManager.escape(didl.toString())
				+ "</Result><NumberReturned>" + page.size() + "</NumberReturned><TotalMatches>" + children.size()
				+ "</TotalMatches><UpdateID>0</UpdateID></u:BrowseResponse>";
	}

	private MediaItem song(String id) {
		// Scans the full song list on each lookup. An unknown id returns null, which serve answers
		// with 404.
		for (MediaItem song : mMediaManager.getChildrenInfo("/Songs", false, 0, 0)) {
			if (id.equals(song.getId())) {
				return song;
			}
		}
		return null;
	}

	private static void sendFile(OutputStream out, File file, String mimeType) throws IOException {
		// Content-Length is taken from the file's size, and Connection: close matches serve
		// closing the socket after each request.
		out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + mimeType + "\r\nContent-Length: " + file.length()
				+ "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		out.flush();
	}

	private static void reply(OutputStream out, int code, String type, byte[] body) throws IOException {
		// Any code other than 200 or 404 is labelled Internal Server Error.
		out.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : code == 404 ? " Not Found" : " Internal Server Error")
				+ "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
				.getBytes("UTF-8"));
		out.write(body);
		out.flush();
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		// Reads byte by byte, casting each byte to a char, so ASCII survives but multibyte UTF-8
		// is not rebuilt. Dropping \r lets CRLF and LF endings both work, and end of stream
		// returns whatever was read, possibly empty.
		for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
			if (c != '\r') {
				line.append((char) c);
			}
		}
		return line.toString();
	}
}
