/*
 * Prompts on the console and reads one line from standard input, optionally hiding the echoed
 * characters with an Eraser thread.
 */
package es.evsabex.portasigma.uploader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads a password from the console, masking what is typed.
 */
public class PasswordField {

	public static String readPassword(String prompt, boolean mask) throws IOException {
		System.out.print(prompt);
		Eraser eraser = new Eraser();
		if (mask) {
			Thread maskingThread = new Thread(eraser);
			maskingThread.setDaemon(true);
			maskingThread.start();
		}
		String password = new BufferedReader(new InputStreamReader(System.in)).readLine();
		// The masking thread is a daemon, so it cannot keep the JVM alive after this returns.
		eraser.stopMasking();
		return password;
	}

}
