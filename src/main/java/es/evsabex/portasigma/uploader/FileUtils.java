/*
 * Finds a file path that does not exist yet on disk by inserting a counter before the extension,
 * so that report.pdf becomes report(1).pdf, then report(2).pdf, and so on.
 */
package es.evsabex.portasigma.uploader;

import java.io.File;

public class FileUtils {
	public static String generateFilenameNoOverwrite(String filename) {
		if (new File(filename).exists()) {
			filename = enumerateFile(filename, 1);
		}
		return filename;
	}

	private static String enumerateFile(String filename, int index) {
		String extension = getExtension(filename);
		String filenameNoExt = trimExtension(filename);
		String filenameCandidate = filenameNoExt + "(" + index + ")" + (extension.length() > 0 ? "." + extension : "");
		if (new File(filenameCandidate).exists()) {
			// Recurses with the original name and the next index, so the lowest free number wins:
			// if a.txt and a(1).txt both exist, the result is a(2).txt.
			filenameCandidate = enumerateFile(filename, index + 1);
		}
		return filenameCandidate;
	}

	public static String trimExtension(String filename) {
		int dot = filename.lastIndexOf('.');
		return dot < 0 ? filename : filename.substring(0, dot);
	}

	public static String getExtension(String filename) {
		// Only the last dot counts, so a.tar.gz gives gz. A name without a dot gives an empty
		// extension, and then no dot is appended after the counter.
		int dot = filename.lastIndexOf('.');
		return dot < 0 ? "" : filename.substring(dot + 1);
	}
}
