package es.evsabex.ism.sig.local;

import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.types.CertifiedSignature;
import es.evsabex.ism.core.types.VerificationReport;
import es.evsabex.ism.sig.formats.SignatureFactory;
import es.evsabex.ism.sig.service.VerificationService;

import java.io.InputStream;

/**
 * Fachada del servicio de verificacion de firmas.
 * 
 * 
 */
public class VerificationServiceLocal 
	implements VerificationService
{
	
	/** 
	 * implements verifySignature.
	 * 
	 * @see es.evsabex.ism.sig.service.VerificationService#verifySignature(InputStream, InputStream)
	 */
	public VerificationReport verifySignature(InputStream aDocument,InputStream aPkcs7) 
		throws ISMException
	{
		
		// Declare verification report
		VerificationReport aVerificationReport=null;
		
		// Get the implementation of a certified
		// signature.
		CertifiedSignature aSignature=SignatureFactory.createInstance();
		
		// Parse the signature data structure
		aSignature.parse(aPkcs7);
		
		// Verify if the document has a
		// valid integrity value
		aVerificationReport=aSignature.verify(aDocument);
		return aVerificationReport;
		
		
	}

	public VerificationReport verifySignature(InputStream aPkcs7) 
		throws ISMException
	{
		
		// Declare verification report
		VerificationReport aVerificationReport=null;
		
		// Get the implementation of a certified
		// signature.
		CertifiedSignature aSignature=SignatureFactory.createInstance();
		
		// Parse the signature data structure
		aSignature.parse(aPkcs7);
		
		// Verify the signature
		aVerificationReport=aSignature.verify();
		return aVerificationReport;
		
		
	}


}
