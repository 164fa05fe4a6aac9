package es.evsabex.ism.sig.formats;

import com.itextpdf.text.Annotation;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfDate;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfPKCS7;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfString;

import es.evsabex.annotations.NeedLicense;
import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.ISMDocument;
import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.general.ISMParametersException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.pki.CertificateWrapper;
import es.evsabex.ism.core.pki.Encodable;
import es.evsabex.ism.core.pki.ISMCertificateException;
import es.evsabex.ism.core.pki.PKI;
import es.evsabex.ism.core.pki.SignableData;
import es.evsabex.ism.core.pki.SignatureDevice;
import es.evsabex.ism.core.service.ServiceBroker;
import es.evsabex.ism.core.types.CertifiedSignature;
import es.evsabex.ism.core.types.IReportItem;
import es.evsabex.ism.core.types.SigningTime;
import es.evsabex.ism.core.types.VerificationReport;
import es.evsabex.ism.core.types.VerificationReportItem;
import es.evsabex.ism.i18n.GetText;
import es.evsabex.ism.manufacturer.ManufacturerFactory;
import es.evsabex.ism.sig.service.IdentityService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Is the implementation of <code>CertifiedSignature</code> using PDF as
 * a format to create <i>certified signatures</i>.
 */
public class CertifiedSignaturePDF implements CertifiedSignature {

	private static final int LOGO_WIDTH = 100;

	private static final int CONTENTS_SIZE = 32768; // hex digits reserved for the signature contents

	/** The PdfReader used to read de PDF */
	private PdfReader pdfReader;

	/** The document Signed in bytes*/
	private byte[] signedpdf;

	/** The signers certs */
	private CertificateWrapper[] signerCertificates;

	/** The content signed */
	private Encodable signedContent = null;

	/** The signature device to use */
	private SignatureDevice signDevice;

	/** The PdfSignatureAppearance to use */
	private PdfSignatureAppearance pdfSignatureAppearance;

	/** The stream to write the signed PDF on it */
	private ByteArrayOutputStream osSignedPdf;

	/** The list of passwords */
	private List<String> passwords;
	/** If defined as not null, this field will replace the static property **/
	private String reason;
	/** If defined as not null, this field will replace the static property **/
	private String location;
	/** If defined as not null, this field will replace the static property **/
	private VisibleSignatureOptions visibleOptions;

	/**
	 * @return the signatureFieldSelectionCallback
	 */
	public SignatureFieldSelectionCallback getSignatureFieldSelectionCallback() {
		return signatureFieldSelectionCallback;
	}

	/** The selection field callback */
	private SignatureFieldSelectionCallback signatureFieldSelectionCallback = null;

	/**
	 * Default constructor.
	 */
	public CertifiedSignaturePDF() {
		try {
			visibleOptions = new VisibleSignatureOptions(ISMPreferences
					.getInstance());
		} catch (Throwable e) {
			visibleOptions = new VisibleSignatureOptions();
		}
	}

	/**
	 * This constructor is used to parse a signed PDF.
	 *
	 * @param aStream the stream containing a PDF signature
	 * @throws ISMParametersException if no signature found in the stream
	 * @throws ISMSystemException
	 */
	public CertifiedSignaturePDF(InputStream aStream)
	throws ISMParametersException, ISMSystemException {
		parse(aStream);
	}

	/**
	 * Set the signature device to use in the signature process
	 *
	 * @param device
	 */
	public void setSignatureDevice(SignatureDevice device) {
		this.signDevice = device;
	}

	/**
	 * Set the list of passwords to try in order to open the PDF
	 *
	 * @param passwords
	 */
	public void setPasswords(List<String> passwords) {
		this.passwords = passwords;
	}

	/**
	 * Set the reason of the signature. If it is defined the static property
	 * will be ignored
	 *
	 * @param reason the reason of the signature
	 */
	public void setReason(String reason) {
		this.reason = reason;
	}

	/**
	 * Set the location where where the signature was created. If it is defined
	 * the static property will be ignored
	 *
	 * @param location the location where the signature was created
	 */
	public void setLocation(String location) {
		this.location = location;
	}

	/**
	 * Set the visible signature options
	 *
	 * @param options
	 */
	public void setVisibleSignatureOptions(VisibleSignatureOptions options) {
		this.visibleOptions = options;
	}

	/**
	 * This method creates the signed content, the corresponding PKCS7
	 * signature and attaches everything to the document.
	 *
	 * @param dataToSign the InputStream containing the PDF to be signed
	 * @param mode the signature mode
	 * @throws ISMException
	 */
	@NeedLicense(feature = "sig.pdf")
	public void create(InputStream dataToSign, Mode mode) throws ISMException {
		X509Certificate signerCert = loadCertificate();
		create(dataToSign, mode, signerCert);
	}

	/**
	 * This method creates the signed content, the corresponding PKCS7
	 * signature and attaches everything to the document.
	 *
	 * @param dataToSign the InputStream containing the PDF to be signed
	 * @param mode the signature mode
	 * @param signerCert the signer's certificate
	 * @throws ISMException
	 */
	@NeedLicense(feature = "sig.pdf")
	public void create(InputStream dataToSign, Mode mode, X509Certificate signerCert)
	throws ISMException {
		computeDataToSign(dataToSign, signerCert);

		// create the PKCS7 attaching our Encodable
		InputStream isInputData = new ByteArrayInputStream(
				signedContent.getEncoded());
		// compute the signature DETACHED mode
		CertifiedSignature signature = new CertifiedSignaturePKCS7();
		// we bear inmind in setting the according signature device
		signature.setSignatureDevice(getSignatureDevice());
		signature.create(isInputData, CertifiedSignature.Mode.DETACHED,
				signerCert);
		byte[] signature_bytes = signature.getEncoded();
		attachSignature(signature_bytes);

		try {
			dataToSign.close();
		} catch (IOException e) {
			// doesnt matter.
		}
	}

	private void setImageAndText() {
		if (this.visibleOptions.isUseImage()) {
			Image objImage = Image.getInstance(this.visibleOptions.getImage());
			if (objImage != null) {
				pdfSignatureAppearance.setImage(objImage);
				pdfSignatureAppearance.setImageScale(-1);
			}
		}
		if (!this.visibleOptions.isInfo()) {
			pdfSignatureAppearance.setLayer2Text("");
		}
	}

	/**
	 * This method prepares the document to be signed and returns the data to
	 * be signed.
	 *
	 * @param dataToSign the InputStream containing the PDF to be signed.
	 * @param signerCert the signer's certificate.
	 * @return the bytes to be signed
	 * @throws ISMException
	 */
	public byte[] computeDataToSign(InputStream dataToSign,
			X509Certificate signerCert) throws ISMException {
		try {
			ISMPreferences aPreferences = ISMPreferences.getInstance();

			pdfReader = createPdfReader(dataToSign);

			ArrayList<String> names = pdfReader.getAcroFields()
					.getSignatureNames();
			int nPreviousSignatureFields = names == null ? 0 : names.size();
			boolean isFirstSignature = nPreviousSignatureFields <= 0;
			int nClickSignatures = 0;

			if (!isFirstSignature) {
				assertAllowedMultipleSignature();

				nClickSignatures = getClickSignVisibleSignaturesAmount(names);
			}

			osSignedPdf = new ByteArrayOutputStream();

			/* Stamp the PDF with signature */
			PdfStamper stamp = PdfStamper.createSignature(pdfReader,
					osSignedPdf, '\0', null, true);

			Rectangle rectangle = pdfReader.getPageSize(1);

			float difference = 4.0f;
			float pageHeight = rectangle.getHeight();
			float pageWidth = rectangle.getWidth();

			if (isFirstSignature) {
				Image logo = getLogo();
				if (logo != null) {
					addProductLogo(stamp, pageHeight - difference, pageWidth
							- difference, logo);
				}
			}

			/* Retrieve field corresponding to signature */
			pdfSignatureAppearance = stamp.getSignatureAppearance();

			X509Certificate[] certChain = { signerCert };
			pdfSignatureAppearance.setCrypto(null, certChain, null,
					PdfSignatureAppearance.SELF_SIGNED);

			/* Set external digest, no info needed */
			int digestLength = 128; // bytes
			byte[] digest = new byte[digestLength];
			byte[] rsa = new byte[20]; // SHA1 digest placeholder
			pdfSignatureAppearance.setExternalDigest(digest, rsa, "RSA");

			/*
			 Let the callback choose one of the blank signature fields of the
			 document. A selection of -1 means no visible signature is added. */
			boolean addVisibleSignature = true;
			if (signatureFieldSelectionCallback != null) {
				AcroFields acroFields = pdfReader.getAcroFields();
				ArrayList<String> sigNames = acroFields.getBlankSignatureNames();
				ArrayList<String> decoratedFields = new ArrayList<String>();
				if (sigNames.size()>0) {
					for (String objSig : sigNames) {

						// Get field position.
						List<AcroFields.FieldPosition> signaturePosition = acroFields
								.getFieldPositions(objSig);
						AcroFields.FieldPosition fieldPosition = signaturePosition
								.get(0);

						String field = objSig + " (page: " + fieldPosition.page
								+ " x: " + (int) fieldPosition.position.getLeft()
								+ " y: " + (int) fieldPosition.position.getBottom()
								+ " )";
						decoratedFields.add(field);
					}

					int selectedItem = signatureFieldSelectionCallback.selectSignatureField(decoratedFields);
					if (selectedItem >= 0) {
						pdfSignatureAppearance.setVisibleSignature(sigNames.get(selectedItem));
						addVisibleSignature = false;
						setImageAndText();
					} else if (selectedItem == SignatureFieldSelectionCallback.NONE){
						addVisibleSignature = false;
					}
				}
			}

			if (addVisibleSignature) {
				addVisibleSignature(aPreferences, nClickSignatures,
						visibleOptions);
			}

			/* Signature dictionary */
			Calendar cal = Calendar.getInstance();
			PdfDictionary dic = new PdfDictionary();
			dic.put(PdfName.FT, PdfName.SIG);
			dic.put(PdfName.FILTER, new PdfName("Adobe.PPKLite"));
			dic.put(PdfName.SUBFILTER, new PdfName("adbe.pkcs7.detached"));
			dic.put(PdfName.M, new PdfDate(cal));
			addReasonAndLocation(aPreferences, dic);
			PdfPKCS7.X509Name subjectFields = PdfPKCS7.getSubjectFields(certChain[0]);
			dic.put(PdfName.NAME, new PdfString(subjectFields.getField("CN")));
			pdfSignatureAppearance.setCryptoDictionary(dic);

			/* Reserved an amount of space for the signature */
			HashMap<PdfName, Integer> exc = new HashMap<PdfName, Integer>();
			exc.put(PdfName.CONTENTS, new Integer(CONTENTS_SIZE + 2));
			pdfSignatureAppearance.preClose(exc);

			/* Compute bytes to be signed */
			InputStream dataToEncrypt = pdfSignatureAppearance
					.getRangeStream();
			signedContent = new SignableData(dataToEncrypt);

			return signedContent.getEncoded();
		} catch (ISMException e) {
			throw e;
		} catch (IllegalArgumentException e) {
			throw new ISMSystemException("SYSTEM.PDF_PASSWORD_PROTECTED", e, null);
		} catch (IOException e) {
			if (e.getMessage() != null && e.getMessage().startsWith("Bad")) {
				throw new ISMSystemException("SYSTEM.PDF_PASSWORD_ERROR", null, null);
			}
			throw new ISMSystemException("SYSTEM.IOEXCEPTION", e, null);
		} catch (Exception e) {
			throw new ISMSystemException("SYSTEM.IOEXCEPTION", e, null);
		}
	}

	/**
	 * Checks that signing an already signed document is allowed by the license.
	 */
	@NeedLicense(feature = "sig.multiple")
	private void assertAllowedMultipleSignature() {
	}

	/**
	 *  Returns the amount of visible clicksignatures in the document.
	 *
	 * @param signatureNames
	 * @return
	 */
	int getClickSignVisibleSignaturesAmount(ArrayList<String> signatureNames) {
		int result = 0;
		/* The amount of signature fields of document */
		for (String name : signatureNames) {
			if (name.startsWith("clicksignVisible")) {
				result++;
			}
		}
		return result;
	}

	/**
	 * This method attaches the signature to the signed content and
	 * updates the signedPDF reference.
	 *
	 * @param signature the signature.
	 * @throws ISMSystemException
	 * @throws ISMException
	 */
	public void attachSignature(byte[] signature) throws ISMSystemException, ISMException {
		try {

			PdfDictionary dic2 = new PdfDictionary();
			byte[] outc = new byte[CONTENTS_SIZE / 2];
			System.arraycopy(signature, 0, outc, 0, signature.length);
			dic2.put(PdfName.CONTENTS,new PdfString(outc).setHexWriting(true));
			pdfSignatureAppearance.close(dic2);
			signedpdf = osSignedPdf.toByteArray();

		} catch (IOException e) {
			throw new ISMSystemException("SYSTEM.IOEXCEPTION", e, null);
		} catch (DocumentException e) {
			throw new ISMSystemException("SYSTEM.IOEXCEPTION", e, null);
		}
	}

	/**
	 * @see es.evsabex.ism.core.types.CertifiedSignature#getEncoded()
	 */
	public byte[] getEncoded() throws ISMSystemException {
		return signedpdf;
	}

	/**
	 * This method is a getter for the signed content.
	 *
	 * @return the signed content.
	 */
	public Encodable getSignedContent() {
		return signedContent;
	}

	/**
	 * The method <code>parse</code> is used to parse a signed PDF.
	 *
	 * @param aStream
	 *            InputStream containing the signed document.
	 * @throws ISMParametersException
	 *             in case the document is not signed
	 * @throws ISMSystemException
	 *             in case there is an internal error in the system
	 */
	public void parse(InputStream aStream) throws ISMParametersException,
	ISMSystemException {
		// verify that it has at least one signature
		try {
			this.signedpdf = ISMDocument.getByteArrayFromStream(aStream);
			pdfReader = createPdfReader(new ByteArrayInputStream(this.signedpdf));
		} catch (ISMSystemException e) {
			throw e;
		} catch (Exception e) {
			throw new ISMSystemException("SYSTEM.IOEXCEPTION", e, null);
		}

		AcroFields acrofields = pdfReader.getAcroFields();
		ArrayList<?> names = acrofields.getSignatureNames();

		int numberOfSigners = names.size();

		if (numberOfSigners == 0)
			throw new ISMParametersException("PARAMS.PDF_NOSIGS", null,
					null);

	}

	/**
	 * This method performs the verification of the signature.
	 *
	 * @see es.evsabex.ism.core.types.CertifiedSignature#verify(
	 *InputStream)
	 * @param stream
	 *            the signed document.
	 * @return the verification report.
	 * @throws ISMException
	 */
	@NeedLicense(feature = "sig.verify.pdf")
	public VerificationReport verify(InputStream stream) throws ISMException {
		parse(stream);
		PKI.CertificateValidity certValidity = null;
		VerificationReport report = new VerificationReport();
		// Real signing time
		Date signingTime = new Date();

		AcroFields acrofields = pdfReader.getAcroFields();
		ArrayList<String> names = acrofields.getSignatureNames();

		for (int k = 0; k < names.size(); ++k) {
			String name = names.get(k);
			boolean lastSignature = acrofields.getRevision(name) == acrofields
			.getTotalRevisions();

			PdfPKCS7 pk = acrofields.verifySignature(name);
			Calendar cal = pk.getSignDate();
			signingTime = cal == null ? null : cal.getTime();

			// Fall back to the current signing time when the signature carries no date
			if (signingTime == null)
				signingTime = SigningTime.getInstance().getDate();

			boolean authenticity;

			try {
				boolean coversWholeDoc = acrofields.signatureCoversWholeDocument(name);

				// verify the signature integrity
				authenticity =  pk.verify();

				// signature integrity is valid if no changes to the document have
				// been performed
				// after creating the signature.
				if (lastSignature) {
					authenticity &= coversWholeDoc;
				}
			} catch (SignatureException e) {
				throw new ISMSystemException(
						"SYSTEM.SIG_VERIFICATION_ERROR", e, null);
			}

			CertificateWrapper certWrap = new CertificateWrapper(pk
					.getSigningCertificate());

			try {
				certWrap.assertKeyUsageGoodForSigning();
				ServiceBroker aBroker = ServiceBroker.getInstance();
				IdentityService aIdServ = (IdentityService) aBroker
				.loadService("sig", "Identity");
				byte[] abCert = certWrap.getCertificate()
				.getEncoded();
				certValidity = aIdServ.validateCertificate(abCert, signingTime,
						null, (byte) 2);
			} catch (ISMCertificateException ce) {
				certValidity = ce.getValidity();
			} catch (CertificateEncodingException e) {
				certValidity = PKI.CertificateValidity.WRONG_ENCODING;
			}

			boolean integrity = authenticity;

			VerificationReportItem reportItem = new VerificationReportItem(
					certWrap, new SigningTime(signingTime), authenticity,
					integrity, certValidity);
			report.appendItem(reportItem);
		}
		return report;
	}

	/**
	 * This method performs the verification of the signature.
	 *
	 * @see es.evsabex.ism.core.types.CertifiedSignature#verify()
	 * @return the verification report.
	 * @throws ISMException
	 */
	public VerificationReport verify() throws ISMException {
		return verify(new ByteArrayInputStream(signedpdf));
	}

	/**
	 * Verification from a hash is not supported for PDF signatures.
	 *
	 * @param abHashDocument A hashed document.
	 * @return always null.
	 * @throws ISMException
	 */
	public VerificationReport verifyFromHash(byte[] abHashDocument)
	throws ISMException {
		return null;
	}

	/**
	 * @see es.evsabex.ism.core.types.CertifiedSignature#getSignerCertificates()
	 */
	public es.evsabex.ism.core.pki.CertificateWrapper[] getSignerCertificates() {
		if (signerCertificates == null) {
			try {
				VerificationReport report = verify();
				Iterator<IReportItem> iterator = report.iterator();
				signerCertificates = new CertificateWrapper[report
				                                            .getSize()];
				int i = 0;
				while (iterator.hasNext()) {
					signerCertificates[i++] = iterator
							.next().getSigner();
				}
			} catch (ISMException e) {
				// nop
			}
		}
		return signerCertificates;
	}

	/**
	 * The method <code>loadCertificate</code> is used to load the
	 * certificate for the current user.
	 *
	 * @return the X509Certificate for the current user.
	 * @throws ISMException
	 */
	private X509Certificate loadCertificate() throws ISMException {
		SignatureDevice myDevice = getSignatureDevice();
		X509Certificate myCert;
		try {
			myDevice.open();
			myCert = myDevice.getCertificate((byte) -1);
			// Validate the certificate before signing with it
			ServiceBroker aBroker = ServiceBroker.getInstance();
			IdentityService aIdServ = (IdentityService) aBroker
			.loadService("sig", "Identity");
			byte[] abCert = (myCert).getEncoded();
			PKI.CertificateValidity certValidity =
				aIdServ.validateCertificate(abCert,
						SigningTime.getInstance()
						.getDate(), null, (byte) 1);
			if (certValidity != PKI.CertificateValidity.OK)
				throw certValidity.getCause();

		} catch (ISMException e) {
			throw e;
		} catch (CertificateEncodingException e) {
			throw new ISMSystemException("SYSTEM.CERT_CODING_ERROR", e, null);
		} catch (Exception e) {
			throw new ISMSystemException("SYSTEM.CERT_CODING_ERROR", e, null);
		} finally {
			myDevice.close();
		}
		return myCert;
	}

	/**
	 * This method returns the signature device.
	 *
	 * @return the signature device.
	 * @throws ISMSystemException
	 */
	private SignatureDevice getSignatureDevice() throws ISMSystemException {
		if (this.signDevice != null) {
			return this.signDevice;
		}
		return ISMPreferences.getInstance().getSignatureDevice();
	}

	/*
	 * The method tries to open the PDF with every password available in
	 * the list. If the PDF is protected and no password is available it
	 * throws PDF_PASSWORD_PROTECTED; if every password fails it throws the
	 * last exception got.
	 *
	 * @return the PdfReader for the document
	 */
	private PdfReader createPdfReader(InputStream dataToSign) throws Exception {
		byte[] bytes = ISMDocument.readStream(dataToSign);

		PdfReader tmpPdfReader = null;
		Exception savedException = null;

		try {
			tmpPdfReader = new PdfReader(new ByteArrayInputStream(bytes));
		} catch (IOException e) {
			// retried below with the passwords
			savedException = e;
		}

		if (tmpPdfReader == null || tmpPdfReader.isEncrypted()) {
			if (passwords != null && passwords.size() > 0) {
				for (String password : this.passwords) {
					try {
						tmpPdfReader =  new PdfReader(new ByteArrayInputStream(bytes), password.getBytes()); 	 // password
						savedException = null;
						break;
					} catch (IOException e) {
						savedException = e;
						continue;
					}
				}
			} else
				throw new ISMSystemException(
						"SYSTEM.PDF_PASSWORD_PROTECTED", null, null);
		}

		if (savedException != null) {
			throw savedException;
		}
		return tmpPdfReader;
	}

	/*
	 * The method adds a visible signature if configured in the
	 * ISMPreferences.properties file
	 */
	private void addVisibleSignature(ISMPreferences preferences,
			int nClickSignatures, VisibleSignatureOptions options) {
		if (preferences.getBooleanProperty(
				"sig.Pdf.VisibleSignature", false)) {
			Rectangle rectangle = pdfReader.getPageSize(1);

			float xSignaturePos = options.getLocationX();
			if (xSignaturePos < 0.0f) {
				xSignaturePos = rectangle.getWidth() + xSignaturePos;
			}

			float ySignaturePos = options.getLocationY();
			if (ySignaturePos < 0.0f) {
				ySignaturePos = rectangle.getHeight() + ySignaturePos;
			}

			float dXPos = xSignaturePos + options.getOffsetX() * nClickSignatures;
			float dX2Pos = dXPos + options.getWidth();

			float dYPos = ySignaturePos + options.getOffsetY() * nClickSignatures;
			float dY2Pos = dYPos + options.getHeight();
			Rectangle position = new Rectangle(dXPos, dYPos, dX2Pos,
					dY2Pos);

			int pageNumber = pdfReader.getNumberOfPages();

			String paginas = preferences.getStringProperty(
					"sig.Pdf.SignaturePosition", "first");
			int firstPage = 1;
			int lastPage;
			if (paginas.equals("first")) {
				lastPage = 1;
			} else if (paginas.equals("last")) {
				firstPage = pageNumber;
				lastPage = pageNumber;
			} else if (paginas.equals("all")) {
				lastPage = pageNumber;
			} else {
				// Unknown position in the config:
				// no signing fields are added
				return;
			}

			setImageAndText();

			for (int page = firstPage; page <= lastPage; page++) {
				pdfSignatureAppearance.setVisibleSignature(position, page,
						"clicksignVisible" + nClickSignatures);
			}
		}
	}

	/*
	 * This method adds the reason and location to sign to the signature
	 * dictionary. The values are taken from the ISMPreferences static
	 * properties. The static properties can be changed using the
	 * corresponding setters. The setters have priority over the static
	 * properties
	 */
	private void addReasonAndLocation(ISMPreferences preferences,
			PdfDictionary dic) throws ISMSystemException {
		if (this.reason == null)
			this.reason = preferences.getStringProperty("sig.Pdf.Reason");
		if (this.location == null)
			this.location = preferences.getStringProperty("sig.Pdf.Location");

		// add only if initialized
		if ((reason != null))
			dic.put(PdfName.REASON, new PdfString(reason));
		if ((location != null))
			dic.put(PdfName.LOCATION, new PdfString(location));
	}

	private void addProductLogo(PdfStamper stamp, float top, float right, Image logo)
	throws ISMSystemException {
		String urlForLogo = ManufacturerFactory.getInstance().getProductUrl(
				"PDF");

		// Scale the logo width to LOGO_WIDTH
		float width = logo.getWidth();
		float height = logo.getHeight();

		float highlightFactor = LOGO_WIDTH / width;
		float newLogoWidth = LOGO_WIDTH;
		float newLogoHeight = height * highlightFactor;

		PdfContentByte over = stamp.getOverContent(1);
		logo.scaleAbsolute(newLogoWidth, newLogoHeight);
		logo.setAbsolutePosition(right - newLogoWidth, top - newLogoHeight);
		logo.setAnnotation(new Annotation(0, 0, 0, 0, urlForLogo));
		try {
			over.addImage(logo);
		} catch (DocumentException e) {
			e.printStackTrace();
		}
	}

	public static Image getLogo() throws ISMSystemException {
		ISMPreferences preferences = ISMPreferences.getInstance();
		boolean addLogo = preferences.getBooleanProperty("sig.Pdf.AddLogo",
				false);
		Image logo = null;
		try {
			if (addLogo)
				logo = ManufacturerFactory.getInstance().getLogoForPdf();
		} catch (Exception e) {
			throw new ISMSystemException("SYSTEM.IOEXCEPTION", e,
					GetText.getString("SIGNPDF.NO_LOGO"));
		}
		return logo;
	}

	/**
	 * @see es.evsabex.ism.core.types.CertifiedSignature#create
	 * (byte[],java.lang.String, java.security.cert.X509Certificate)
	 */
	public void create(byte[] abDigest, String digestAlgo,
			java.security.cert.X509Certificate signerCert)
	throws es.evsabex.ism.core.general.ISMException {
		throw new ISMSystemException("SYSTEM.NOT_IMPLEMENTED", null,
				GetText.getString("SIGNPDF.NO_SIGN_DIGEST"));
	}

	/**
	 * This method is a setter for the selectionCallback
	 *
	 * @param selectionCallback
	 */
	public void setSignatureFieldSelectionCallback(
			SignatureFieldSelectionCallback selectionCallback) {
		this.signatureFieldSelectionCallback = selectionCallback;
	}
}
