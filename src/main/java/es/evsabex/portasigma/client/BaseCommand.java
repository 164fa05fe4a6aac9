package es.evsabex.portasigma.client;

/**
 * What the PortaSigma commands share: messages on the console, ending the
 * program, and the interval between two rounds of work.
 */
public class BaseCommand {

	/** milliseconds between two rounds of work */
	protected int interval = 10000;

	public void log(String message) {
		System.out.println(message);
	}

	public void error(String message) {
		System.err.println(message);
	}

	/**
	 * Prints the message and ends the program with an error status.
	 */
	public void terminate(String message) {
		error(message);
		System.exit(1);
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

}
