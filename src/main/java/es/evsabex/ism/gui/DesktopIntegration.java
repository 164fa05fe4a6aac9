/*
 * Opens the desktop mail client with a prefilled mailto URI, or a web address in the default
 * browser, through java.awt.Desktop.
 */
package es.evsabex.ism.gui;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.List;

public class DesktopIntegration {
	public static void sendFiles(String subject, String body, List<String> attachedFiles) throws IOException {
		if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.MAIL)) {
			throw new IOException("there is no desktop mail client");
		}
		// Each value is percent-encoded. Every attached file becomes its own attachment parameter
		// holding the file's URI.
		StringBuilder mailto = new StringBuilder("mailto:?subject=").append(encode(subject));
		mailto.append("&body=").append(encode(body));
		for (String file : attachedFiles) {
			mailto.append("&attachment=").append(encode(new File(file).toURI().toString()));
		}
		try {
			Desktop.getDesktop().mail(new URI(mailto.toString()));
		} catch (URISyntaxException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	private static String encode(String text) throws IOException {
		// URLEncoder turns spaces into +, which mailto readers take literally, so they become %20.
		// A literal + is already %2B and is left alone. Null counts as empty.
		return URLEncoder.encode(text == null ? "" : text, "UTF-8").replace("+", "%20");
	}

	public static void openBrowser(String url) throws IOException, URISyntaxException {
		Desktop.getDesktop().browse(new URI(url));
	}
}
