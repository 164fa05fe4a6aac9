package es.evsabex.ism.sig.local;

import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.sig.Sig;
import es.evsabex.ism.sig.service.TimeStampingService;

import java.io.ByteArrayInputStream;
import java.util.Date;

/**
 * Fachada del servicio de sellado de tiempo.
 * 
 * 
 */
public class TimeStampingServiceLocal
implements TimeStampingService
{
		
	/** 
	 * implements getCurrentTime.
	 * 
	 * @see es.evsabex.ism.sig.service.TimeStampingService#getCurrentTime()
	 */	
	public Date getCurrentTime()
	{
		return new Date();
	}
	

	/** 
	 * implements generateTimeStamp.
	 * 
	 * @see es.evsabex.ism.sig.service.TimeStampingService#generateTimeStamp(byte[])
	 */
	public byte[] generateTimeStamp(byte[] abData) throws ISMException
	{
		// Get the Signature Client
		Sig aSigClient=Sig.getInstance();
		
		// Generate the time stamp token
		byte[] abTimeStamp = aSigClient.generateTimeStamp(new ByteArrayInputStream(abData));
		return abTimeStamp;
	}

}
