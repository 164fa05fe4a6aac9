package es.evsabex.ism.constraint;

public class Feature {

	/**
	 * Feature for signature creation
	 */
	public static final String SIGNATURE = "sig";
	
	/**
	 * Feature for signature creation
	 */
	public static final String SIGNATURE_EXT = "sig.ext";
	
	/**
	 * Feature for simple signature creation
	 */
	public static final String SIGNATURE_EXT_SIMPLE = "sig.ext.simple";
	
	/**
	 * Feature for signature loop creation
	 */
	public static final String SIGNLOOP = "sig.loop";
	
	/**
	 * Feature for batch signature creation
	 */
	public static final String SIGNATURE_MULTIPLE = "sig.multiple";
	
	/**
	 * Feature for PDF signature creation
	 */
	public static final String SIGNATURE_PDF = "sig.pdf";
	
	/**
	 * Feature for PKCS#7 signature creation
	 */
	public static final String SIGNATURE_PKCS7 = "sig.pkcs7";
	
	/**
	 * Feature for XML signature creation
	 */
	public static final String SIGNATURE_XML = "sig.xml";
	
	/**
	 * Feature for simple visible options signature creation
	 */
	public static final String SIGNATURE_EXT_VISIBLE = "sig.ext.simple.visibleoptions";
	
	/**
	 * Feature for signature verification
	 */
	public static final String VERIFICATION = "sig.verify";
	
	/**
	 * Feature for verifying PDF signature
	 */
	public static final String VERIFICATION_PDF = "sig.verify.pdf";
	
	/**
	 * Feature for verifying PKCS#7 signature
	 */
	public static final String VERIFICATION_PKCS7 = "sig.verify.pkcs7";
	
	/**
	 * Feature for verifying XML signature
	 */
	public static final String VERIFICATION_XML = "sig.verify.xml";
	
	/**
	 * Feature for Timestamp 
	 */
	public static final String TIMESTAMP = "timestamp";

}
