/*
 * Drives one camera over HTTP. start() runs a thread that logs in through check_user.cgi, then
 * polls get_status.cgi about once a second and posts status and alarm changes. play_video,
 * play_audio and start_talk each run their own thread. Each is guarded by a status field that
 * moves from STOPPED to REQUESTING before its thread starts, so a repeated call meanwhile does
 * nothing. Commands and parameter fetches share one single-thread queue. Every request is built by
 * url() and checked by connect(), which turns a 401 answer into AuthException; stop() clears
 * started, interrupts polling and closes the stream connections.
 */
package com.belrilor.sight;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.britera.objc.NSData;
import com.britera.objc.NSDictionary;
import com.britera.objc.NSNotificationCenter;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's side of a network camera: logs in, polls its status and alarm, plays its video and
 * sound, talks through it and sends it commands, all over its CGI interface. Every change is
 * posted to NSNotificationCenter with the camera as the object.
 */
public class IpCamera implements Serializable {
	public enum CAMERA_STATUS { DISCONNECTED, CONNECTING, CONNECTED }

	public enum CAMERA_ERROR { OK, BAD_AUTH, CONNECT_FAILED }

	/** The ordinals are what the screens send; code is the camera's decoder_control command. */
	public enum PTZ_COMMAND {
		PT_UP(0), PT_DOWN(2), PT_LEFT(4), PT_RIGHT(6),
		PT_LEFT_UP(90), PT_RIGHT_UP(91), PT_LEFT_DOWN(92), PT_RIGHT_DOWN(93),
		PT_CENTER(25), PT_STOP(1),
		PT_GO_RESET1(31), PT_GO_RESET2(33), PT_GO_RESET3(35),
		PT_GO_RESET4(37), PT_GO_RESET5(39), PT_GO_RESET6(41),
		PT_SET_RESET1(30), PT_SET_RESET2(32), PT_SET_RESET3(34),
		PT_SET_RESET4(36), PT_SET_RESET5(38), PT_SET_RESET6(40);

		final int code;

		PTZ_COMMAND(int code) {
			this.code = code;
		}
	}

	static final int SEARCH_PORT = 10000;
	static final String SEARCH_REQUEST = "SEARCH";
	/**
	 * Milliseconds slept between two polls in pollStatus, counted after each round's requests
	 * finish.
	 */
	static final int POLL_INTERVAL = 1000;
	/**
	 * Milliseconds; connect() uses it for both the connect and the read timeout, and start_talk
	 * for its connect timeout.
	 */
	static final int TIMEOUT = 5000;
	static final int AUDIO_RATE = 8000;
	/**
	 * As start_talk records them (16-bit mono at 8000 Hz), 640 bytes hold 320 samples, that is 40
	 * ms of sound.
	 */
	static final int AUDIO_CHUNK = 640;
	/**
	 * Indexed by the camera's alarm_status number; pollStatus maps any number outside 0..2, or a
	 * missing one, to "NONE".
	 */
	private static final String[] ALARMS = { "NONE", "MOTION", "INPUT" };
	/** One queue for commands, so that a move and its stop reach the camera in that order. */
	private static final ExecutorService COMMANDS = Executors.newSingleThreadExecutor();

	private String id = "";
	public String name = "";
	public String host = "";
	public String port = "";
	public String user = "";
	public String pwd = "";
	public String LANHost = "";
	public String LANPort = "";
	public String ddns = "";
	private String audio_buffer_time = "";
	public int host_type;
	/**
	 * Volatile because the polling and stream threads write these and other threads read them
	 * without a lock.
	 */
	public volatile boolean started = false;
	public volatile CAMERA_ERROR error = CAMERA_ERROR.OK;
	public volatile CAMERA_STATUS camera_status = CAMERA_STATUS.DISCONNECTED;
	volatile RECORD_STATUS video_status = RECORD_STATUS.STOPPED;
	volatile RECORD_STATUS audio_status = RECORD_STATUS.STOPPED;
	volatile RECORD_STATUS talk_status = RECORD_STATUS.STOPPED;
	volatile RECORD_STATUS record_status = RECORD_STATUS.STOPPED;
	private int brightness;
	private int contrast;
	/**
	 * Transient: threads and connections are not serialized, so after deserialization they are
	 * null, which stop() and close() accept.
	 */
	private transient Thread statusThread;
	private transient HttpURLConnection videoConnection;
	private transient HttpURLConnection audioConnection;

	public IpCamera() {
	}

	public IpCamera(String id, String name, String host, String port, String user, String pwd,
			int audioBufferTime) {
		this.id = id;
		this.name = name;
		this.host = host;
		this.port = port;
		this.user = user;
		this.pwd = pwd;
		this.audio_buffer_time = String.valueOf(audioBufferTime);
	}

	public String getIdentity() { return id; }
	public void setIdentity(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getHost() { return host; }
	public void setHost(String host) { this.host = host; }
	public String getPort() { return port; }
	public void setPort(String port) { this.port = port; }
	public String getUser() { return user; }
	public void setUser(String user) { this.user = user; }
	public String getPwd() { return pwd; }
	public void setPwd(String pwd) { this.pwd = pwd; }
	public String getLANHost() { return LANHost; }
	public void setLANHost(String LANHost) { this.LANHost = LANHost; }
	public String getLANPort() { return LANPort; }
	public void setLANPort(String LANPort) { this.LANPort = LANPort; }
	public String getDdns() { return ddns; }
	public void setDdns(String ddns) { this.ddns = ddns; }
	public String getAudio_buffer_time() { return audio_buffer_time; }
	public void setAudio_buffer_time(String time) { this.audio_buffer_time = time; }
	public int get_brightness() { return brightness; }
	public int get_contrast() { return contrast; }

	/**
	 * Logs in and then polls the camera's status while started, off the calling thread.
	 */
	public void start() {
		// Set before the thread starts, so pollStatus's loop is entered and setStatus accepts
		// CONNECTING.
		started = true;
		error = CAMERA_ERROR.OK;
		statusThread = new Thread(new Runnable() {
			public void run() {
				pollStatus();
			}
		});
		statusThread.start();
	}

	private void pollStatus() {
		// The last posted alarm; a change is posted only when a poll differs from it, so a first
		// poll reading "NONE" posts nothing.
		String alarm = ALARMS[0];
		setStatus(CAMERA_STATUS.CONNECTING);
		while (started) {
			try {
				// Login is repeated only while not connected; after an IOException the status
				// drops to DISCONNECTED, so the next round logs in again.
				if (camera_status != CAMERA_STATUS.CONNECTED) {
					String login = request("check_user.cgi", null);
					// A missing or non-numeric pri falls back to 0 and counts as a refused login,
					// as does "var pri=0;"; "var pri=2;" passes.
					if (parseInt(value(login, "pri"), 0) <= 0)
						throw new AuthException();
					error = CAMERA_ERROR.OK;
					setStatus(CAMERA_STATUS.CONNECTED);
				}
				int kind = parseInt(value(request("get_status.cgi", null), "alarm_status"), 0);
				// E.g. alarm_status 1 gives "MOTION", while 7 or an absent value gives "NONE".
				String now = ALARMS[kind >= 0 && kind < ALARMS.length ? kind : 0];
				// Checking started keeps a poll that answers after stop() from posting an alarm.
				if (!now.equals(alarm) && started) {
					alarm = now;
					post("IPCamera_AlarmStatusChanged_Notification", "value", alarm);
				}
			} catch (AuthException e) {
				error = CAMERA_ERROR.BAD_AUTH;
				setStatus(CAMERA_STATUS.DISCONNECTED);
				return;
			} catch (IOException e) {
				// When stop() itself caused the failure, the thread ends without marking a
				// connection error.
				if (!started)
					return;
				error = CAMERA_ERROR.CONNECT_FAILED;
				// Resetting to "NONE" makes a still-active alarm be posted again once the camera
				// is back.
				alarm = ALARMS[0];
				setStatus(CAMERA_STATUS.DISCONNECTED);
			}
			try {
				Thread.sleep(POLL_INTERVAL);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Posts the status only when it changes; a stopped camera is never set connected. */
	private void setStatus(CAMERA_STATUS status) {
		// The compare and set are one atomic step, so two threads setting the same status post it
		// once; the post happens outside the lock.
		synchronized (this) {
			if (camera_status == status || (status != CAMERA_STATUS.DISCONNECTED && !started))
				return;
			camera_status = status;
		}
		post("IPCamera_CameraStatusChanged_Notification", "status", status);
	}

	/**
	 * Ends every stream and the status polling, and posts the disconnect.
	 */
	public void stop() {
		// Cleared first, so the polling thread and setStatus see it before the connections are
		// closed under the stream threads.
		started = false;
		if (statusThread != null)
			statusThread.interrupt();
		// Closing the connections makes the reading threads' blocking reads fail, so those threads
		// finish and post STOPPED.
		close(videoConnection);
		close(audioConnection);
		stop_talk();
		stop_record();
		// DISCONNECTED passes setStatus's guard even though started is now false.
		setStatus(CAMERA_STATUS.DISCONNECTED);
	}

	public void play_video() {
		// Checking and claiming the state under one lock lets only one caller start the stream
		// while it is requesting or playing.
		synchronized (this) {
			if (video_status != RECORD_STATUS.STOPPED)
				return;
			video_status = RECORD_STATUS.REQUESTING;
		}
		new Thread(new Runnable() {
			public void run() {
				boolean playing = false;
				try {
					videoConnection = connect("videostream.cgi", null);
					DataInputStream in = new DataInputStream(videoConnection.getInputStream());
					// playing records that PLAYING was posted, so the finally block posts STOPPED
					// only then; a failed connect returns to STOPPED silently.
					setStreamStatus(true, RECORD_STATUS.PLAYING, playing = true);
					while (true) {
						int length = -1;
						String line;
						// Reads one part's header lines until a blank line that follows a
						// Content-Length, skipping blank lines before it; e.g. a boundary line,
						// "Content-Type: image/jpeg", "Content-Length: 1234" and "" give length
						// 1234.
						while ((line = in.readLine()) != null && !(line.isEmpty() && length >= 0)) {
							if (line.toLowerCase().startsWith("content-length:"))
								length = Integer.parseInt(line.substring(15).trim());
						}
						if (line == null)
							break;
						// Exactly one frame's bytes; a stream that ends mid-frame makes readFully
						// throw, and a bad length throws NumberFormatException, both ending the
						// loop.
						byte[] frame = new byte[length];
						in.readFully(frame);
						post("IPCamera_Image_Notification", "data", new NSData(frame));
					}
				} catch (IOException | RuntimeException e) {
					// The stream ended or was closed by stop().
				} finally {
					close(videoConnection);
					setStreamStatus(true, RECORD_STATUS.STOPPED, playing);
				}
			}
		}).start();
	}

	public void play_audio() {
		synchronized (this) {
			if (audio_status != RECORD_STATUS.STOPPED)
				return;
			audio_status = RECORD_STATUS.REQUESTING;
		}
		new Thread(new Runnable() {
			public void run() {
				boolean playing = false;
				try {
					audioConnection = connect("audiostream.cgi", null);
					DataInputStream in = new DataInputStream(audioConnection.getInputStream());
					setStreamStatus(false, RECORD_STATUS.PLAYING, playing = true);
					// t counts bytes delivered so far: 0, 640, 1280 and so on, one step per chunk.
					for (int t = 0;; t += AUDIO_CHUNK) {
						byte[] chunk = new byte[AUDIO_CHUNK];
						// Blocks until a whole chunk arrives; end of stream throws EOFException
						// and ends the loop.
						in.readFully(chunk);
						NSDictionary info = new NSDictionary("data", new NSData(chunk));
						info.put("tick", times(null));
						info.put("t", t);
						NSNotificationCenter.defaultCenter().postNotification(
								"IPCamera_Audio_Notification", IpCamera.this, info);
					}
				} catch (IOException e) {
					// The stream ended or was closed by stop_audio().
				} finally {
					close(audioConnection);
					setStreamStatus(false, RECORD_STATUS.STOPPED, playing);
				}
			}
		}).start();
	}

	public void stop_audio() {
		// Closing makes the reading thread's readFully fail, so that thread closes up and posts
		// STOPPED itself.
		close(audioConnection);
	}

	/** Sets the video or the audio state, and posts it when announce is set. */
	private void setStreamStatus(boolean video, RECORD_STATUS status, boolean announce) {
		// announce is false when the stream never reached PLAYING, so a failed connect changes the
		// field without a notification.
		if (video)
			video_status = status;
		else
			audio_status = status;
		if (announce)
			post(video ? "IPCamera_VideoStatusChanged_Notification"
					: "IPCamera_AudioStatusChanged_Notification", "status", status);
	}

	/**
	 * Records the microphone and streams it to the camera's talk.cgi until stop_talk().
	 */
	public void start_talk() {
		synchronized (this) {
			if (talk_status != RECORD_STATUS.STOPPED)
				return;
			talk_status = RECORD_STATUS.REQUESTING;
		}
		new Thread(new Runnable() {
			public void run() {
				AudioRecord recorder = null;
				HttpURLConnection connection = null;
				try {
					// At least one chunk and at least the device's minimum; if getMinBufferSize
					// returns a negative error code, size stays 640.
					int size = Math.max(AUDIO_CHUNK, AudioRecord.getMinBufferSize(AUDIO_RATE,
							AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
					recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, AUDIO_RATE,
							AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
					recorder.startRecording();
					connection = (HttpURLConnection) url("talk.cgi", null).openConnection();
					connection.setConnectTimeout(TIMEOUT);
					connection.setDoOutput(true);
					// Chunked streaming sends the body as it is written instead of buffering it
					// all, which a live microphone stream needs.
					connection.setChunkedStreamingMode(AUDIO_CHUNK);
					OutputStream out = connection.getOutputStream();
					// PLAYING is set only once the output stream is open; the send loop runs while
					// it lasts.
					talk_status = RECORD_STATUS.PLAYING;
					post("IPCamera_TalkStatusChanged_Notification", "status", talk_status);
					byte[] buffer = new byte[AUDIO_CHUNK];
					// stop_talk() ends the loop by moving the status off PLAYING; the change is
					// seen after the current read.
					while (talk_status == RECORD_STATUS.PLAYING) {
						int read = recorder.read(buffer, 0, buffer.length);
						// A negative result is an AudioRecord error code, which ends the talk.
						if (read < 0)
							break;
						out.write(buffer, 0, read);
						out.flush();
					}
					out.close();
					// Reading the response code completes the request after its body has been
					// closed.
					connection.getResponseCode();
				} catch (IOException | RuntimeException e) {
					// The camera or the microphone could not be had.
				} finally {
					if (recorder != null)
						recorder.release();
					close(connection);
					// Always reset and posted, after success or failure, so a later start_talk can
					// begin again.
					talk_status = RECORD_STATUS.STOPPED;
					post("IPCamera_TalkStatusChanged_Notification", "status", talk_status);
				}
			}
		}).start();
	}

	public void stop_talk() {
		// Moving PLAYING to REQUESTING ends the send loop; the talk thread then posts STOPPED.
		if (talk_status == RECORD_STATUS.PLAYING)
			talk_status = RECORD_STATUS.REQUESTING;
	}

	public void stop_record() {
		record_status = RECORD_STATUS.STOPPED;
	}

	/** command is a PTZ_COMMAND ordinal. */
	public void ptz_control(int command) {
		// E.g. command 2 is PT_LEFT and sends "command=4"; a number outside the enum throws
		// ArrayIndexOutOfBoundsException on the caller's thread.
		send("decoder_control.cgi", "command=" + PTZ_COMMAND.values()[command].code);
	}

	public void set_brightness(int value) {
		// Stored at once, before the queued request runs, so get_brightness() returns it even if
		// the camera never receives it.
		brightness = value;
		send("camera_control.cgi", "param=1&value=" + value);
	}

	public void set_contrast(int value) {
		contrast = value;
		send("camera_control.cgi", "param=2&value=" + value);
	}

	/** Fetches brightness and contrast, then posts IPCamera_CameraParamChanged_Notification. */
	public void add_op_params_fetch_req() {
		// Runs in the same queue as set_brightness and set_contrast, so a fetch made after a set
		// reads the camera after that set was answered.
		COMMANDS.execute(new Runnable() {
			public void run() {
				try {
					String params = request("get_camera_params.cgi", null);
					// A value absent from the answer keeps the current field.
					brightness = parseInt(value(params, "brightness"), brightness);
					contrast = parseInt(value(params, "contrast"), contrast);
					// Only brightness goes into the info; the fetched contrast is available
					// through get_contrast().
					post("IPCamera_CameraParamChanged_Notification", "brightness", brightness);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/** Sends a request in the command queue, off the calling thread. */
	private void send(final String cgi, final String params) {
		COMMANDS.execute(new Runnable() {
			public void run() {
				try {
					request(cgi, params);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Asks the camera for cgi with the camera's login and params, and returns its answer.
	 */
	String request(String cgi, String params) throws IOException {
		// connect() throws for any answer but 200; on success the finally block disconnects after
		// the body is read or the read fails.
		HttpURLConnection connection = connect(cgi, params);
		try {
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	private HttpURLConnection connect(String cgi, String params) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url(cgi, params).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		// getResponseCode sends the request; a 401 becomes AuthException, which pollStatus treats
		// as bad credentials, and any other non-200 answer a plain IOException.
		int code = connection.getResponseCode();
		if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
			connection.disconnect();
			throw new AuthException();
		}
		if (code != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			throw new IOException(cgi + " answered " + code);
		}
		return connection;
	}

	private URL url(String cgi, String params) throws IOException {
		// User and password are URL-encoded (a space becomes "+"), but params is appended as
		// given, so callers pass it already encoded.
		return new URL("http://" + host + ":" + port + "/" + cgi + "?user="
				+ URLEncoder.encode(user, "UTF-8") + "&pwd=" + URLEncoder.encode(pwd, "UTF-8")
				+ (params == null ? "" : "&" + params));
	}

	/** The value of "var name=value;" in a camera's answer, without quotes; null when absent. */
	static String value(String answer, String name) {
		// Pattern.quote makes the name match literally; e.g. "var pri=2;" gives "2" and "var
		// alias='cam';" gives "cam", and only the first match counts.
		Matcher m = Pattern.compile("var " + Pattern.quote(name) + "\\s*=\\s*'?([^';]*)'?;")
				.matcher(answer);
		return m.find() ? m.group(1) : null;
	}

	private static int parseInt(String value, int otherwise) {
		try {
			// A null value throws NullPointerException, so an absent key also yields otherwise; "
			// 12 " gives 12 and "x" gives otherwise.
			return Integer.parseInt(value.trim());
		} catch (RuntimeException e) {
			return otherwise;
		}
	}

	private static void close(HttpURLConnection connection) {
		if (connection != null)
			connection.disconnect();
	}

	private void post(String name, String key, Object value) {
		NSNotificationCenter.defaultCenter().postNotification(name, this,
				new NSDictionary(key, value));
	}

	/**
	 * Sends the search datagram to the address that system.conf gives, posts camera.found for
	 * each answer and, after ms, IPCamera_Search_Ended_Notification.
	 */
	public static CAMERA_ERROR search(final int ms) {
		final DatagramSocket socket;
		try {
			// Falls back to the limited broadcast address when the configuration has no
			// search_address.
			String address = new Configuration().getValue("search_address", "255.255.255.255");
			// A failure here, before the listening thread starts, returns CONNECT_FAILED, and no
			// notification is posted.
			socket = new DatagramSocket();
			socket.setBroadcast(true);
			byte[] question = SEARCH_REQUEST.getBytes("UTF-8");
			socket.send(new DatagramPacket(question, question.length,
					InetAddress.getByName(address), SEARCH_PORT));
		} catch (IOException e) {
			e.printStackTrace();
			return CAMERA_ERROR.CONNECT_FAILED;
		}
		new Thread(new Runnable() {
			public void run() {
				NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
				String error = "OK";
				// The deadline is fixed once; each receive waits only for the time left, so the
				// whole search lasts at most ms, e.g. an answer at 1000 of 3000 ms leaves about
				// 2000 for the next.
				long end = System.currentTimeMillis() + ms;
				// One buffer is reused; an answer longer than 512 bytes is cut to 512.
				byte[] buffer = new byte[512];
				try {
					for (long left; (left = end - System.currentTimeMillis()) > 0;) {
						// left is always above 0 here, so the timeout is never 0, which would mean
						// waiting forever.
						socket.setSoTimeout((int) left);
						DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
						try {
							socket.receive(packet);
						} catch (SocketTimeoutException e) {
							break;
						}
						// packet.getLength bounds the text to this answer, since the buffer still
						// holds bytes of longer earlier ones.
						String answer = new String(buffer, 0, packet.getLength(), "UTF-8");
						NSDictionary info = new NSDictionary();
						for (String key : new String[] { "camera_id", "cur_ip", "port" })
							info.put(key, value(answer, key));
						nc.postNotification("camera.found", null, info);
					}
				} catch (IOException e) {
					// The end notification is posted either way; only its error text changes from
					// "OK".
					error = e.toString();
				} finally {
					socket.close();
				}
				nc.postNotification("IPCamera_Search_Ended_Notification", null,
						new NSDictionary("error", error));
			}
		}).start();
		// OK only means the search request was sent; the answers arrive as notifications.
		return CAMERA_ERROR.OK;
	}

	/** Clock ticks, 100 a second, as the audio player compares them. */
	public static int times(Object buffer) {
		// Dividing nanoseconds by 10^7 gives hundredths of a second, so two calls 2.5 s apart
		// differ by 250; the int cast keeps the low bits, so compare differences rather than
		// absolute values.
		return (int) (System.nanoTime() / 10000000L);
	}

	/**
	 * Extends IOException so it passes through the throws clauses of connect() and request(),
	 * while pollStatus tells it apart with its own catch.
	 */
	private static class AuthException extends IOException {
	}
}
