package com.microchip.ja.android.common.manager;

import com.microchip.ja.android.constants.JBAConstants;
import com.microchip.ja.android.models.JBASpeakerStatus;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * This class establishes a connection with the speaker and sends commands
 * to it as well as receives data from it.
 */

public class JBATCPTunnel {

	private Socket mSocket = null;
	private DataOutputStream mOutputStream;
	private OnTCPResponseReceivedListener mOnTCPResponseReceivedListener;

	private StringBuilder mData = new StringBuilder();
	private String mXmlData = "";
	private JBASpeakerInfoSAXParser mParser = new JBASpeakerInfoSAXParser();

	// ip address of speaker.
	private String mIpAddress;

	/**
	 * Starts a thread that connects to the speaker and reads the data it
	 * sends.
	 * 
	 * 
	 * @param ipAddress
	 *            - ip address of speaker to be connected.
	 * @param tcpResponseReceived
	 *            - not used; the listener is set with
	 *            setTCPResponseReceivedListener.
	 */

	public void runClient(String ipAddress,
			OnTCPResponseReceivedListener tcpResponseReceived) {
		this.mIpAddress = ipAddress;
		TCPThread tcp = new TCPThread();
		tcp.start();
	}

	/**
	 * Provides with a callback mechanism for setting an Response Received
	 * Listener.
	 * 
	 * 
	 * @param listener
	 *            - listener callback from speaker.
	 */
	public void setTCPResponseReceivedListener(
			OnTCPResponseReceivedListener listener) {
		mOnTCPResponseReceivedListener = listener;
	}

	/**
	 * Buffers the received data and moves every complete view or update block
	 * to the XML data handed to the SAX parser. Returns true if a complete
	 * block was found.
	 * 
	 */
	public boolean isProperXmlReceived(String response) {
		// Data is buffered across reads until a closing tag arrives, because one TCP read can end
		// partway through a block.
		boolean status = false;
		mData.append(response);

		// A "</view>" takes priority: when one is present in the buffer, "</update>" blocks are
		// not moved out on the same call.
		if (mData.toString().contains("</view>")) {
			status = true;
			while (mData.indexOf("</view>") != -1) {
				int index1 = mData.indexOf("</view>");
				// Here 7 is the length of "</view>", and 9 below is the length of "</update>", so
				// each cut keeps the closing tag.
				mXmlData = mXmlData.concat(mData.substring(0, index1 + 7));
				mData.delete(0, index1 + 7);
			}
		} else if (mData.toString().contains("</update>")) {
			status = true;
			while (mData.indexOf("</update>") != -1) {
				int index2 = mData.indexOf("</update>");
				mXmlData = mXmlData.concat(mData.substring(0, index2 + 9));
				mData.delete(0, index2 + 9);
			}
		}
		return status;
	}

	public synchronized void sendCommand(int command) {
		// When there is no open socket the command is silently dropped.
		if (mSocket == null || mSocket.isClosed()) {
			mSocket = null;
		} else {
			try {
				// The command is sent as a 4-byte big-endian int.
				mOutputStream.writeInt(command);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private class TCPThread extends Thread {
		public void run() {
			InputStream inputStream = null;
			try {
				Socket socket = new Socket(mIpAddress, JBAConstants.PORT_NUMBER);
				// The socket is shown to sendCommand only together with its output stream.
				synchronized (JBATCPTunnel.this) {
					mSocket = socket;
					inputStream = mSocket.getInputStream();
					mOutputStream = new DataOutputStream(mSocket.getOutputStream());
				}

				final int BUFFER_SIZE = 1024;
				byte[] inputBuffer = new byte[BUFFER_SIZE];
				int bytesReadIn;

				String streamData;
				// Only the first block sent after connecting is prefixed with "<status>", because
				// mXmlData is reset to "" after each parse.
				mXmlData = "<status>";
				while (true) {
					try {
						bytesReadIn = inputStream.read(inputBuffer);
						// A read of -1 at end of stream ends the loop, and the socket is closed below.
						if (bytesReadIn == -1)
							break;
						if (bytesReadIn < 1)
							continue;
						if (bytesReadIn + 1 < inputBuffer.length)
							inputBuffer[bytesReadIn + 1] = 0;
						streamData = new String(inputBuffer, 0, bytesReadIn);

						if (isProperXmlReceived(streamData)) {
							JBASpeakerStatus speakerStatus = null;
							String speakerInfo = mXmlData;
							mXmlData = "";
							speakerStatus = mParser.getSpeakerStatus(speakerInfo);
							// The listener must be set before data arrives. Otherwise this throws
							// a NullPointerException, which ends the thread through the generic
							// Exception branch.
							mOnTCPResponseReceivedListener.OnResponseReceivedListener(speakerStatus);
						}
					} catch (IOException e) {
						e.printStackTrace();
						mOnTCPResponseReceivedListener.OnErrorReceived(OnTCPResponseReceivedListener.IOEXCEPTION, e.toString());
						break;
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
						mOnTCPResponseReceivedListener.OnErrorReceived(OnTCPResponseReceivedListener.PARSER_EXCEPTION, e.toString());
					} catch (SAXException e) {
						e.printStackTrace();
						mOnTCPResponseReceivedListener.OnErrorReceived(OnTCPResponseReceivedListener.PARSER_EXCEPTION,e.toString());
					}
				}
			} catch (UnknownHostException e) {
				e.printStackTrace();
				mOnTCPResponseReceivedListener.OnErrorReceived(OnTCPResponseReceivedListener.UNKNOWN_HOST, e.toString());
			} catch (IOException e) {
				e.printStackTrace();
				mOnTCPResponseReceivedListener.OnErrorReceived(OnTCPResponseReceivedListener.IOEXCEPTION,e.toString());
			} catch (Exception error) {
				error.printStackTrace();
				mOnTCPResponseReceivedListener.OnErrorReceived(OnTCPResponseReceivedListener.ERROR, error.toString());
			} finally {
				try {
					if (mSocket != null)
						mSocket.close();
					// inputStream is still null if the connection failed, and the resulting
					// exception is caught below.
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception error1) {
					error1.printStackTrace();
				}
			}
		}
	}

	/**
	 * Interface that provides call back for any Response or Error received from
	 * speaker.
	 * 
	 */
	public interface OnTCPResponseReceivedListener {

		public static final int IOEXCEPTION = 1;
		public static final int PARSER_EXCEPTION = 2;
		public static final int UNKNOWN_HOST = 3;
		public static final int ERROR = 4;

		public void OnResponseReceivedListener(
				JBASpeakerStatus speakerStatusModel);

		public void OnErrorReceived(int errorCode, String errorString);

	}
}
