// Stand-in for the app's server at R.string.app_url (http://127.0.0.1:18080/), which can't be had: a small JDK
// HttpServer answering the paths the app asks for from its data file and from computation (details below).
package server;

import com.nlf.calendar.Solar;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the app's server at R.string.app_url (http://127.0.0.1:18080/), which can't be
 * had: a small JDK HttpServer answering the paths the app asks for from its data file (site.txt,
 * with the pictures under uploadfile/s beside it) and from computation:
 * - adhtml_oldmanphone.php: 0-action=getnewssort, the categories; 0-action=getnewslist with 0-vid,
 *   0-sid (category, 0 all) and 0-gettype (new / old), a page of articles newer / older than vid;
 * - uploadfile/s/<file>: the picture;
 * - APP/apphtml.php?action=showhtml&vid=<id>&fontsize=<n>: an article or page as HTML;
 * - date.php: 0-cudate=yyyy-MM-dd, the almanac of that day computed by cn.6tail:lunar;
 * - updateprogram.php: 0-action=scanversion, the newest version, the build's path and text;
 * - the build's path: a build made on request (a zip holding the version);
 * - inquiry_save.php: 0-action=inquiry, 0-Content, appended to FEEDBACK.
 * Replies to the .php scripts are JSON arrays of arrays of strings, row 0 the status.
 */
public class StandinServer {
	public static final int PORT = 18080;
	public static final File FEEDBACK = new File("target/standin-server/inquiry.txt");
	/** Articles a getnewslist reply holds at most. */
	static final int PAGE = 4;
	/** The running server is kept JVM-wide, as each Robolectric sandbox loads this class anew. */
	private static final String KEY = "oldmanphone.standin.server";
	private static String[] version;
	private static final List<String[]> sorts = new ArrayList<>(), news = new ArrayList<>(), pages = new ArrayList<>();

	/** Starts the server once per JVM; waits while another JVM holds the port. */
	public static synchronized void start() throws IOException, InterruptedException {
		if (System.getProperties().get(KEY) != null) return;
		load();
		HttpServer s = null;
		for (int i = 0; s == null; i++) {
			try {
				s = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
			} catch (BindException e) {
				if (i > 480) throw e;
				Thread.sleep(250);
			}
		}
		s.createContext("/", StandinServer::handle);
		s.start();
		System.getProperties().put(KEY, s);
	}

	public static synchronized void stop() {
		Object s = System.getProperties().remove(KEY);
		if (s != null) ((HttpServer) s).stop(0);
	}

	private static void load() throws IOException {
		sorts.clear();
		news.clear();
		pages.clear();
		for (String line : new String(read("site.txt"), StandardCharsets.UTF_8).split("\n")) {
			if (line.isEmpty() || line.startsWith("#")) continue;
			String[] f = line.replace("\\n", "\n").split("\t", -1);
			if (f[0].equals("version")) version = f;
			else if (f[0].equals("sort")) sorts.add(f);
			else if (f[0].equals("news")) news.add(f);
			else if (f[0].equals("page")) pages.add(f);
		}
	}

	private static byte[] read(String resource) throws IOException {
		InputStream in = StandinServer.class.getResourceAsStream(resource);
		if (in == null) return null;
		try (in) {
			return in.readAllBytes();
		}
	}

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring(1);
		byte[] body;
		String type = "application/json; charset=utf-8";
		try {
			Map<String, String> p = params(ex);
			switch (path) {
			case "adhtml_oldmanphone.php": body = json(news(p)); break;
			case "date.php": body = json(almanac(p.get("0-cudate"))); break;
			case "updateprogram.php": body = json(scanversion(p)); break;
			case "inquiry_save.php": body = json(inquiry(p)); break;
			case "APP/apphtml.php":
				body = html(p.get("vid"), p.get("fontsize"));
				type = "text/html; charset=utf-8";
				break;
			default:
				if (path.equals(version[4])) {
					body = build();
					type = "application/vnd.android.package-archive";
				} else {
					body = path.startsWith("uploadfile/") && !path.contains("..") ? read(path) : null;
					type = "image/png";
				}
			}
		} catch (Exception e) {
			ex.sendResponseHeaders(500, -1);
			ex.close();
			return;
		}
		if (body == null) {
			ex.sendResponseHeaders(404, -1);
		} else {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
		}
		ex.close();
	}

	/** The query string's and the posted form's parameters. */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		String q = ex.getRequestURI().getRawQuery();
		String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String part : ((q == null ? "" : q) + "&" + form).split("&")) {
			int eq = part.indexOf('=');
			if (eq > 0)
				p.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
		}
		return p;
	}

	private static List<String[]> news(Map<String, String> p) {
		List<String[]> rows = new ArrayList<>();
		String action = p.get("0-action");
		if ("getnewssort".equals(action)) {
			rows.add(new String[] {"Y", ""});
			for (String[] s : sorts) rows.add(new String[] {s[1], s[2]});
		} else if ("getnewslist".equals(action)) {
			int vid = Integer.parseInt(p.get("0-vid")), sid = Integer.parseInt(p.get("0-sid"));
			boolean old = "old".equals(p.get("0-gettype"));
			// Of the category's articles older (or newer) than vid, the PAGE newest, in rising id
			// order: News walks the rows from the last, so the list reads newest first.
			List<String[]> hit = new ArrayList<>();
			for (String[] n : news) {
				int id = Integer.parseInt(n[1]);
				if ((sid == 0 || sid == Integer.parseInt(n[2])) && (old ? id < vid : id > vid)) hit.add(n);
			}
			hit.sort((a, b) -> Integer.parseInt(a[1]) - Integer.parseInt(b[1]));
			hit = hit.subList(Math.max(0, hit.size() - PAGE), hit.size());
			boolean more = false;
			for (String[] n : news)
				if (!hit.isEmpty() && (sid == 0 || sid == Integer.parseInt(n[2])) && Integer.parseInt(n[1]) < Integer.parseInt(hit.get(0)[1]))
					more = true;
			rows.add(new String[] {"Y", more ? "ok" : "end"});
			for (String[] n : hit) rows.add(new String[] {n[1], n[4], "", "", n[3], n[5]});
		} else {
			rows.add(new String[] {"N", "unknown action"});
		}
		return rows;
	}

	/** Thirteen one-string rows: lunar date, gan-zhi, 冲煞, 彭祖百忌, 吉神, 宜, 凶煞, 忌, year, month, day, weekday, solar term. */
	private static List<String[]> almanac(String day) {
		List<String[]> rows = new ArrayList<>();
		LocalDate d;
		try {
			d = LocalDate.parse(day);
		} catch (Exception e) {
			return rows;
		}
		Solar solar = Solar.fromYmd(d.getYear(), d.getMonthValue(), d.getDayOfMonth());
		com.nlf.calendar.Lunar l = solar.getLunar();
		String[] r = {
			l.getYearInGanZhi() + "年 " + l.getMonthInChinese() + "月" + l.getDayInChinese(),
			l.getYearInGanZhi() + "年 " + l.getMonthInGanZhi() + "月 " + l.getDayInGanZhi() + "日",
			"冲" + l.getDayChongDesc() + " 煞" + l.getDaySha(),
			l.getPengZuGan() + " " + l.getPengZuZhi(),
			String.join(" ", l.getDayJiShen()),
			String.join(" ", l.getDayYi()),
			String.join(" ", l.getDayXiongSha()),
			String.join(" ", l.getDayJi()),
			String.valueOf(d.getYear()),
			String.format("%02d", d.getMonthValue()),
			String.valueOf(d.getDayOfMonth()),
			"星期" + solar.getWeekInChinese(),
			l.getJieQi()};
		for (String s : r) rows.add(new String[] {s});
		return rows;
	}

	/**
	 * One row of twelve: "Y", version, build path, update text, three ad fields, their signature,
	 * ad interval, prompt Y/N, version code, ad count. The app checks the signature with salts kept
	 * hidden in its code; none is made here, so the app keeps its ad settings.
	 */
	private static List<String[]> scanversion(Map<String, String> p) {
		List<String[]> rows = new ArrayList<>();
		if ("scanversion".equals(p.get("0-action")))
			rows.add(new String[] {"Y", version[1], version[4], version[5], "", "", "", "unsigned", "", version[3], version[2], ""});
		else
			rows.add(new String[] {"N", "unknown action"});
		return rows;
	}

	private static List<String[]> inquiry(Map<String, String> p) throws IOException {
		List<String[]> rows = new ArrayList<>();
		String content = p.getOrDefault("0-Content", "").trim();
		if (!"inquiry".equals(p.get("0-action")) || content.isEmpty()) {
			rows.add(new String[] {"N", "反馈内容不能为空"});
			return rows;
		}
		FEEDBACK.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(FEEDBACK, true)) {
			out.write((LocalDateTime.now() + "\t" + p.get("0-Tag") + "\t" + p.get("0-Name") + "\t" + content.replace("\n", "\\n") + "\n").getBytes(StandardCharsets.UTF_8));
		}
		rows.add(new String[] {"Y", "感谢您的反馈，我们会尽快处理！"});
		return rows;
	}

	private static byte[] html(String vid, String fontsize) {
		String[] page = null;
		for (String[] n : news) if (n[1].equals(vid)) page = new String[] {n[4], n[6]};
		for (String[] n : pages) if (n[1].equals(vid)) page = new String[] {n[2], n[3]};
		if (page == null) return null;
		int size = fontsize == null ? 18 : Integer.parseInt(fontsize);
		StringBuilder s = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(page[0]) + "</title></head>"
				+ "<body style=\"font-size:" + size + "px;line-height:1.6\"><h2>" + esc(page[0]) + "</h2>");
		for (String para : page[1].split("\n")) s.append("<p>").append(esc(para)).append("</p>");
		return s.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static byte[] build() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(b)) {
			z.putNextEntry(new ZipEntry("version.txt"));
			z.write(("oldmanphone " + version[1] + " (" + version[2] + ")\n").getBytes(StandardCharsets.UTF_8));
		}
		return b.toByteArray();
	}

	private static byte[] json(List<String[]> rows) {
		StringBuilder s = new StringBuilder("[");
		for (String[] r : rows) {
			if (s.length() > 1) s.append(',');
			s.append('[');
			for (int i = 0; i < r.length; i++) {
				if (i > 0) s.append(',');
				s.append('"');
				for (char c : r[i].toCharArray()) {
					if (c == '"' || c == '\\') s.append('\\').append(c);
					else if (c < 0x20) s.append(String.format("\\u%04x", (int) c));
					else s.append(c);
				}
				s.append('"');
			}
			s.append(']');
		}
		return s.append(']').toString().getBytes(StandardCharsets.UTF_8);
	}
}
