/*
 * Tells whether a PDF appears fully written by checking that its last ten bytes, trimmed of
 * whitespace, end with the %%EOF marker.
 */
package es.evsabex.portasigma.client.lib;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class PdfUtils {
	
	private static final int LAST_BYTES = 10;
	
	public static boolean isCompletePdfFile(File pdfFile) {
		boolean canRead = false;
		RandomAccessFile ra = null;
		try {
			ra = new RandomAccessFile(pdfFile, "r");
			long len = ra.length();
			// A file shorter than ten bytes gives a negative offset, which makes seek throw, so
			// the method returns false.
			ra.seek(len-LAST_BYTES);
			byte[] buffer = new byte[LAST_BYTES];
			ra.read(buffer);
			String bufString = new String(buffer).trim();
			canRead = bufString.endsWith("%%EOF");
		} catch (Exception e) {
			e.printStackTrace();
			canRead = false;
		} finally {
			if (ra != null) try { ra.close(); } catch (IOException e) {}
		}
		return canRead;
	}

}
