/*
 * Builds the one manufacturer on first use, under the class lock.
 */
package es.evsabex.ism.manufacturer;

import es.evsabex.ism.manufacturer.bit4id.Bit4Id;

/**
 * Gives the manufacturer of this edition: Bit4Id.
 */
public class ManufacturerFactory {

	private static Manufacturer s_aInstance = null;

	public static synchronized Manufacturer getInstance() {
		if (s_aInstance == null) {
			Manufacturer aManufacturer = new Bit4Id();
			aManufacturer.initialise(true);
			// The instance is stored only after initialise returns, so if initialise throws, the
			// field stays null and the next call tries again.
			s_aInstance = aManufacturer;
		}
		return s_aInstance;
	}

}
