package es.evsabex.ism.core.config;

import java.util.Properties;

/**
 * A source of settings.
 */
public interface Preferences {

	/**
	 * All the settings in force.
	 */
	Properties getAllProperties();

}
