/*
 * A stand-in for a network IP camera, the device that Sight talks to. It is not a camera: it
 * answers the CGI requests and the UDP search of ../shared/camera-protocol.md from its own state
 * in memory, draws its own picture and makes its own sound.
 *
 *   java stubs/camera/CameraStandIn.java [--host 127.0.0.1] [--port 8080] [--user admin]
 *        [--pwd ""] [--id CAMERA1] [--networks ssid:mode:authtype:encrypt,...]
 *
 * It logs each request it serves and the bytes of talk it receives.
 */
package camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class CameraStandIn {
	static final int SEARCH_PORT = 10000;
	static final int REBOOT_MS = 1500;

	final String host;
	final String user;
	final String pwd;
	final String id;
	final String[] networks;
	final HttpServer server;
	DatagramSocket search;

	public volatile int pan, tilt, panStep, tiltStep, brightness = 64, contrast = 3, frames;
	public volatile boolean armed;
	public volatile long talkBytes;
	public volatile String network = "", networkKey = "";
	public volatile int reboots;
	volatile long rebootUntil;
	final int[][] presets = new int[6][];

	public static void main(String[] args) throws IOException {
		start(args);
	}

	/** Starts a camera from command-line options; port 0 takes a free port. */
	public static CameraStandIn start(String... args) throws IOException {
		Map<String, String> o = new HashMap<>();
		for (int i = 0; i + 1 < args.length; i += 2)
			o.put(args[i].replaceFirst("^--", ""), args[i + 1]);
		return new CameraStandIn(o.getOrDefault("host", "127.0.0.1"),
				Integer.parseInt(o.getOrDefault("port", "8080")), o.getOrDefault("user", "admin"),
				o.getOrDefault("pwd", ""), o.getOrDefault("id", "CAMERA1"),
				o.getOrDefault("networks", "").split(","));
	}

	CameraStandIn(String host, int port, String user, String pwd, String id, String[] networks)
			throws IOException {
		this.host = host;
		this.user = user;
		this.pwd = pwd;
		this.id = id;
		this.networks = networks[0].isEmpty() ? new String[0] : networks;
		server = HttpServer.create(new InetSocketAddress(host, port), 16);
		server.createContext("/", this::serve);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		log("listening on http://" + host + ":" + port());
		try {
			search = new DatagramSocket(new InetSocketAddress(host, SEARCH_PORT));
			Thread t = new Thread(this::answerSearches);
			t.setDaemon(true);
			t.start();
		} catch (IOException e) {
			log("not answering searches: UDP port " + SEARCH_PORT + " is taken");
		}
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		if (search != null)
			search.close();
	}

	void log(String line) {
		System.out.println("camera " + id + ": " + line);
	}

	void answerSearches() {
		byte[] buffer = new byte[512];
		while (!search.isClosed()) {
			try {
				DatagramPacket q = new DatagramPacket(buffer, buffer.length);
				search.receive(q);
				log("search from " + q.getSocketAddress());
				byte[] a = ("var camera_id='" + id + "';var cur_ip='" + host + "';var port="
						+ port() + ";").getBytes("UTF-8");
				search.send(new DatagramPacket(a, a.length, q.getSocketAddress()));
			} catch (IOException e) {
				// closed
			}
		}
	}

	void serve(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		Map<String, String> q = new HashMap<>();
		String query = x.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		log(x.getRequestMethod() + " " + path + (query == null ? "" : "?" + query.replaceAll("pwd=[^&]*", "pwd=***")));
		if (System.currentTimeMillis() < rebootUntil) {
			x.close();
			return;
		}
		if (!user.equals(q.get("user")) || !pwd.equals(q.getOrDefault("pwd", ""))) {
			reply(x, 401, "unauthorized");
			return;
		}
		switch (path) {
		case "/check_user.cgi":
			reply(x, 200, "var user='" + user + "';\nvar pwd='" + pwd + "';\nvar pri=2;\n");
			break;
		case "/get_status.cgi":
			reply(x, 200, "var id='" + id + "';\nvar alarm_status=" + (armed ? 1 : 0) + ";\n");
			break;
		case "/get_camera_params.cgi":
			reply(x, 200, "var brightness=" + brightness + ";\nvar contrast=" + contrast + ";\n");
			break;
		case "/get_params.cgi":
			reply(x, 200, "var ddns_host='';\nvar ddns_user='';\nvar alarm_motion_armed ="
					+ (armed ? 1 : 0) + ";\n");
			break;
		case "/camera_control.cgi":
			int value = Integer.parseInt(q.get("value"));
			if ("1".equals(q.get("param")))
				brightness = Math.max(0, Math.min(127, value));
			else if ("2".equals(q.get("param")))
				contrast = Math.max(0, Math.min(6, value));
			reply(x, 200, "ok.\n");
			break;
		case "/decoder_control.cgi":
			move(Integer.parseInt(q.get("command")));
			reply(x, 200, "ok.\n");
			break;
		case "/set_alarm.cgi":
			armed = "1".equals(q.get("motion_armed"));
			reply(x, 200, "ok.\n");
			break;
		case "/wifi_scan.cgi":
			reply(x, 200, "ok.\n");
			break;
		case "/get_wifi_scan_result.cgi":
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < networks.length; i++) {
				String[] n = (networks[i] + ":0:0:0").split(":");
				b.append("var ap_ssid[" + i + "]='" + n[0] + "';\nvar ap_mode[" + i + "]=" + n[1]
						+ ";\nvar ap_authtype[" + i + "]=" + n[2] + ";\nvar ap_encrypt[" + i + "]="
						+ n[3] + ";\n");
			}
			reply(x, 200, b.toString());
			break;
		case "/set_wifi.cgi":
			network = q.get("ssid");
			networkKey = q.getOrDefault("key", "");
			log("joins network " + network + " (mode " + q.get("mode") + ", authtype "
					+ q.get("authtype") + ", encrypt " + q.get("encrypt") + ")");
			reply(x, 200, "ok.\n");
			break;
		case "/reboot.cgi":
			reply(x, 200, "ok.\n");
			reboots++;
			rebootUntil = System.currentTimeMillis() + REBOOT_MS;
			log("reboots");
			break;
		case "/videostream.cgi":
			stream(x, true);
			break;
		case "/audiostream.cgi":
			stream(x, false);
			break;
		case "/talk.cgi":
			InputStream in = x.getRequestBody();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;)
				talkBytes += n;
			log("talk received, " + talkBytes + " bytes in all");
			reply(x, 200, "ok.\n");
			break;
		default:
			reply(x, 404, "not found");
		}
	}

	void reply(HttpExchange x, int code, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		x.sendResponseHeaders(code, bytes.length);
		x.getResponseBody().write(bytes);
		x.close();
	}

	/** decoder_control: 0 up, 1 stop, 2 down, 4 left, 6 right, 90..93 diagonals, 25 center, 30.. presets. */
	void move(int command) {
		int[][] steps = { { 0, -1 }, { 0, 0 }, { 0, 1 }, null, { -1, 0 }, null, { 1, 0 } };
		int[][] diagonals = { { -1, -1 }, { 1, -1 }, { -1, 1 }, { 1, 1 } };
		int[] step = command < steps.length ? steps[command]
				: command >= 90 && command <= 93 ? diagonals[command - 90] : null;
		if (step != null) {
			panStep = step[0];
			tiltStep = step[1];
		} else if (command == 25) {
			pan = tilt = 0;
		} else if (command >= 30 && command < 30 + 2 * presets.length) {
			int n = (command - 30) / 2;
			if (command % 2 == 0)
				presets[n] = new int[] { pan, tilt };
			else if (presets[n] != null) {
				pan = presets[n][0];
				tilt = presets[n][1];
			}
		}
	}

	/** Endless JPEG frames at 10 a second, or PCM sound, until the client leaves or a reboot. */
	void stream(HttpExchange x, boolean video) throws IOException {
		long since = rebootUntil;
		x.getResponseHeaders().set("Content-Type",
				video ? "multipart/x-mixed-replace;boundary=frame" : "audio/pcm");
		x.sendResponseHeaders(200, 0);
		OutputStream out = x.getResponseBody();
		try {
			for (long sample = 0; since == rebootUntil;) {
				if (video) {
					byte[] jpeg = frame();
					out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: "
							+ jpeg.length + "\r\n\r\n").getBytes("UTF-8"));
					out.write(jpeg);
					out.write("\r\n".getBytes("UTF-8"));
				} else {
					byte[] pcm = new byte[800];
					for (int i = 0; i < pcm.length; i += 2, sample++) {
						int v = (int) (8000 * Math.sin(2 * Math.PI * 440 * sample / 8000.0));
						pcm[i] = (byte) v;
						pcm[i + 1] = (byte) (v >> 8);
					}
					out.write(pcm);
				}
				out.flush();
				Thread.sleep(video ? 100 : 50);
			}
		} catch (IOException | InterruptedException e) {
			// the client left
		}
		x.close();
	}

	/** Draws a frame: the counter in bits, a dot at the pan/tilt position, brightness and contrast applied. */
	synchronized byte[] frame() throws IOException {
		frames++;
		pan = Math.max(-50, Math.min(50, pan + panStep));
		tilt = Math.max(-50, Math.min(50, tilt + tiltStep));
		BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(40, 90, 140));
		g.fillRect(0, 0, 160, 120);
		g.setColor(Color.WHITE);
		for (int bit = 0; bit < 16; bit++)
			if ((frames >> bit & 1) != 0)
				g.fillRect(152 - bit * 10, 4, 8, 8);
		g.setColor(Color.ORANGE);
		g.fillOval(80 + pan - 6, 64 + tilt - 6, 12, 12);
		g.dispose();
		float scale = (contrast + 1) / 4f;
		new RescaleOp(scale, (brightness - 64) * 2 + 128 * (1 - scale), null).filter(image, image);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}
}
