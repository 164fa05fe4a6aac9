package es.evsabex.portasigma.uploader;

class Eraser implements Runnable {
	private volatile boolean stop;

	public Eraser() {
	}

	/**
	 * Begin masking...repeatedly overwrite the last typed character with a blank
	 */
	public void run() {
		stop = true;
		while (stop) {
			System.out.print("\b ");
			try {
				Thread.sleep(1);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
		}
	}

	/**
	 * Instruct the thread to stop masking
	 */
	public void stopMasking() {
		this.stop = false;
	}
}
