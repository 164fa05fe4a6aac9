/*
 * Registers a DOM element under an Id with the XML security library's IdResolver, loading the
 * class by name and calling its static registerElementById through reflection, so neither package
 * is needed at compile time.
 */
package es.evsabex.ism.sig.formats;

import es.evsabex.ism.core.config.SystemInfo;
import es.evsabex.ism.core.general.ISMSystemException;

import java.lang.reflect.Method;

import org.w3c.dom.Element;

/**
 * Compatible access to IdResolver for each JRE, through reflection.
 *
 */
public class IdResolver {

	private static final String ID_RESOLVER_5 = "org.apache.xml.security.utils.IdResolver";

	private static final String ID_RESOLVER_6 = "com.sun.org.apache.xml.internal.security.utils.IdResolver";

	public static void registerElementById(Element sPElement, String id)
			throws ISMSystemException {
		try {

			Class<?> klass;
			// Java 5 uses the external library's class name; later JREs use the internal copy.
			if (SystemInfo.isJava5()) {
				klass = Class.forName(ID_RESOLVER_5);
			} else {
				klass = Class.forName(ID_RESOLVER_6);
			}

			Method method = klass.getMethod("registerElementById",
					new Class[] { Element.class, String.class });
			// The target is null because the method is static; a missing class or method, or an
			// invocation failure, becomes the ISMSystemException below.
			method.invoke(null, new Object[] { sPElement, id });

		} catch (Exception e) {
			throw new ISMSystemException("SYSTEM.UNSPECIFIC_ERROR", e,
					"invoking IdResolver");
		}
	}

}
