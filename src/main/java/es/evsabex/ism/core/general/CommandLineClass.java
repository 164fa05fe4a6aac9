package es.evsabex.ism.core.general;

import java.util.List;

/**
 * Superclass of the command-line programs: messages on the console, or in a
 * dialog where a subclass shows one.
 */
public class CommandLineClass {

	public static final String NEWLINE = System.getProperty("line.separator");

	protected String appName;

	/** true where a subclass shows messages in dialogs */
	protected boolean showDialog = false;

	public CommandLineClass(String aAppName) {
		appName = aAppName;
	}

	public String getApplicationName() {
		return appName;
	}

	protected void log(String s) {
		System.out.println(s);
	}

	/**
	 * Reports an error: its text and, on the console, the exception.
	 */
	protected void error(String s, Throwable e) {
		if (e != null && !showDialog)
			e.printStackTrace(System.err);
		showMessage(s, true);
	}

	protected void showMessage(String text, boolean isError) {
		if (isError)
			System.err.println(appName + ": " + text);
		else
			System.out.println(appName + ": " + text);
	}

	/**
	 * Reports the error and ends the program.
	 */
	protected void abort(String s, Throwable e) {
		error(s, e);
		System.exit(1);
	}

	/**
	 * Removes the option from the arguments.
	 * 
	 * @return whether it was there
	 */
	protected boolean processOption(List<String> args, String option) {
		return args.remove(option);
	}

}
