/*
 * STAND-IN: the PortaSigma document-signing web service can't be had, so this
 * small HTTP server takes its place for WebServiceClient. It keeps users,
 * documents, signers and on-copy users in memory and answers in the form the
 * client parses (XHTML with class markers, JSON for the citizen id check,
 * HTTP Basic auth). POST <root>/docs/<id>/sign is its own call: it stands for
 * the signers and marks the document signed.
 *
 * Start: java -cp "target/classes:target/lib/*" portasigma.PortaSigmaServer <port> <user:password>...
 */
package portasigma;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import es.evsabex.portasigma.client.lib.ISO8601DateParser;

public class PortaSigmaServer {

	public static final int STATUS_PENDING = 1;
	public static final int STATUS_SIGNED = 3;

	private static final Pattern USER = Pattern.compile("/users/([^/]+)/$");
	private static final Pattern DOCS = Pattern.compile("/docs/$");
	private static final Pattern DOC = Pattern.compile("/docs/(\\d+)/$");
	private static final Pattern DOC_FILE = Pattern.compile("/docs/(\\d+)\\.pdf$");
	private static final Pattern SIGNERS = Pattern.compile("/docs/(\\d+)/signers/$");
	private static final Pattern ONCOPY = Pattern.compile("/docs/(\\d+)/oncopy/$");
	private static final Pattern SIGN = Pattern.compile("/docs/(\\d+)/sign$");
	private static final Pattern CITIZEN_ID = Pattern.compile("/citizenid/([^/]+)/([^/]+)/$");

	/** a document sent for signature, with the people it goes to */
	public static class Document {
		public long id;
		public String owner, description, comments, reference, filename;
		public byte[] file;
		public int status = STATUS_PENDING;
		public Date date = new Date();
		public final List<Map<String, String>> signers = new ArrayList<Map<String, String>>();
		public final List<Map<String, String>> oncopy = new ArrayList<Map<String, String>>();
	}

	private final HttpServer server;
	private final Map<String, String> users = new HashMap<String, String>();
	private final Map<Long, Document> documents = new TreeMap<Long, Document>();
	private final AtomicLong ids = new AtomicLong();

	public static void main(String[] args) throws IOException {
		PortaSigmaServer server = new PortaSigmaServer(Integer.parseInt(args[0]));
		for (int i = 1; i < args.length; i++) {
			String[] userPassword = args[i].split(":", 2);
			server.addUser(userPassword[0], userPassword[1]);
		}
		server.start();
		System.out.println("PortaSigma stand-in listening on http://127.0.0.1:" + server.getPort() + "/portasigma");
	}

	public PortaSigmaServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle).setAuthenticator(new BasicAuthenticator("PortaSigma") {
			@Override
			public boolean checkCredentials(String user, String password) {
				synchronized (users) {
					return password.equals(users.get(user));
				}
			}
		});
	}

	public void addUser(String user, String password) {
		synchronized (users) {
			users.put(user, password);
		}
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** the documents in the store, by id */
	public synchronized Map<Long, Document> getDocuments() {
		return new TreeMap<Long, Document>(documents);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String method = exchange.getRequestMethod();
			String user = exchange.getPrincipal().getUsername();
			Matcher m;
			if ((m = USER.matcher(path)).find()) {
				if (!m.group(1).equals(user)) {
					reply(exchange, 403, "Not your account");
				} else {
					xhtml(exchange, 200, "<div class=\"user\"><span class=\"name\">" + escape(user) + "</span></div>");
				}
			} else if (DOCS.matcher(path).find() && method.equals("POST")) {
				upload(exchange, user);
			} else if (DOCS.matcher(path).find()) {
				StringBuilder list = new StringBuilder("<ul>");
				for (Document doc : ownDocuments(user)) {
					list.append("<li class=\"document\"><span class=\"id\">").append(doc.id).append("</span> <span class=\"description\">")
							.append(escape(doc.description)).append("</span></li>");
				}
				xhtml(exchange, 200, list.append("</ul>").toString());
			} else if ((m = DOC.matcher(path)).find()) {
				Document doc = findDocument(user, m.group(1));
				if (doc == null) {
					reply(exchange, 404, "No such document");
				} else if (method.equals("DELETE")) {
					synchronized (this) {
						documents.remove(doc.id);
					}
					xhtml(exchange, 200, "<div class=\"deleted\">" + doc.id + "</div>");
				} else {
					xhtml(exchange, 200, describe(doc));
				}
			} else if ((m = DOC_FILE.matcher(path)).find()) {
				Document doc = findDocument(user, m.group(1));
				if (doc == null) {
					reply(exchange, 404, "No such document");
				} else {
					exchange.getResponseHeaders().set("Content-Type", "application/pdf");
					send(exchange, 200, doc.file);
				}
			} else if ((m = SIGNERS.matcher(path)).find() || (m = ONCOPY.matcher(path)).find()) {
				addPerson(exchange, user, m);
			} else if ((m = SIGN.matcher(path)).find() && method.equals("POST")) {
				Document doc = findDocument(user, m.group(1));
				if (doc == null) {
					reply(exchange, 404, "No such document");
				} else {
					doc.status = STATUS_SIGNED;
					doc.date = new Date();
					xhtml(exchange, 200, describe(doc));
				}
			} else if ((m = CITIZEN_ID.matcher(path)).find()) {
				Boolean[] result = validateCitizenId(m.group(1), m.group(2));
				exchange.getResponseHeaders().set("Content-Type", "application/json");
				send(exchange, 200, String.format("[%1$s,%2$s,%3$s]", result[0], result[1], result[2]).getBytes(StandardCharsets.UTF_8));
			} else {
				reply(exchange, 404, "Unknown call " + method + " " + path);
			}
		} catch (RuntimeException e) {
			reply(exchange, 500, e.toString());
		} finally {
			exchange.close();
		}
	}

	private void upload(HttpExchange exchange, String user) throws IOException {
		Map<String, Object> form = readForm(exchange);
		Document doc = new Document();
		doc.owner = user;
		doc.description = (String) form.get("description");
		doc.comments = (String) form.get("comments");
		doc.reference = (String) form.get("reference");
		if (form.get("file") instanceof byte[]) {
			doc.file = (byte[]) form.get("file");
			doc.filename = (String) form.get("file.filename");
		} else if (form.get("url") != null) {
			URL url = new URL((String) form.get("url"));
			try (InputStream in = url.openStream()) {
				doc.file = in.readAllBytes();
			}
			doc.filename = url.getPath().substring(url.getPath().lastIndexOf('/') + 1);
		}
		if (doc.description == null || doc.description.isEmpty() || doc.file == null || doc.filename == null) {
			reply(exchange, 400, "A document needs a description and a file");
			return;
		}
		synchronized (this) {
			doc.id = ids.incrementAndGet();
			documents.put(doc.id, doc);
		}
		xhtml(exchange, 201, describe(doc));
	}

	private void addPerson(HttpExchange exchange, String user, Matcher m) throws IOException {
		Document doc = findDocument(user, m.group(1));
		Map<String, Object> form = readForm(exchange);
		Map<String, String> person = new HashMap<String, String>();
		for (Map.Entry<String, Object> field : form.entrySet()) {
			person.put(field.getKey(), (String) field.getValue());
		}
		String country = person.get("id-country");
		String number = person.get("id-number");
		if (doc == null) {
			reply(exchange, 404, "No such document");
		} else if (person.get("name") == null || person.get("email") == null || !person.get("email").contains("@")) {
			reply(exchange, 400, "A name and an e-mail address are needed");
		} else if (number != null && !number.isEmpty() && !validateCitizenId(country, number)[2]) {
			reply(exchange, 400, "Invalid citizen id " + country + " " + number);
		} else {
			boolean signer = m.pattern() == SIGNERS;
			synchronized (this) {
				person.put("id", Long.toString(ids.incrementAndGet()));
				(signer ? doc.signers : doc.oncopy).add(person);
			}
			String clazz = signer ? "request" : "oncopy";
			xhtml(exchange, 201, "<div class=\"" + clazz + "\"><span class=\"id\">" + person.get("id") + "</span> <span class=\"email\">"
					+ escape(person.get("email")) + "</span></div>");
		}
	}

	/**
	 * The three checks of a citizen id: the country is an ISO 3166-1 alpha-2
	 * code, the id has the country's format, and its check letter is right
	 * (Spanish DNI and NIE; other countries have no check known here).
	 */
	public static Boolean[] validateCitizenId(String country, String id) {
		String code = country == null ? "" : country.toUpperCase(Locale.ROOT);
		String number = id == null ? "" : id.toUpperCase(Locale.ROOT);
		boolean countryOk = java.util.Arrays.asList(Locale.getISOCountries()).contains(code);
		boolean formatOk;
		boolean integrityOk;
		if (code.equals("ES")) {
			formatOk = number.matches("\\d{8}[A-Z]") || number.matches("[XYZ]\\d{7}[A-Z]");
			integrityOk = false;
			if (formatOk) {
				String digits = "XYZ".indexOf(number.charAt(0)) >= 0 ? "XYZ".indexOf(number.charAt(0)) + number.substring(1, 8) : number.substring(0, 8);
				integrityOk = "TRWAGMYFPDXBNJZSQVHLCKE".charAt(Integer.parseInt(digits) % 23) == number.charAt(8);
			}
		} else {
			formatOk = countryOk && number.matches("[A-Z0-9]{4,20}");
			integrityOk = formatOk;
		}
		return new Boolean[] { countryOk, countryOk && formatOk, countryOk && formatOk && integrityOk };
	}

	private synchronized List<Document> ownDocuments(String user) {
		List<Document> own = new ArrayList<Document>();
		for (Document doc : documents.values()) {
			if (doc.owner.equals(user)) {
				own.add(doc);
			}
		}
		return own;
	}

	private synchronized Document findDocument(String user, String id) {
		Document doc = documents.get(Long.valueOf(id));
		return doc != null && doc.owner.equals(user) ? doc : null;
	}

	private static String describe(Document doc) {
		StringBuilder text = new StringBuilder("<div class=\"document\">");
		text.append("<span class=\"id\">").append(doc.id).append("</span>");
		text.append("<span class=\"description\">").append(escape(doc.description)).append("</span>");
		text.append("<span class=\"comments\">").append(escape(doc.comments)).append("</span>");
		text.append("<span class=\"reference\">").append(escape(doc.reference)).append("</span>");
		text.append("<span class=\"date\">").append(ISO8601DateParser.toString(doc.date)).append("</span>");
		text.append("<span class=\"status.code\">").append(doc.status).append("</span>");
		text.append("<a class=\"file\" href=\"../").append(doc.id).append(".pdf\">").append(escape(doc.filename)).append("</a>");
		return text.append("</div>").toString();
	}

	/** the fields of a form, url-encoded or multipart; a file part's bytes under its name, its file name under name.filename */
	private static Map<String, Object> readForm(HttpExchange exchange) throws IOException {
		Map<String, Object> form = new HashMap<String, Object>();
		byte[] body = exchange.getRequestBody().readAllBytes();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
			// ISO-8859-1 keeps one char per byte, so the parts' bytes come back unchanged
			String all = new String(body, StandardCharsets.ISO_8859_1);
			for (String part : all.split(Pattern.quote(boundary))) {
				int headersEnd = part.indexOf("\r\n\r\n");
				if (headersEnd < 0) {
					continue;
				}
				String headers = part.substring(0, headersEnd);
				byte[] content = part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
				Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
				Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
				if (!name.find()) {
					continue;
				}
				if (filename.find()) {
					form.put(name.group(1), content);
					form.put(name.group(1) + ".filename", filename.group(1));
				} else {
					form.put(name.group(1), new String(content, StandardCharsets.UTF_8));
				}
			}
		} else {
			for (String pair : new String(body, StandardCharsets.US_ASCII).split("&")) {
				String[] nameValue = pair.split("=", 2);
				if (nameValue.length == 2) {
					form.put(URLDecoder.decode(nameValue[0], "UTF-8"), URLDecoder.decode(nameValue[1], "UTF-8"));
				}
			}
		}
		return form;
	}

	private static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void xhtml(HttpExchange exchange, int status, String body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/xhtml+xml; charset=UTF-8");
		String page = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<html xmlns=\"http://www.w3.org/1999/xhtml\"><body>" + body
				+ "</body></html>";
		send(exchange, status, page.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange exchange, int status, String message) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		send(exchange, status, message.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

}
