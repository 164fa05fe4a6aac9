/*
 * STAND-IN: com.sun.net.ssl.internal.ssl.Provider left the JDK after Java 8.
 * This provider of the same name hands every service on to the JDK's SunJSSE.
 */
package com.sun.net.ssl.internal.ssl;

import java.security.NoSuchAlgorithmException;
import java.security.Security;

public final class Provider extends java.security.Provider {

	private static final long serialVersionUID = 1L;

	public Provider() {
		super("SunJSSE-Legacy", "17", "Stand-in for the old SunJSSE provider, handing on to SunJSSE");
		for (final java.security.Provider.Service aService : Security.getProvider("SunJSSE").getServices())
			putService(new java.security.Provider.Service(this, aService.getType(), aService.getAlgorithm(),
					aService.getClassName(), null, null) {
				public Object newInstance(Object aParameter) throws NoSuchAlgorithmException {
					return aService.newInstance(aParameter);
				}
			});
	}

}
