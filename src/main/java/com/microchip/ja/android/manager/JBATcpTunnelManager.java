/*
 * Keeps one TCP connection to a speaker at a given address and port, sends it commands and turns
 * its replies into listener callbacks and EventBus events. start() runs a TCPGetThread that checks
 * reachability, opens the socket and loops over reads of up to 1024 chars. On the preset port each
 * read is parsed as framed text (firmware info, power-off, preset status and result codes); on
 * other ports reads are buffered until a whole <view> or <update> XML element can be parsed into a
 * speaker status. Each postCommands overload runs on a new thread that checks reachability and the
 * connection, writes the command, then asks the speaker to restart its tunnel if that is not
 * running. mSocket and mSpeakerInputStreamReader are shared by all these threads: getSocket
 * creates them together under mSocketLock and byebyeTcpConnection closes and clears them.
 */
package com.microchip.ja.android.manager;

import android.os.Bundle;
import android.text.TextUtils;

import com.brarovex.trevolo.R;
import com.brarovex.trevolo.eventbus.MessageEvent;
import com.brarovex.trevolo.utility.HttpPostUtil;
import com.brarovex.trevolo.utility.LogUtils;
import com.brarovex.trevolo.utility.MainSingleton;
import com.brarovex.trevolo.utility.Version;
import com.microchip.ja.android.common.manager.JBASpeakerInfoSAXParser;
import com.microchip.ja.android.constants.JBASpeakerConstants;
import com.microchip.ja.android.models.JBAPresetStatus;
import com.microchip.ja.android.models.JBASpeaker;
import com.microchip.ja.android.models.JBASpeakerStatus;
import com.microchip.ja.android.utility.JBALog;

import de.greenrobot.event.EventBus;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class JBATcpTunnelManager {

	public static final String TAG = JBATcpTunnelManager.class.getSimpleName();
	
	/**
	 * Compared through Version with the speaker's protocol version in processPresetData: from
	 * 0.0.2 play and browse messages carry a type digit before the title length, and from 0.0.3 so
	 * do msgId '4' messages.
	 */
	public static final String PROTOCOL_VER_1 = "0.0.1";
	public static final String PROTOCOL_VER_2 = "0.0.2";
	public static final String PROTOCOL_VER_3 = "0.0.3";
	public static final String PROTOCOL_VER_4 = "0.0.4";

	/**
	 * Result codes read as the raw char at index 8 of a "*MYCH=E" reply; values below
	 * MYCH_SET_CMD_OK (16) are play results and 16 or more are set results.
	 */
	public static final int MYCH_PLY_CMD_OK = 0;
	public static final int MYCH_PLY_EMPTY = 1;
	public static final int MYCH_PLY_SOURCE_ERR = 2;
	public static final int MYCH_PLY_PLY_OK = 3;
	public static final int MYCH_PLY_SYSTEM_ERR = 4;
	public static final int MYCH_PLY_INVALID_CHANNEL_ERR = 5;
	public static final int MYCH_PLY_UNKNOWN_ERR = 15;
	public static final int MYCH_SET_CMD_OK = 16;
	public static final int MYCH_SET_EMPTY = 17;
	public static final int MYCH_SET_SOURCE_ERR = 18;
	public static final int MYCH_SET_SAVE_OK = 19;
	public static final int MYCH_SET_PRESET_NOT_SUPPORT_ERR = 20;
	public static final int MYCH_SET_INVALID_CHANNEL_ERR = 21;
	public static final int MYCH_SET_INVALID_PRESET_ERR = 22;
	public static final int MYCH_SET_PRESET_FULL_ERR = 23;
	public static final int MYCH_SET_UNKNOWN_ERR = 30;
	
	/**
	 * Replaced each time getSocket opens a socket and closed by byebyeTcpConnection, so it always
	 * belongs to the latest socket.
	 */
	private InputStreamReader mSpeakerInputStreamReader;
	private int mPort;
	private JBASpeakerInfoSAXParser mParser;
	private JBASpeaker mJbaSpeaker;
	private IntrTCPresListener mRespList;
	/**
	 * Loop flag for the read loops: start() clears it, stop() sets it, and isRunning reports its
	 * negation.
	 */
	private boolean isExit;
	private String mIpAdress;
	private Socket mSocket;
	private Thread mThread;
	private TCPGetThread mTcpThread;
	/**
	 * Last string command written; processPresetData counts '0' messages that contain it in
	 * httpPostCount to decide whether to store the preset over HTTP.
	 */
	private String storeSendCommand;
	private final Object mSocketLock = new Object();


	private final String startViewTag = "<view";
	private final String endViewTag = "</view>";
	private final String startUpdateTag = "<update";
	private final String endUpdateTag = "</update>";
	//Command timeout timer
	private Timer mTimer;
	/**
	 * Set after a timed int command is sent and cleared when any XML chunk arrives; the timer task
	 * posts a timeout only while it is still set.
	 */
	private boolean mTimeoutFlag = false;
	/**
	 * Holds XML text that has not yet formed a complete <view> or <update> element, across reads.
	 */
	private String mXmlData = "";
	public static final long REFRESH_TIME = 590000;
	/**
	 * Counts failed firmware-version parses; it goes back to 0 once it reaches NUMBER_OF_RETRY, so
	 * the listener sees 1, 2, 3, 1, ...
	 */
	private int mFwRetry = 0;

	private EventBus bus = EventBus.getDefault();
	/**
	 * Reset to 0 by the three-part sendCommand and by processPresetData when a '0' message arrives
	 * with any count other than 1.
	 */
	private int httpPostCount = 0; 

	private final String NA = "N/A";

	/**
	 * Delay in milliseconds before setTimeoutMethod checks mTimeoutFlag.
	 */
	private static final int TIME_OUT = 10 * 1000;
	private static final int NUMBER_OF_RETRY = 3;

	/**
	 * Only stores its arguments; no connection is made until start() or a postCommands call.
	 */
	public JBATcpTunnelManager(String ipAdd, int port,
							   IntrTCPresListener list, JBASpeaker speaker) {
		mJbaSpeaker = speaker;
		mParser = new JBASpeakerInfoSAXParser();
		mRespList = list;
		mIpAdress = ipAdd;
		mPort = port;
		
	}

	/**
	 * Opens a blocking socket and, as a side effect, a UTF-8 reader on it, then posts a success or
	 * error event. An empty address gives null plus the error event, and host or I/O failures also
	 * give null; callers in this class hold mSocketLock.
	 */
	private Socket getSocket(String logTag) {

		LogUtils.d(TAG, "getSocket ", mJbaSpeaker.getName(), "  port = " , mPort ,
				"  from : " , logTag);
		Socket retValue=null;
		try {
			if(!TextUtils.isEmpty(mIpAdress)) {
				retValue = new Socket(mIpAdress, mPort);
				
				// The reader field is overwritten here, so two sockets made at once would leave it
				// reading from only one of them.
				mSpeakerInputStreamReader= new InputStreamReader(
						retValue.getInputStream(),
						Charset.forName("UTF-8"));
			}
			
		} catch (UnknownHostException e) {
			LogUtils.w(TAG, "UnknownHostException:" + e);
			bus.post(new MessageEvent("BUSEVENT_GET_SOCKET_ERROR"));
			return null;
		} catch (IOException e) {
			LogUtils.w(TAG, "IOException:" + e);
			bus.post(new MessageEvent("BUSEVENT_GET_SOCKET_ERROR"));
			return null;
		}

		if (retValue != null) {
			bus.post(new MessageEvent("BUSEVENT_GET_SOCKET_SUCCESS"));
			LogUtils.d(TAG, "getSocket from :" + logTag , " ", mJbaSpeaker.getName(), " success!");
		} else {
			bus.post(new MessageEvent("BUSEVENT_GET_SOCKET_ERROR"));
			LogUtils.d(TAG, "getSocket from :" + logTag , " ", mJbaSpeaker.getName(), " failed!");
			retValue = null;
		}
		return retValue;		
	}
	/**
	 * Creates a reader thread only when none is recorded; if one is alive it just clears isExit,
	 * and if the recorded thread has ended nothing happens until stop() clears the field.
	 */
	public void start() {
		if (mThread == null) {
			mTcpThread = new TCPGetThread();
			mThread = new Thread(mTcpThread);

			isExit = false;
			mThread.start();
			JBALog.d(TAG, "Thread Obj created:" + mJbaSpeaker.getMacAddress());
		} else if(mThread.isAlive()) {
			isExit = false;
			JBALog.d(TAG, "Thread alive so it keeps reading:" + mJbaSpeaker.getMacAddress());
	    }
	}
	
	/**
	 * Closing the socket first makes a read blocked in the reader thread end with an exception,
	 * which that thread's catch turns into another stop call.
	 */
	public void stop(String mFrom) {
		
		/*close socket and set it to null so the reading loop ends */
		byebyeTcpConnection(mFrom);
		// Clearing these lets the next start() create a fresh thread.
		mTcpThread=null;
		mThread=null;
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Set after the short sleep; the read loops test it only between reads.
		isExit = true;
		
		if (mJbaSpeaker != null) {
			if(mJbaSpeaker.getDeviceType() == 102) {
				LogUtils.d(TAG,"Master Speaker :stop():" + mJbaSpeaker.getIpAddress() +",isExit:" + isExit
						+ ",macAddress:" + mJbaSpeaker.getMacAddress() + ",From:" + mFrom);
			} else {
				LogUtils.d(TAG,"Free Speaker :stop():" + mJbaSpeaker.getIpAddress() +",isExit:" + isExit
						+ ",macAddress:" + mJbaSpeaker.getMacAddress() + ",From:" + mFrom);	
			}
		}
	}

	public boolean isRunning() {
		return !isExit;
	}
	
	/**
	 * synchronized covers only creating the thread, so commands from separate calls can run at the
	 * same time; each command is written in array order.
	 */
	public synchronized void postCommands(final String ip, final int port,
										  final int[] commands) {

		new Thread(new Runnable() {

			@Override
			public void run() {

				// Blocks for up to 15 seconds; on failure the speaker is marked stopped and
				// unreachable and nothing is sent.
				if (isDeviceReachable() == false) {
					handleDeviceNotReachableScenario();
					return;
				}

				// Returns without sending or reporting when no socket could be opened.
				if (!isTcpConnectionAlive()) {
					return;
				}

				for(int i=0;i<commands.length;i++)
				{
					sendCommand(commands[i]);
					JBALog.d("mtest", "Inside Command thread:"+commands[i]);
				}

				// Restarts the speaker's status tunnel after sending, so replies to these commands
				// have a reader.
				if (mJbaSpeaker.isSpeakerTcpRunning() == false) {
					mJbaSpeaker.startTcpTunneling();
				}
			}
		}).start();
	}

	/**
	 * Sends cmdKind1, one byte for cmdRowHex and cmdKind2 as one write sequence, then makes sure
	 * the preset tunnel is reading.
	 */
	public synchronized void postCommands(final String ip, final int port, final String
			cmdKind1, final char cmdRowHex, final String cmdKind2) {
		
		new Thread(new Runnable() {

			@Override
			public void run() {

				if (isDeviceReachable() == false) {
					handleDeviceNotReachableScenario();
					return;
				}

				if (isTcpConnectionAlive() == false) {
					return;
				}
				
					sendCommand(cmdKind1, cmdRowHex, cmdKind2);

				if (mJbaSpeaker.isPresetTcpRunning() == false) {
					LogUtils.d(TAG, "postCommands need startPresetTcpTunneling");
					mJbaSpeaker.startPresetTcpTunneling();
				}
			}
		}).start();
	}

	public synchronized void postCommands(final String ip, final int port, final String cmd) {
		
		new Thread(new Runnable() {

			@Override
			public void run() {

				if (isDeviceReachable() == false) {
					handleDeviceNotReachableScenario();
					return;
				}

				if (isTcpConnectionAlive() == false) {
					return;
				}
				
					sendCommand(cmd);

				if (mJbaSpeaker.isPresetTcpRunning() == false) {
					LogUtils.d(TAG, "postCommands need startPresetTcpTunneling");
					mJbaSpeaker.startPresetTcpTunneling();
				}
			}
		}).start();
	}

	/**
	 * Reopens the socket when it is missing or closed, under mSocketLock so that concurrent
	 * callers do not each create one; returns false if no socket could be made.
	 */
	private boolean isTcpConnectionAlive() {

		// The reader thread and the command threads open the socket only under this lock, so one
		// socket and one input reader are made.
		synchronized (mSocketLock) {
			if (mSocket == null || mSocket.isClosed()) {
				mSocket = getSocket("isTcpConnectionAlive");
			}
		}

		/*if mSocket is null,return false...,if socket is connected,
		 *return true */
		return mSocket == null ? false : mSocket.isConnected();
	}

	/**
	 * Posts the broken-bridge event and resets the speaker's play, pause and reachability state,
	 * then stops its tunnel.
	 */
	private void handleDeviceNotReachableScenario() {
		bus.post(new MessageEvent("BUSEVENT_SPEAKER_TCP_BRIDGE_BREAKED"));
		mJbaSpeaker.setPlayStatus(JBASpeakerConstants.STOP);
		mJbaSpeaker.setPlaying(false);
		mJbaSpeaker.setPause(false);
		mJbaSpeaker.stopTCPTunneling("handleDeviceNotReachableScenario");
		mJbaSpeaker.setDeviceReachabe(false);
	}

	/**
	 * DataOutputStream.writeInt sends the command as four big-endian bytes. Failures are only
	 * logged, so callers cannot tell whether the write happened.
	 */
	private synchronized void sendCommand(int cmd) {
		try {

			DataOutputStream dataOutputStream = new DataOutputStream(mSocket.getOutputStream());

			dataOutputStream.writeInt(cmd);
			dataOutputStream.flush();
			// Only commands above CMD_END, other than the status and update commands, start the
			// 10-second timeout watch.
			if(cmd != JBASpeakerConstants.CMD_SPEAKER_STATUS && cmd != JBASpeakerConstants.CMD_UPDATE && !(cmd <= JBASpeakerConstants.CMD_END)) {
				setTimeoutMethod(cmd);
				mTimeoutFlag = true;
			}
		} catch (IOException e1) {
			LogUtils.e(TAG, "ioExc:" + e1);
			e1.printStackTrace();
		} catch (Exception e) {
			LogUtils.e(TAG, "Exception:" + e);
		}

		LogUtils.d(TAG, "mtest executing:" + cmd);
	}

	/**
	 * OutputStream.write(int) keeps only the low 8 bits of cmdRowHex. Resetting httpPostCount
	 * means the next matching '0' preset message counts as 1 and triggers storePreset.
	 */
	private synchronized void sendCommand(String cmdKind1, char cmdRowHex, String cmdKind2) {

		LogUtils.d(TAG, "send : " + cmdKind1 + cmdRowHex + cmdKind2);
		LogUtils.v(TAG, "send : " + toHex(cmdKind1) + toHex(cmdRowHex) + toHex(cmdKind2));

		try {
			storeSendCommand =  cmdKind1;
			httpPostCount = 0;
			BufferedOutputStream dataOutputStream = new BufferedOutputStream(
					mSocket.getOutputStream());

			dataOutputStream.write((cmdKind1).getBytes(Charset.forName("UTF-8")));
			dataOutputStream.write(cmdRowHex);
			dataOutputStream.write((cmdKind2).getBytes(Charset.forName("UTF-8")));

			dataOutputStream.flush();
		} catch (IOException e1) {
			LogUtils.e(TAG, "ioExc:", e1.toString());
		} catch (Exception e) {
			LogUtils.e(TAG, "Exception:", e.toString());
		}
	}

	/**
	 * Writes the whole string as UTF-8 and records it in storeSendCommand; unlike the three-part
	 * overload it leaves httpPostCount unchanged.
	 */
	private synchronized void sendCommand(String cmd) {

		try {
			storeSendCommand =  cmd;

			BufferedOutputStream dataOutputStream = new BufferedOutputStream(
					mSocket.getOutputStream());

			dataOutputStream.write(cmd.getBytes(Charset.forName("UTF-8")));

			dataOutputStream.flush();
		} catch (IOException e1) {
			LogUtils.e(TAG, "ioExc:", e1.toString());
		} catch (Exception e) {
			LogUtils.e(TAG, "Exception:", e.toString());
		}

		LogUtils.d(TAG, "send : " + cmd);
		LogUtils.v(TAG, "send : " + toHex(cmd));

		JBALog.d(TAG, "mtest executing:" + cmd);
	}

	/**
	 * Blocks for up to 15 seconds. The speaker's reachable flag is updated only when the check
	 * completes; a lookup or I/O error returns false and leaves the flag as it was.
	 */
	public boolean isDeviceReachable() {
		boolean isReachable = false;
		try {
			isReachable = InetAddress.getByName(mJbaSpeaker.getIpAddress()).
					isReachable(15000);
			mJbaSpeaker.setDeviceReachabe(isReachable);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		LogUtils.v(TAG, "device is reachable? " + isReachable + " - " + mJbaSpeaker.getName());
		return isReachable;
	}

	/**
	 * Status-port read loop: each chunk goes to processXmlData, which joins chunks that split an
	 * element. End of stream closes the socket and opens a new one, then the loop continues.
	 */
	private void getDataFromDevice()  throws Exception {
		LogUtils.d(TAG, "getDataFromDevice:" + mJbaSpeaker.getName());

		while (!isExit) {
			// && binds tighter than ||, so this reconnects when the socket is null, or when it
			// exists but is unbound or closed.
			if (mSocket == null || (mSocket != null) && (  !mSocket.isBound() || mSocket.isClosed())) {
				isTcpConnectionAlive();
			}			
			
			char[] buffer = new char[1024];

			int count;
				// Blocks until data arrives, so stop() takes effect only after this read returns
				// or fails.
				count = mSpeakerInputStreamReader.read(buffer, 0, buffer.length);
			if (count == -1) {
				byebyeTcpConnection("getDataFromDevice");
				isTcpConnectionAlive();
				continue;
			}

			String readMessage = new String(buffer, 0, count);

			processXmlData(readMessage);
		}
	}

	/**
	 * Preset-port read loop: each read is treated as one or more whole framed messages and
	 * dispatched by its prefix. Reads that match no branch are dropped.
	 */
	private void getPresetDataFromDevice() throws Exception {
		LogUtils.d(TAG, "getPresetDataFromDevice:" + mJbaSpeaker.getName());
		
		while (!isExit) {
			if (mSocket == null || (mSocket != null) && (!mSocket.isBound() || mSocket.isClosed())) {
				isTcpConnectionAlive();
			}			
			
			char[] buffer = new char[1024];

			int count ;
				count = mSpeakerInputStreamReader.read(buffer, 0, buffer.length);

			if (count == -1) {
				byebyeTcpConnection("getPresetDataFromDevice");
				isTcpConnectionAlive();
				continue;
			}

			String readMessage = new String(buffer, 0, count);

			LogUtils.d(TAG, "receive : ", readMessage);
			LogUtils.v(TAG, "receive : ", toHex(readMessage));

			// InputStreamReader puts U+FFFD where bytes cannot be decoded; a leading one is
			// dropped so the prefix checks below can match.
			if(readMessage.substring(0,1).matches("[\\uFFFD]")) {
				LogUtils.e(TAG, "? word at first");
				readMessage = readMessage.substring(1);
			}

			if (readMessage.startsWith("PLATFORM")) {
				processFWData(readMessage);
				continue;
			}
			
			if (readMessage.equals("*POWER=OFF#")) {
				processPowerOffData(readMessage);
				continue;
			}

			// A read equal to the bare request text "*INFO=COMM#" carries no version and is
			// skipped; longer replies are parsed after the first '#'.
			if (readMessage.startsWith("COMM_VER") || readMessage.startsWith("*INFO=COMM#")) {
				if(!TextUtils.equals("*INFO=COMM#",readMessage)) {
					processCommData(readMessage);
				}
				continue;
			}
			
			if(readMessage.startsWith("MCU_APP_VER") || readMessage.startsWith("*INFO=FW_MCU#")) {
				if(!TextUtils.equals("*INFO=FW_MCU#",readMessage)) {
					processMCUFWData(readMessage);
				}
				continue;
			}
			
			if(readMessage.startsWith("MODULE_") || readMessage.startsWith("*INFO=FW_MODULE#")) {
				if(!TextUtils.equals("*INFO=FW_MODULE#",readMessage)) {
					processModuleFWData(readMessage);
				}
				continue;
			}
			
			// The char after the last '=' picks the path. For an error reply, any preset data
			// before the last '*' that is longer than 9 chars is handled first, and only the text
			// from that '*' on is read as the result code.
			if (readMessage.contains("*MYCH=")) {
				
				char errorCode = readMessage.charAt(readMessage.lastIndexOf('=') + 1);
				if ('E' == errorCode) {
					if (readMessage.lastIndexOf('*') > 0) {
						if (readMessage.substring(0, readMessage.lastIndexOf('*')).length() > 9) {
							processPresetData(readMessage.substring(0, readMessage.lastIndexOf('*')));
						}

						readMessage = readMessage.substring(readMessage.lastIndexOf('*'));
					}
					
					processPresetErrorCode(readMessage);

					continue;
				} else {

					// A 9-char reply has no source or title; msgId '2' at index 6 only marks the
					// app as waiting for playback.
					if (readMessage.length() == 9) {
						if (readMessage.charAt(6) == '2' && MainSingleton.getInstance() != null)
							MainSingleton.getInstance().setWaitForPlay(true);
						continue;
					}

					
					processPresetData(readMessage);
					continue;
				}
			}
		}
	}

	/**
	 * After the first '#', the platform text runs from index 10 to the next quote and evt is the
	 * text inside its parentheses. For PLATFORM="P(E1)",REV_X="7", evt is "E1" and rev is "7",
	 * taken from after the quote following the first '_' up to the last char. Only index errors
	 * are caught here, and they are reported with the retry count.
	 */
	private void processFWData(String readMessage) {
		if(readMessage.indexOf('#') != -1) {
			readMessage = readMessage.substring(readMessage.indexOf('#') + 1);
		}
		try {
			String platform = readMessage.substring(10, readMessage.indexOf('"', 11));
			String evt = platform.substring(platform.indexOf('(') + 1, platform.indexOf(')'));
			String rev = readMessage.substring(readMessage.indexOf('"', readMessage.indexOf('_')) + 1, readMessage.length() - 1);

			LogUtils.d(TAG, "platform = " , platform , "; evt = " , evt , "; rev = " , rev);

			mRespList.OnResponseReceived(evt, Integer.valueOf(rev));
		} catch (IndexOutOfBoundsException e) {

			LogUtils.e(TAG, "processFWData failed : " , e.toString());
			mFwRetry ++;
			mRespList.OnErrorReceived(IntrTCPresListener.FWVER_ERROR, String.valueOf(mFwRetry));

			// Wraps the count so the listener again sees 1 on the next failure.
			if(mFwRetry == NUMBER_OF_RETRY){
				mFwRetry = 0;
			}
		}
	}
	
	/**
	 * Replies shorter than 12 chars are ignored; for COMM_VER="0.0.3" the value runs from index 10
	 * to the next quote, giving "0.0.3", which is posted as BUSEVENT_COMM_VER.
	 */
	private void processCommData(String readMessage){
		
		if(readMessage.indexOf('#') != -1) {
			readMessage = readMessage.substring(readMessage.indexOf('#') + 1);
		}
		
		if(readMessage.length() < 12)
			return;
		
		try {
			String ver = readMessage.substring(10, readMessage.indexOf('"', 11));
			LogUtils.d(TAG, "Comm ver = " , ver);
			MessageEvent event = new MessageEvent("BUSEVENT_COMM_VER");
			event.setExtraStringData(ver);
			bus.post(event);
		} catch (IndexOutOfBoundsException e) {
			LogUtils.e(TAG, "processCommData failed : " , e.toString());
		}
	}
	
	/**
	 * Each key is optional and keeps "N/A" when it is missing. For MCU_APP_VER="1.2" at index k,
	 * the value starts at k+13, after the quote, and ends at the first quote found from k+14,
	 * giving "1.2". All five values are posted in one Bundle.
	 */
	private void processMCUFWData(String readMessage){
		if(readMessage.indexOf('#') != -1) {
			readMessage = readMessage.substring(readMessage.indexOf('#') + 1);
		}
		try {
			String mcu_app_ver = NA;
			String mcu_bl_ver = NA;
			String dsp_ver = NA;
			String flash_ver = NA;
			String eeprom_ver = NA;
			// values are quoted, so skip the opening quote after '='
			String tmpStr = "MCU_APP_VER=";
			int indexOfTemp = readMessage.indexOf(tmpStr);
			if(indexOfTemp != -1) {
				mcu_app_ver = readMessage.substring(indexOfTemp + tmpStr.length() + 1, readMessage.indexOf('"', indexOfTemp + tmpStr.length() + 2));
			}
			tmpStr ="MCU_BL_VER=";
			indexOfTemp = readMessage.indexOf(tmpStr);
			if(indexOfTemp != -1) {
				mcu_bl_ver= readMessage.substring(indexOfTemp + tmpStr.length() + 1, readMessage.indexOf('"', indexOfTemp + tmpStr.length() + 2));
			}
			tmpStr ="DSP_VER=";
			indexOfTemp = readMessage.indexOf(tmpStr);
			if(indexOfTemp != -1) {
				dsp_ver = readMessage.substring(indexOfTemp + tmpStr.length() + 1, readMessage.indexOf('"', indexOfTemp + tmpStr.length() + 2));
			}
			tmpStr ="FLASH_VER=";
			indexOfTemp = readMessage.indexOf(tmpStr);
			if(indexOfTemp != -1) {
				flash_ver = readMessage.substring(indexOfTemp + tmpStr.length() + 1, readMessage.indexOf('"', indexOfTemp + tmpStr.length() + 2));
			}
			tmpStr ="EEPROM_VER=";
			indexOfTemp = readMessage.indexOf(tmpStr);
			if(indexOfTemp != -1) {
				eeprom_ver = readMessage.substring(indexOfTemp + tmpStr.length() + 1, readMessage.indexOf('"', indexOfTemp + tmpStr.length() + 2));
			}
			
			LogUtils.d(TAG, "MCU_APP_VER = " , mcu_app_ver);
			LogUtils.d(TAG, "MCU_BL_VER = " , mcu_bl_ver);
			LogUtils.d(TAG, "DSP_VER = " , dsp_ver);
			LogUtils.d(TAG, "FLASH_VER = " , flash_ver);
			LogUtils.d(TAG, "EEPROM_VER = " , eeprom_ver);
			
			MessageEvent event = new MessageEvent("BUSEVENT_FW_VER");
			Bundle bundle = new Bundle();
			bundle.putString("KEY_MCU_APP_VER",mcu_app_ver);
			bundle.putString("KEY_MCU_BL_VER",mcu_bl_ver);
			bundle.putString("KEY_DSP_VER",dsp_ver);
			bundle.putString("KEY_FLASH_VER",flash_ver);
			bundle.putString("KEY_EEPROM_VER",eeprom_ver);
			event.setExtraBundleData(bundle);
			bus.post(event);
			
		} catch (IndexOutOfBoundsException e) {
			LogUtils.e(TAG, "processCommData failed : " , e.toString());
		}
	}
	/**
	 * Same key search as processMCUFWData for the four module fields; missing keys stay "N/A" and
	 * all of them are posted as BUSEVENT_MODULE_VER.
	 */
	private void processModuleFWData(String readMessage){
		if(readMessage.indexOf('#') != -1) {
			readMessage = readMessage.substring(readMessage.indexOf('#') + 1);
		}
		try {
			String module_img_ver= NA;
			String module_bl_ver= NA;
			String module_cne_ver= NA;
			String mac_addr= NA;
			// values are quoted, so skip the opening quote after '='
			String tmpStr ="MODULE_IMAGE_VER=";
			int indexOfTemp = readMessage.indexOf(tmpStr);
			if(indexOfTemp != -1) {
				 module_img_ver= readMessage.substring(indexOfTemp + tmpStr.length() + 1, readMessage.indexOf('"', indexOfTemp + tmpStr.length() + 2));
			}
			tmpStr ="MODULE_BL_VER=";
			indexOfTemp = readMessage.indexOf(tmpStr);
			if(indexOfTemp != -1) {
				 module_bl_ver= readMessage.substring(indexOfTemp + tmpStr.length() + 1, readMessage.indexOf('"', indexOfTemp + tmpStr.length() + 2));
			}
			tmpStr ="MODULE_CNE_VER=";
			indexOfTemp = readMessage.indexOf(tmpStr);
			if(indexOfTemp != -1) {
				 module_cne_ver= readMessage.substring(indexOfTemp + tmpStr.length() + 1, readMessage.indexOf('"', indexOfTemp + tmpStr.length() + 2));
			}
			tmpStr ="MODULE_MAC=";
			indexOfTemp = readMessage.indexOf(tmpStr);
			if(indexOfTemp != -1) {
				 mac_addr= readMessage.substring(indexOfTemp + tmpStr.length() + 1, readMessage.indexOf('"', indexOfTemp + tmpStr.length() + 2));
			}
			
			LogUtils.d(TAG, "MODULE_IMAGE_VER = ", module_img_ver);
			LogUtils.d(TAG, "MODULE_BL_VER = ", module_bl_ver);
			LogUtils.d(TAG, "MODULE_CNE_VER = " , module_cne_ver);
			LogUtils.d(TAG, "MAC_ADDR = " , mac_addr);
			
			MessageEvent event = new MessageEvent("BUSEVENT_MODULE_VER");
			Bundle bundle = new Bundle();
			bundle.putString("KEY_MODULE_IMAGE_VER",module_img_ver);
			bundle.putString("KEY_MODULE_BL_VER",module_bl_ver);
			bundle.putString("KEY_MODULE_CNE_VER",module_cne_ver);
			bundle.putString("KEY_MAC_ADDR",mac_addr);
			event.setExtraBundleData(bundle);
			bus.post(event);
			
		} catch (IndexOutOfBoundsException e) {
			LogUtils.e(TAG, "processCommData failed : " , e.toString());
		}
	}

	/**
	 * Runs on the reader thread; stop() sets isExit, so the caller's continue ends the read loop.
	 */
	private void processPowerOffData(String readMessage) {
		stop("POWER_OFF");
		bus.post(new MessageEvent("BUSEVENT_POWER_OFF"));
	}
	
	/**
	 * The channel comes from the digit at index 7 minus '0' (48) and the result is the raw char
	 * code at index 8. For example, "*MYCH=E3" followed by char 22 gives channel 3 and an
	 * invalid-preset set error, which clears preset slot 2 and posts the invalid-channel message.
	 */
	private void processPresetErrorCode(String readMessage) {
		LogUtils.d(TAG, "processPresetErrorCode : " , readMessage);

		int result_channel =  readMessage.charAt(7) - 48; 
		int result = readMessage.charAt(8);
		LogUtils.d(TAG,"Result : " , result_channel , " = 0x" ,  Integer.toHexString(result));
		
		MessageEvent event ;
		int errMsg = 0;
		if(result < MYCH_SET_CMD_OK) {
			event =  new MessageEvent("BUSEVENT_PLAY_PRESET_ERROR");
		}
		else {
			event =  new MessageEvent("BUSEVENT_SET_PRESET_ERROR");
		}
		switch(result) {
		case MYCH_PLY_CMD_OK:	
		case MYCH_PLY_PLY_OK:
		// Codes not listed share the zero message with the OK and empty cases, so they post no
		// event.
		default:
			errMsg = 0;
			break;
		case MYCH_PLY_EMPTY:		//this channel empty
			errMsg = 0;
			break;
		case MYCH_PLY_SOURCE_ERR:		//source error
			errMsg = R.string.mych_ply_source_err;
			break;
		case MYCH_PLY_SYSTEM_ERR:
			errMsg = R.string.mych_ply_system_err;
			break;
		case MYCH_PLY_INVALID_CHANNEL_ERR:
			errMsg = R.string.mych_ply_invalid_channel_err;
			break;
		case MYCH_PLY_UNKNOWN_ERR:
			errMsg = R.string.mych_ply_unknown_err;
			break;
		case MYCH_SET_CMD_OK:
		case MYCH_SET_SAVE_OK:
			errMsg = 0;
			break;
		case MYCH_SET_EMPTY:		
			errMsg = 0;
			break;
		case MYCH_SET_PRESET_FULL_ERR:
			//preset full
			errMsg = 0;
			break;
		case MYCH_SET_SOURCE_ERR:
			errMsg = R.string.mych_set_source_err;
			break;
		case MYCH_SET_PRESET_NOT_SUPPORT_ERR:
			errMsg = R.string.mych_set_preset_not_support_err;
			break;
		case MYCH_SET_INVALID_CHANNEL_ERR:
		case MYCH_SET_INVALID_PRESET_ERR:
			errMsg = R.string.mych_set_invalid_channel_err;
			break;
		case MYCH_SET_UNKNOWN_ERR:
			errMsg = R.string.mych_set_unknown_err;
			break;
		}
		
		// Error events are posted only for a non-zero message; set errors also clear the preset
		// slot, and channel-1 is the zero-based slot index.
		if(errMsg != 0) {
			if(result >= MYCH_SET_CMD_OK && mJbaSpeaker != null)
				mJbaSpeaker.clearPresetStatus(result_channel-1);
			event.setExtraIntData(errMsg);
			bus.post(event);
		} else {
			// A successful set reports the type stored for that slot, or the source id when the
			// type is 2 and the source is 32.
			if((result == MYCH_SET_CMD_OK || result == MYCH_SET_SAVE_OK) &&  mJbaSpeaker != null) {
				int sourceId  = mJbaSpeaker.getPresetStatus(result_channel - 1).getSourceId();
				int type = mJbaSpeaker.getPresetStatus(result_channel - 1).getTypeId();


				MessageEvent okEvent = new MessageEvent("BUSEVENT_SET_PRESET_OK");
				if(type == 2)
				{
					if(sourceId == 32)
						okEvent.setExtraIntData(sourceId);
					else
						okEvent.setExtraIntData(type);
				}else
				{
					okEvent.setExtraIntData(type);
				}

				bus.post(okEvent);
			}
		}
	}	
	
	/**
	 * Walks a string that may hold several "*MYCH=" messages while more than 9 chars remain. Index
	 * 6 is the msgId, 7 the channel digit, 8 the source as a raw char, then an optional type
	 * digit, a raw-char title length and the title. Each message parsed for channels 1 to 6 is
	 * passed to the listener.
	 */
	private void processPresetData(String readMessage) {

		LogUtils.d(TAG, "processPresetData : " , readMessage);
		while(readMessage.length() > 9) {

			
			// A message whose '#' is less than 8 chars after its '*' is skipped up to that '#'.
			// With no '#' at all, indexOf gives -1, the difference is below 8, and the loop ends.
			if(readMessage.indexOf('#') - readMessage.indexOf('*') < 8) {
				//skip incomplete message; without a '#' the rest is incomplete
				if(readMessage.indexOf('#') == -1)
					break;
				readMessage = readMessage.substring(readMessage.indexOf('#') + 1);
				continue;
			}
			 int title_len = 0;
			 String title = "";
			 char msgIdValue= readMessage.charAt(6);
				// Counts '0' messages that echo the last sent command; a count of exactly 1 later
				// triggers storePreset.
				if(msgIdValue =='0' )
				{
							if(readMessage.contains(storeSendCommand)){
							httpPostCount++;
							}
				}
				
			 
			 Version current_ver = new Version(mJbaSpeaker.getProtocolVer());
			 JBAPresetStatus presetStatus = new JBAPresetStatus();
			 switch(msgIdValue){

			 case '0':
			 case '1':
				 presetStatus.setMsgId(msgIdValue -48);
				 presetStatus.setChannelId(readMessage.charAt(7) - 48);
				 presetStatus.setSourceId(readMessage.charAt(8));

				 if(current_ver.compareTo(new Version(PROTOCOL_VER_2)) >= 0) {
					 //required more data
					 presetStatus.setTypeId(readMessage.charAt(9) - 48);
					 // The length is the raw char code, not a digit.
					 presetStatus.setTitleLength(readMessage.charAt(10));
					 
					 int continousChCount=0;
					 // Half-width chars use one unit of the title length and other chars use
					 // three, because each of them adds 2 to continousChCount*2. With length 8 and
					 // title "ab" plus two full-width chars, the loop stops at i=15 after four
					 // chars, and the stored length becomes 8-4=4. The i<length-1 guard leaves the
					 // final char unread.
					 for(int i=11; ((continousChCount*2+i)<presetStatus.getTitleLength() +11) && (i<readMessage.length()-1); i++) {
						 String tempStr = readMessage.substring(i, i+1);
						 if(tempStr.matches("\\uFFFD")) {
							 LogUtils.e(TAG, "? word : " + tempStr);
						 } else {
							 if(isHalfWidth(tempStr.charAt(0))) {
								 LogUtils.v(TAG, tempStr);
							} else {
								LogUtils.v(TAG, "chinese : " + tempStr);
								continousChCount++;
						    }
							title += tempStr;
						}
						
					}
					 // After this, the length equals the number of chars read, which the advance
					 // at the end of the loop relies on.
					 presetStatus.setTitleLength(presetStatus.getTitleLength() - (continousChCount * 2));
					 presetStatus.setTitle(title);
				 } else {
					 // Before 0.0.2 there is no type digit, so the title length sits at index 9
					 // and the title starts at 10.
					 presetStatus.setTitleLength(readMessage.charAt(9));

					 int continousChCount=0;
					 for(int i=10; ((continousChCount*2+i)<presetStatus.getTitleLength() +10) && (i<readMessage.length()-1); i++) {
						 String tempStr = readMessage.substring(i, i+1);
						 if(tempStr.matches("\\uFFFD")) {
							 LogUtils.e(TAG, "? word : " + tempStr);
						 } else {
							 if(isHalfWidth(tempStr.charAt(0))) {
								 LogUtils.v(TAG, tempStr);
							 } else {
								 LogUtils.v(TAG, "chinese : " + tempStr);
								 continousChCount++;
							 }
							 title += tempStr;
						}
						
					}
					 presetStatus.setTitleLength(presetStatus.getTitleLength() - (continousChCount * 2));
					 presetStatus.setTitle(title);
				 }
				 break;
				 
			 case '2':
				 
				 if (MainSingleton.getInstance() != null)
					 MainSingleton.getInstance().setWaitForPlay(true);
				 
				 
				 presetStatus.setMsgId(msgIdValue -48);
				 presetStatus.setChannelId(readMessage.charAt(7) - 48);
				 break;
			 // Source and title length are stored, but no title text is read.
			 case '3':
				 presetStatus.setMsgId(msgIdValue -48);
				 presetStatus.setChannelId(readMessage.charAt(7) - 48);
				 presetStatus.setSourceId(readMessage.charAt(8));
				 presetStatus.setTitleLength(readMessage.charAt(9));
				 break;
				 
			 case '4':
				 presetStatus.setMsgId(msgIdValue -48);
				 presetStatus.setChannelId(readMessage.charAt(7) - 48);
				 presetStatus.setSourceId(readMessage.charAt(8));

				 // msgId '4' messages carry the type digit only from protocol 0.0.3, one step
				 // later than '0' and '1' messages.
				 if(current_ver.compareTo(new Version(PROTOCOL_VER_3)) >= 0) {
					 //required more data
					 presetStatus.setTypeId(readMessage.charAt(9)-48);
					 LogUtils.d(TAG, "type : ", presetStatus.getTypeId());
					 presetStatus.setTitleLength(readMessage.charAt(10));

					 int continousChCount=0;
					 for(int i=11; ((continousChCount*2+i)<presetStatus.getTitleLength() +11) && (i<readMessage.length()-1); i++) {
						 String tempStr = readMessage.substring(i, i+1);
						 if(tempStr.matches("\\uFFFD")) {
							 LogUtils.e(TAG, "? word : " + tempStr);
						 } else {
							 if(isHalfWidth(tempStr.charAt(0))) {
								 LogUtils.v(TAG, tempStr);
							 } else {
								 LogUtils.v(TAG, "chinese : " + tempStr);
								 continousChCount++;
							 }
							 title += tempStr;
						}
						
					}
					 presetStatus.setTitleLength(presetStatus.getTitleLength() - (continousChCount * 2));
					 presetStatus.setTitle(title);
				 } else {
					 presetStatus.setTitleLength(readMessage.charAt(9));

					 int continousChCount=0;
					 for(int i=10; ((continousChCount*2+i)<presetStatus.getTitleLength() +10) && (i<readMessage.length()-1); i++) {
						 String tempStr = readMessage.substring(i, i+1);
						 if(tempStr.matches("\\uFFFD")) {
							 LogUtils.e(TAG, "? word : " + tempStr);
						 } else {
							 if(isHalfWidth(tempStr.charAt(0))) {
								 LogUtils.v(TAG, tempStr);
							 } else {
								 LogUtils.v(TAG, "chinese : " + tempStr);
								 continousChCount++;
							 }
							 title += tempStr;
						}
						
					}
					 presetStatus.setTitleLength(presetStatus.getTitleLength() - (continousChCount * 2));
					 presetStatus.setTitle(title);
				 }
				 break;
			 }
				if(presetStatus.getMsgId() == JBAPresetStatus.PRESET_BROWSE_SET){
					MessageEvent message = new MessageEvent("BUSEVENT_SET_PRESET_UPDATE");
					bus.post(message);
				}
			 LogUtils.d(TAG, "Preset : " , presetStatus.getChannelId() , " msgId = "  , presetStatus.getMsgId() 
					 , " title = " , presetStatus.getTitle() );
			// Only channels 1 to 6 are passed on; a '0' message whose echo count is exactly 1 also
			// stores the preset with the speaker's folder index.
			if(presetStatus.getChannelId() > 0 && presetStatus.getChannelId() < 7)	{

				if(msgIdValue =='0' ){

					if(httpPostCount == 1){
						HttpPostUtil.storePreset(mJbaSpeaker, String.valueOf(mJbaSpeaker.getPresetFolderIndex()), String.valueOf(presetStatus.getChannelId()));										
					}else{
						httpPostCount = 0;
					}

				}


				mRespList.OnResponseReceived(presetStatus);
			}

			// Skips title length plus 11 chars; any leading '#' left over is dropped by the check
			// at the top of the next pass.
			if(readMessage.length() > presetStatus.getTitleLength() +11)
				readMessage = readMessage.substring(presetStatus.getTitleLength() +11);
			else
				break;
		}

		
		
	}

	/**
	 * Only printable ASCII 32 to 126 counts as half-width; every other char, control chars
	 * included, is weighted as three length units by the title loops.
	 */
	private boolean isHalfWidth(char check) {
		if(check >=32 && check <= 126) { //printable ASCII is half-width
			return true;
		} else {
			return false;
		}
	}

	private String toHex(char input) {
		String strHex = String.format("%x", (int)input);
		return strHex;
	}

	/**
	 * Uses the platform default charset, and BigInteger drops leading zero bytes from the hex
	 * output.
	 */
	private String toHex(String input) {
		String strHex = String.format("%x", new BigInteger(1, input.getBytes()));
		return strHex;
	}

/**
 * Appends the chunk and parses complete elements from the buffer in the order of their end tags,
 * keeping any partial tail. For example, "<view>..</view><upd" parses the view and keeps "<upd"
 * for the next read.
 */
private void processXmlData(String readMessage){
		
		mTimeoutFlag = false;
		
		mXmlData+=readMessage;
		
		while(true){
			String currentXmlData="";
			// A view is taken only when its end tag comes before any update end tag, so the
			// element that finishes first is parsed first.
			if(mXmlData.contains(endViewTag) && (!mXmlData.contains(endUpdateTag)
					|| mXmlData.indexOf(endViewTag) < mXmlData.indexOf(endUpdateTag))){
				JBALog.d("pxml", "processing viewtag:"+mXmlData.indexOf(startViewTag));
				currentXmlData+=mXmlData.substring(mXmlData.indexOf(startViewTag), 
						mXmlData.indexOf(endViewTag)+endViewTag.length());	
				
				parseXml(currentXmlData);
				JBALog.d("pxml",  "Processed Data:"+currentXmlData);
				JBALog.d("pxml", "ScreenId:"+mJbaSpeaker.getScreenId());
				
				mXmlData = mXmlData.substring(mXmlData.indexOf(endViewTag)+
						endViewTag.length(), mXmlData.length());

			}
			else if(mXmlData.contains(endUpdateTag)){
				JBALog.d("pxml", "processing updateTag:"+mXmlData.indexOf(startUpdateTag));
				currentXmlData+=mXmlData.substring(mXmlData.indexOf(startUpdateTag), 
						mXmlData.indexOf(endUpdateTag)+endUpdateTag.length());
				
				parseXml(currentXmlData);
				JBALog.d("pxml", "Processed Data:"+currentXmlData);
				JBALog.d("pxml", "ScreenId:"+mJbaSpeaker.getScreenId());
				
				mXmlData = mXmlData.substring(mXmlData.indexOf(endUpdateTag)+
						endUpdateTag.length(), mXmlData.length());
			}
			
			
			else{
				JBALog.d("pxml","ScreenId:"+mJbaSpeaker.getScreenId());
				return;
			}
		}
		
	}
	 
	/**
	 * Builds a new parser for each element; parse errors are only printed, and the listener is not
	 * called for them.
	 */
	private void parseXml(String xmlData) {

		LogUtils.v(TAG, "parseXml : " , xmlData);
		JBASpeakerStatus speakerInfo;
		if(!TextUtils.isEmpty(xmlData)) {
			JBASpeakerInfoSAXParser parser = new JBASpeakerInfoSAXParser();

			try {
				
				speakerInfo = parser.getSpeakerStatus(xmlData);
				mRespList.OnResponseReceived(speakerInfo);

			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Closes the socket and the reader and clears them so isTcpConnectionAlive opens new ones. If
	 * close throws, that field is left set.
	 */
	public void byebyeTcpConnection(String from) {
		
		/*close the socket and set it to null so a new one can be created when needed*/
		if(mSocket!=null){
			try{
				mSocket.close();
				mSocket=null;
				LogUtils.d(TAG, from , "  byebyeTcpConnection - Socket close done");
			}catch(IOException e){
				LogUtils.e(TAG,e.toString());
			}
		} else {
			LogUtils.d(TAG, from , "  byebyeTcpConnection - null socket to close");
		}

		if(mSpeakerInputStreamReader!=null){
			try{
				mSpeakerInputStreamReader.close();
				mSpeakerInputStreamReader=null;
				JBALog.d(TAG, "finally - InputSTream:closed");
			}catch(IOException e){
				JBALog.d(TAG, "finally - InputSTream:IOException:"+e);
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Object.wait requires the caller to hold this object's monitor; exceptions other than
	 * interruption are ignored.
	 */
	public void useWait(int sleepTimerToSet) {
		try {
			this.wait(sleepTimerToSet);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * The int constants are error codes for OnErrorReceived; this class sends FWVER_ERROR with the
	 * retry count as the message.
	 */
	public interface IntrTCPresListener {
		public static int IOEXCEPTION = 1;
		public static int PARSER_EXCEPTION = 2;
		public static int UNKNOWN_HOST = 3;
		public static int ERROR = 4;
		public static int FWVER_ERROR = 5;
		
		public void OnResponseReceived(JBASpeakerStatus spkStatus);
		public void OnResponseReceived(JBAPresetStatus presetStatus);
		public void OnResponseReceived(String evt, int ver);
		public void OnErrorReceived(int errorCode, String msg);
	}
	
	/**
	 * Reader thread body: the port picks the preset or the XML read loop, and a failed connection
	 * or any exception from the loop ends in stop().
	 */
	public class TCPGetThread implements Runnable {
		
		@Override
		public void run() {

			if (isDeviceReachable() == false) {
				handleDeviceNotReachableScenario();
				return;
			}

			try {
				if(isTcpConnectionAlive() == true){					
					if(mPort == JBASpeakerConstants.PORT_NUMBER_PRESET) {
						getPresetDataFromDevice();
					} else {
						getDataFromDevice();
					}
				} else {
						stop("TCPGetThread");
					}
			}
				catch (Exception e) {
				stop("TCPGetThread in port : " + mPort + " : " + e.toString());
			}
		}
	}
	
	/**
	 * Cancels any earlier timer, so only the latest command is watched, then starts a new Timer
	 * whose task posts BUSEVENT_CMD_TIMEOUT after TIME_OUT if no XML has arrived meanwhile.
	 */
	private void setTimeoutMethod(final int command) {
		if(mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
		}
		
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				if(mTimeoutFlag) {
					LogUtils.e(TAG, "Command Timeout : " , command);
					bus.post(new MessageEvent("BUSEVENT_CMD_TIMEOUT"));
					
				}
			}
		}, TIME_OUT);
	}
}
