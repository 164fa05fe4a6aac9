package es.evsabex.ism.sig.service;

import es.evsabex.ism.core.general.ISMException;

import java.util.Date;

/**
 * Servicio de sellado de tiempo.
 */
public interface TimeStampingService {

	Date getCurrentTime();

	/**
	 * A DER encoded time stamp of the data.
	 */
	byte[] generateTimeStamp(byte[] abData) throws ISMException;

}
