package es.evsabex.ism.core.service;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives the library's services: the one instance of
 * es.evsabex.ism.&lt;module&gt;.local.&lt;name&gt;ServiceLocal.
 */
public class ServiceBroker {

	private static ServiceBroker s_aSingleObject = null;

	private final Map<String, Object> m_aServices = new HashMap<String, Object>();

	private ServiceBroker() {
	}

	public static synchronized ServiceBroker getInstance() {
		if (s_aSingleObject == null)
			s_aSingleObject = new ServiceBroker();
		return s_aSingleObject;
	}

	/**
	 * @param aModule the module, e.g. "sig"
	 * @param aName the service, e.g. "Identity"
	 * @return the service's local implementation
	 * @throws ISMServiceException there is no such service
	 */
	public synchronized Object loadService(String aModule, String aName) throws ISMServiceException {
		String aClassName = "es.evsabex.ism." + aModule + ".local." + aName + "ServiceLocal";
		Object aService = m_aServices.get(aClassName);
		if (aService == null) {
			try {
				aService = Class.forName(aClassName).getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				throw new ISMServiceException("SERVICE.NOT_FOUND", e, aClassName);
			}
			m_aServices.put(aClassName, aService);
		}
		return aService;
	}

}
