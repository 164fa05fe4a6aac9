package es.evsabex.ism.gui;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

public class DesktopIntegration {
	public static void sendFiles(String subject, String body, List<String> attachedFiles) throws IOException {
	}

	public static void openBrowser(String url) throws IOException, URISyntaxException {
		Desktop.getDesktop().browse(new URI(url));
	}
}
