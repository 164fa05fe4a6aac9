/*
 * Stores a single date as an ISO 8601 line in a file. getDate returns the epoch, Date(0), when the
 * file is missing, empty or unparsable, so a first run starts from the beginning. setDate replaces
 * the file's content.
 */
package es.evsabex.portasigma.client;

import es.evsabex.portasigma.client.lib.ISO8601DateParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class TouchFile extends File {

	private static final long serialVersionUID = -6603564939973379580L;

	public TouchFile(String pathname) {
		super(pathname);
	}

	public Date getDate() {
		Date date;
		try {
			BufferedReader reader = new BufferedReader(new FileReader(this));
			String isoDate = reader.readLine();
			reader.close();
			date = ISO8601DateParser.parse(isoDate);
		} catch (Exception e) {
			date = new Date(0);
		}
		return date;
	}

	public void setDate(Date date) throws IOException {
		String isoDate = ISO8601DateParser.toString(date);
		FileWriter writer = new FileWriter(this);
		writer.write(isoDate);
		writer.close();
	}

}
