package es.evsabex.ism.core.config;

import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Facts about the machine and the Java runtime.
 */
public class SystemInfo {

	private static SystemInfo s_aSingleObject = null;

	private SystemInfo() {
	}

	public static synchronized SystemInfo getInstance() {
		if (s_aSingleObject == null)
			s_aSingleObject = new SystemInfo();
		return s_aSingleObject;
	}

	/**
	 * Whether one of this machine's network interfaces has the given hardware
	 * address (hex bytes separated by '-' or ':', any case).
	 */
	public boolean hasMacAddress(String aMac) {
		String aWanted = aMac.replace(':', '-').toUpperCase();
		try {
			for (NetworkInterface aInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] abAddress = aInterface.getHardwareAddress();
				if (abAddress == null || abAddress.length == 0)
					continue;
				StringBuilder aText = new StringBuilder();
				for (byte b : abAddress) {
					if (aText.length() > 0)
						aText.append('-');
					aText.append(String.format("%02X", b));
				}
				if (aText.toString().equals(aWanted))
					return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	/**
	 * Whether the runtime is Java 5, which lacks the XML signature API.
	 */
	public static boolean isJava5() {
		return System.getProperty("java.specification.version").equals("1.5");
	}

}
