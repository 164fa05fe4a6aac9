package es.evsabex.portasigma.uploader;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

/**
 * Holds a lock on a file for as long as the program runs, so that a second
 * instance of the same program refuses to start.
 */
public class LockApp {

	/** kept for the life of the program: the lock ends with it */
	private static FileLock lock;

	public LockApp(String fileName, String appName) throws IOException {
		RandomAccessFile file = new RandomAccessFile(new File(fileName), "rw");
		FileLock acquired;
		try {
			acquired = file.getChannel().tryLock();
		} catch (OverlappingFileLockException e) {
			acquired = null;
		}
		if (acquired == null) {
			file.close();
			throw new IOException(String.format("%1$s is already running (lock file %2$s)", appName, fileName));
		}
		lock = acquired;
	}

}
