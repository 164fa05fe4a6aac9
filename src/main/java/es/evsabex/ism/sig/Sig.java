package es.evsabex.ism.sig;

import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.ISMDocument;
import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.general.ISMParametersException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.general.ISMUserException;
import es.evsabex.ism.core.general.ProxySession;
import es.evsabex.ism.core.pki.CertificateWrapper;
import es.evsabex.ism.core.pki.ISMCertificateException;
import es.evsabex.ism.core.pki.PKI;
import es.evsabex.ism.core.pki.SecurityProviders;
import es.evsabex.ism.core.pki.SignatureDevice;
import es.evsabex.ism.core.pki.TSAClient;
import es.evsabex.ism.core.pki.TimeStampInfo;
import es.evsabex.ism.core.service.ServiceBroker;
import es.evsabex.ism.core.types.CertifiedSignature;
import es.evsabex.ism.core.types.SigningTime;
import es.evsabex.ism.core.types.VerificationReport;
import es.evsabex.ism.sig.formats.SignatureFactory;
import es.evsabex.ism.sig.service.IdentityService;
import es.evsabex.ism.sig.service.VerificationService;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.List;

import org.bouncycastle.tsp.TimeStampToken;

/**
 * Esta clase es la factoría general de la libreria. Utiliza
 * IdentityService y SignatureFactory para realizar las operaciones de
 * firmado y validación
 * 
 * ISMPreferences para obtener la información de configuración
 * 
 * Es un singleton.
 * 
 */
public class Sig {

    private static Sig s_aSingleObject = null;

    private final ThreadLocal<X509Certificate> m_aCert = new ThreadLocal<X509Certificate>();

    private ISMPreferences m_aPrefs = null;

    private ProxySession m_aProxySession = null;

    private static final String PKCS7 = "pkcs7";

    private static final String XMLVAL = "xml";

    /**
     * Constructor que establece las preferencias y cuidando de deshabilitar el
     * Sun provider.
     * 
     * @throws ISMSystemException
     *             Proveedores de seguridad no habilitados.
     */
    private Sig() throws ISMSystemException {
        m_aPrefs = ISMPreferences.getInstance();
        m_aProxySession = ProxySession.getInstance();
        // Cargamos los guardadores de claves
        SecurityProviders.getInstance().disableSunProvider();
    }

    /**
     * Devuelve la instancia de la factoría Sig ISigBlock
     * 
     * @throws ISMSystemException
     */
    public static synchronized Sig getInstance() throws ISMSystemException {
        if (s_aSingleObject == null)
            s_aSingleObject = new Sig();
        return s_aSingleObject;
    }

    /**
     * <p>
     * Método de firmado <b>recomendado</b>. Firma el
     * objeto pasado con o sin adjuntar los datos firmados, estableciendo el
     * certificado pasado como parametro.
     * </p>
     * <p>
     * El método comprueba si el documento es ya una firma y, en ese caso,
     * realiza una validación automática antes de firmar.
     * </p>
     * <p>
     * En el caso de pasarle un certificado no se mostrara el Wizard para
     * seleccionarlo.
     * </p>
     * 
     * @param aDocument
     *            documento enviado
     * @param zAttached
     *            true: se adjunta el documento a la firma false: la firma se
     *            envía separada del documento
     * @param aCert
     *            certificado a usar en el documento (los datos que vayan a ser
     *            incluidos en la firma)
     * @return objeto CertifiedSignature con la firma
     * @throws ISMParametersException
     * @throws ISMCertificateException
     * @throws ISMSystemException
     */
    public CertifiedSignature sign(InputStream aDocument, boolean zAttached,
            X509Certificate aCert) throws ISMException {
        CertifiedSignature aSignResult = null;
        try {
            m_aCert.set(aCert);
            aSignResult = sign(aDocument, zAttached);
        } finally {
            m_aCert.remove();
        }
        return aSignResult;
    }

    /**
     * <p>
     * Método de firmado <b>recomendado</b>. Firma el
     * objeto pasado con o sin adjuntar los datos firmados.
     * </p>
     * <p>
     * El método comprueba si el documento es ya una firma y, en ese caso,
     * realiza una validación automática antes de firmar.
     * </p>
     * 
     * @param aDocument
     *            documento enviado
     * @param zAttached
     *            true: se adjunta el documento a la firma false: no se adjunta
     *            el documento a la firma
     * @return objeto CertifiedSignature con la firma
     * @throws ISMParametersException
     * @throws ISMCertificateException
     * @throws ISMSystemException
     */
    public CertifiedSignature sign(InputStream aDocument, boolean zAttached)
            throws ISMException {
        boolean aInputCorrect = true;
        VerificationReport aReport = null;
        byte[] abBytes = getByteArrayFromStream(aDocument);
        // Realizamos esta llamada para que se controle si el stream
        // es nulo o vacío:
        ISMDocument.checkFile(new ByteArrayInputStream(abBytes));
        // Ahora verificamos:
        try {
            aReport = verifySignature(new ByteArrayInputStream(abBytes));
            aInputCorrect = aReport.allSignaturesCorrect();
        } catch (ISMParametersException e) {
            // No es una firma, sino el originario
        } catch (ISMSystemException e) {
            if ((!e.getErrorKey().equals("SYSTEM.IOEXCEPTION"))
                    && (!e.getErrorKey().equals("SYSTEM.SIG_VERIFICATION_ERROR")))
                throw e;
        }
        // Miramos el resultado de la verificación:
        if (!aInputCorrect)
            throw new ISMParametersException("PARAMS.INVALID_SIG", null,
                    aReport.toString());
        // Controlamos el modo:
        CertifiedSignature.Mode mode = (zAttached ? CertifiedSignature.Mode.ATTACHED
                : CertifiedSignature.Mode.DETACHED);
        // Ahora firmamos:
        return generateSignature(new ByteArrayInputStream(abBytes), mode);
    }

    /**
     * Firma el objeto pasado como parámetro dando como resultado un objeto de
     * tipo CertifiedSignature. La firma será desatachada.
     * 
     * <p>
     * <b>Nota:</b> Este método <u>No</u> debe ser utilizado en la actualidad.
     * Debe utilizarse el método sign(InputStream,boolean) para evitar
     * problemas.
     * <p>
     * 
     * @param aDocument
     *            El objeto a firmar. Uno de los posibles resultados del método
     *            de firmado es null.
     * @return CertifiedSignature con el resultado del firmado.
     * @throws ISMParametersException
     *             Parámetros incorrectos.
     * @throws ISMSystemException
     *             Error del sistema.
     * @throws ISMCertificateException
     *             No hay certificados introducidos o aceptados
     */
    public CertifiedSignature sign(InputStream aDocument) throws ISMException {
        // Realizamos el control de incorrección de parámetros:
        ISMDocument.checkFile(aDocument);
        // Firmamos el procedimiento esperando el stream
        return generateSignature(aDocument, CertifiedSignature.MODE_DETACHED);
    }

    /**
     * Firma el objeto pasado como parámetro dando como resultado un objeto de
     * tipo CertifiedSignature, en el modo de firma indicado (adjunto o
     * separado del documento).
     * <p>
     * Solo se deberá usar este método si se quiere conocer el mode de firma
     * <p>
     * 
     * @param data
     *            El objeto a firmar. Uno de los posibles resultados del método
     *            de firmado es null.
     * @param mode
     *            modo de firma, adjunto o separado del documento
     * 
     * @return CertifiedSignature con el resultado del firmado.
     * @throws ISMParametersException
     *             Parámetros incorrectos.
     * @throws ISMSystemException
     *             Error del sistema.
     * @throws ISMCertificateException
     *             No hay certificados introducidos o aceptados
     */
    public CertifiedSignature sign(byte[] data, CertifiedSignature.Mode mode)
            throws ISMException {
        // Firmamos el procedimiento esperando el stream
        return generateSignature(new ByteArrayInputStream(data), mode);
    }

    /**
     * Firma el objeto pasado como parámetro dando como resultado un objeto de
     * tipo CertifiedSignature. La firma será desatachada
     * <p>
     * 
     * 
     * <p>
     * <b>Nota:</b> Este método <u>No</u> debe ser utilizado en la actualidad.
     * Debe utilizarse el método sign(InputStream,boolean) para evitar
     * problemas.
     * <p>
     * 
     * @param aDocument
     *            El objeto a firmar. Uno de los posibles resultados del método
     *            de firmado es null.
     * @param aCert
     *            certificado a usar para firmar
     * @return CertifiedSignature con el resultado del firmado.
     * @throws ISMParametersException
     *             Parámetros incorrectos.
     * @throws ISMSystemException
     *             Error del sistema.
     * @throws ISMCertificateException
     *             No hay certificados introducidos o aceptados
     */
    public CertifiedSignature sign(InputStream aDocument, X509Certificate aCert)
            throws ISMException {
        CertifiedSignature aSignResult = null;
        try {
            ISMDocument.checkFile(aDocument);
            m_aCert.set(aCert);
            aSignResult = generateSignature(aDocument,
                    CertifiedSignature.MODE_DETACHED);
        } finally {
            m_aCert.remove();
        }
        return aSignResult;
    }

    /**
     * Método de confirmación de firma de un documento dado. Verifica la firma
     * previa del documento y crea una nueva firma sobre ella usando el
     * certificado por defecto que se encuentra en el dispositivo.
     * <p>
     * 
     * 
     * <p>
     * <b>Nota:</b> Este método <u>No</u> debe ser utilizado en la actualidad.
     * Debe utilizarse el método sign(InputStream,boolean) para evitar
     * problemas.
     * <p>
     * 
     * @param aDocument
     *            objeto a firmar
     * @param aSignature
     *            la firma previa
     * @return objeto CertifiedSignature con la firma
     * @throws ISMParametersException
     *             param incorrectos
     * @throws ISMCertificateException
     *             no hay certificados introducidos o aceptados
     * @throws ISMSystemException
     *             error del sistema
     */
    public CertifiedSignature sign(InputStream aDocument,
            InputStream aSignature) throws ISMException {
        // Realizamos el control de parámetros:
        ISMDocument.checkFile(aDocument);
        ISMDocument.checkFile(aSignature);
        BufferedInputStream aSignatureBuffered = new BufferedInputStream(
                aSignature);
        try {
            byte[] abOldPkcs7 = ISMDocument.readStream(aSignatureBuffered);
            // Verificamos la firma previa.
            aSignature = new ByteArrayInputStream(abOldPkcs7);
            VerificationReport aReport = verifySignature(aDocument, aSignature);
            // Miramos el resultado:
            if (!aReport.allSignaturesCorrect())
                throw new ISMParametersException("PARAMS.INVALID_SIG", null,
                        aReport.toString());
            // Recreamos el stream
            aSignature = new ByteArrayInputStream(abOldPkcs7);
            // Firmamos el procedimiento esperando el stream
            return generateSignature(aSignature,
                    CertifiedSignature.MODE_ATTACHED);
        } catch (IOException ioe) {
            throw new ISMSystemException("SYSTEM.IOEXCEPTION", ioe,
                    "reading from signature file");
        }
    }

    /**
     * Método de confirmación de firma de un documento dado. Crea una nueva
     * firma del documento dado usando el certificado indicado como parámetro.
     * <p>
     * 
     * 
     * <p>
     * <b>Nota:</b> Este método <u>No</u> debe ser utilizado en la actualidad.
     * Debe utilizarse el método sign(InputStream,boolean) para evitar
     * problemas.
     * <p>
     * 
     * @param aDocument
     *            objeto a firmar
     * @param aSignature
     *            la firma en PKCS7
     * @param aCert
     *            el certificado a utilizar en el firmado.
     * @return objeto CertifiedSignature con la firma
     * @throws ISMParametersException
     *             param incorrectos
     * @throws ISMCertificateException
     *             no hay certificados introducidos o aceptados
     * @throws ISMSystemException
     *             error del sistema
     */
    public CertifiedSignature sign(InputStream aDocument,
            InputStream aSignature, X509Certificate aCert) throws ISMException {
        CertifiedSignature aSignResult = null;
        try {
            m_aCert.set(aCert);
            aSignResult = sign(aDocument, aSignature);
        } finally {
            m_aCert.remove();
        }
        return aSignResult;
    }

    /**
     * Firmar un hash ya calculado con el certificado por defecto.
     * 
     * @param abDigest
     *            hash ya calculado del documento.
     * @param aDigestAlgo
     *            algoritmo utilizado para calcular el hash. No se verifica que
     *            es correcto.
     * @return la firma del hash
     * @throws ISMSystemException
     *             error del sistema
     * @throws ISMUserException
     *             error de autenticación
     * @throws ISMParametersException
     *             error en los parámetros introducidos.
     */
    public CertifiedSignature signDigest(byte[] abDigest, String aDigestAlgo)
            throws ISMException {
        return signDigest(abDigest, aDigestAlgo, m_aCert.get());
    }

    /**
     * Firmar un hash ya calculado con el certificado indicado como parámetro.
     * 
     * @param abDigest
     *            hash ya calculado del documento.
     * @param aDigestAlgo
     *            algoritmo utilizado para calcular el hash. No se verifica que
     *            es correcto.
     * @param signerIdentity
     *            el certificado a utilizar en el firmado.
     * @return la firma del hash
     * @throws ISMSystemException
     *             error del sistema
     * @throws ISMUserException
     *             error de autenticación
     * @throws ISMParametersException
     *             error en los parámetros introducidos.
     */
    public CertifiedSignature signDigest(byte[] abDigest, String aDigestAlgo,
            X509Certificate signerIdentity) throws ISMException {
        CertifiedSignature aSignature = SignatureFactory.createInstance();
        aSignature.create(abDigest, aDigestAlgo, signerIdentity);
        return aSignature;
    }

    /**
     * Método que verifica la firma de un documento, con el documento y la
     * firma por separado.
     * 
     * @param aDocument
     *            objeto firmado
     * @param aSignature
     *            la firma
     * @return resultado de la verificación de la firma
     * @throws ISMParametersException
     *             parámetros incorrectos
     * @throws ISMSystemException
     *             error del sistema
     */
    public VerificationReport verifySignature(InputStream aDocument,
            InputStream aSignature) throws ISMException {
        // Realizamos el control de parámetros:
        ISMDocument.checkFile(aDocument);
        // Leemos la firma en un array de bytes y la volvemos a abrir como
        // stream
        byte[] abSigBytes = getByteArrayFromStream(aSignature);
        aSignature = new ByteArrayInputStream(abSigBytes);
        // Realizamos el control de parámetros:
        ISMDocument.checkFile(aSignature);
        // Hacemos la llamada al servicio de verificación
        ServiceBroker aBroker = ServiceBroker.getInstance();
        VerificationService aVS = (VerificationService) aBroker
                .loadService("sig",
                        "Verification");

        VerificationReport aVR = aVS.verifySignature(aDocument, aSignature);

        return aVR;
    }

    /**
     * Método que verifica una firma que incluye el documento firmado.
     * <p>
     * Para evitar errores por falta de parámetros es mejor usar el
     * verifySignature(InputStream,InputStream).
     * <p>
     * 
     * @param aSignature
     *            objeto firmado
     * @return resultado de la verificación de la firma
     * @throws ISMParametersException
     *             parámetros incorrectos
     * @throws ISMSystemException
     *             error del sistema
     */
    public VerificationReport verifySignature(InputStream aSignature)
            throws ISMException {
        // Leemos la firma en un array de bytes y la volvemos a abrir como
        // stream
        byte[] abSigBytes = getByteArrayFromStream(aSignature);
        aSignature = new ByteArrayInputStream(abSigBytes);
        // Realizamos el control de parámetros:
        ISMDocument.checkFile(aSignature);
        // Hacemos la llamada al servicio de verificación
        ServiceBroker aBroker = ServiceBroker.getInstance();
        VerificationService aVS = (VerificationService) aBroker
                .loadService("sig",
                        "Verification");

        VerificationReport aVR = aVS.verifySignature(aSignature);

        return aVR;
    }

    /**
     * Prepara el objeto para regir una sesión autenticada. Lo que ocurrirá a
     * partir del llamar al método es que la clase <u>no autenticará por
     * autenticación de usuario</u> (lo que se denomina autenticación por
     * Wizard) sino por <u>objeto autenticación</u>.<br>
     * 
     * El método es útil cuando se utilizan servidores web o aplicaciones donde
     * resulta molesto utilizar el Wizard ligado a alguna acción ejecutada por
     * el usuario. A este objeto se debe de acceder para terminar la sesión
     * iniciada como medida de seguridad.
     * 
     * @throws ISMSystemException
     *             error en la inicialización de la sesión
     * @throws ISMUserException
     *             error al autenticar.
     */
    public void beginAuthenticatedSession() throws ISMSystemException,
            ISMUserException {
        SignatureDevice aSigDev = m_aPrefs.getSignatureDevice();
        aSigDev.beginAuthenticatedSession();
    }

    /**
     * Prepara el objeto para regir una sesión autenticada. Lo que ocurrirá a
     * partir del llamar al método es que la clase <u>no autenticará por
     * autenticación de usuario</u> (lo que se denomina autenticación por
     * Wizard) sino por <u>objeto autenticación</u>.
     * <p>
     * El SignatureDevice deberá realizar la autenticación del usuario conforme
     * a los parámetros recibidos. La autenticación será SOLO por PIN.
     * <p>
     * 
     * El método es útil cuando se utilizan servidores web o aplicaciones donde
     * resulta molesto utilizar el Wizard ligado a alguna acción ejecutada por
     * el usuario. A este objeto se debe de acceder para terminar la sesión
     * iniciada como medida de seguridad.
     * 
     * @param aPin
     *            PIN del usuario
     * @throws ISMSystemException
     *             error en la inicialización de la sesión
     * @throws ISMParametersException
     */
    public void beginAuthenticatedSession(String aPin)
            throws ISMSystemException, ISMParametersException {
        SignatureDevice aSigDev = m_aPrefs.getSignatureDevice();
        aSigDev.beginAuthenticatedSession(aPin);
    }

    /**
     * Finaliza el objeto que rige una sesión autenticada. Los errores se
     * ignoran.
     */
    public void endAuthenticatedSession() {
        try {
            SignatureDevice aSigDev = m_aPrefs.getSignatureDevice();
            aSigDev.endAuthenticatedSession();
        } catch (Exception e) {
        }
    }

    /**
     * Devuelve el dato indicado como parámetro del sujeto del certificado de
     * firma del usuario actual.
     * 
     * @param aFieldName
     *            Campo desde el que se necesita los datos. Puede ser CN, NIF,
     *            organizationName,...
     * @return El dato del certificado que se necesita
     * @throws ISMSystemException
     *             No encontrado campo
     */
    public String getSignerData(String aFieldName) throws ISMException {
        String aFieldValue = null;
        // Obtenemos el certificado a parsear
        SignatureDevice aSigDevice = m_aPrefs.getSignatureDevice();
        try {
            // llamamos al activar
            aSigDevice.open();
            // Obtenemos el certificado de firma
            X509Certificate aCert = aSigDevice
                    .getCertificate((byte) 0);
            // Pasamos el certificado a CertificateWrapper
            CertificateWrapper aCertHand = new CertificateWrapper(aCert);
            // obtenemos el dato de la raíz SUBJECT
            aFieldValue = aCertHand.getSubjectData(aFieldName);
        } finally {
            aSigDevice.close();
        }
        return aFieldValue;
    }

    /**
     * Generates the signature using the certificate. If there is a certificate
     * saved it will use it, or request one.
     * 
     * @param aDataToSign
     *            the object that has to be signed..
     * @param mode
     *            attached or detached signature.
     * @return the signed object.
     * @throws ISMParametersException
     *             Parametros incorrectos
     * @throws ISMSystemException
     *             Error de sistema
     * @throws ISMCertificateException
     *             No hay certificados aceptados
     */
    private CertifiedSignature generateSignature(InputStream aDataToSign,
            CertifiedSignature.Mode mode) throws ISMException {
        CertifiedSignature aSignature = SignatureFactory.createInstance();
        if (m_aCert.get() != null)
            aSignature.create(aDataToSign, mode, m_aCert.get());
        else
            aSignature.create(aDataToSign, mode);
        return aSignature;
    }

    /**
     * Returns the certificates of the configured signature device for the
     * given key usage.
     * <p>
     * The device is opened first, which may imply the authentication of the
     * user. If the user can't be authenticated the certificates are read
     * anyway.
     * <p>
     * 
     * @param bKeyUsageIndex
     *            key usage index of the certificates.
     * @return list with certificates.
     * @throws ISMSystemException
     *             system errors during the import.
     * 
     * @see ISMPreferences
     */
    public List<X509Certificate> getCertificates(byte bKeyUsageIndex)
            throws ISMSystemException {
        SignatureDevice aSigDev = m_aPrefs.getSignatureDevice();
        try {
            aSigDev.open();
        } catch (ISMUserException e) {
            // Seguimos sin autenticación
        }
        return aSigDev.getCertificates(bKeyUsageIndex);
    }

    public List<X509Certificate> getCertificates()
            throws ISMSystemException {
        SignatureDevice aSigDev = m_aPrefs.getSignatureDevice();
        return aSigDev.getCertificates();
    }

    /**
     * <p>
     * Checking a certificate. The certificate is validated through the
     * identity service at the current signing time.
     * </p>
     * 
     * @param aCert
     *            the certificate
     * @throws ISMParametersException
     * @throws ISMCertificateException
     *             the certificate is not valid.
     * @throws ISMSystemException
     */
    public void assertCertificateValidity(X509Certificate aCert)
            throws ISMCertificateException, ISMSystemException,
            ISMParametersException {
        // Cargamos el servicio de verificación de certificados:
        ServiceBroker aBroker = ServiceBroker.getInstance();
        IdentityService aIdServ = (IdentityService) aBroker.loadService(
                "sig", "Identity");
        byte[] abCert = null;
        try {
            abCert = aCert.getEncoded();
        } catch (CertificateEncodingException e) {
            throw new ISMSystemException("SYSTEM.CERT_CODING_ERROR", e,
                    "Sig.assertCertificateValidity");
        }
        PKI.CertificateValidity certValidity = aIdServ.validateCertificate(
                abCert, SigningTime.getInstance().getDate(), null,
                (byte) 0);
        // Vemos si se ha cumplido correctamente la validación:
        if (certValidity != PKI.CertificateValidity.OK)
            throw new ISMCertificateException(certValidity, null,
                    certValidity.toString());
    }

    /**
     * Obtain a value of the property in the configuration file.
     * 
     * @param aFullPropName
     *            full path to the property in the configuration file.
     * @return value of the property in the configuration file.
     * @throws ISMSystemException
     *             could not read the property.
     */
    public String getProperty(String aFullPropName) throws ISMSystemException {
        return m_aPrefs.getStringProperty(aFullPropName);
    }

    /**
     * Establece el valor de la propiedad en el archivo de configuración.
     * 
     * @param aFullPropName
     *            full path to the property in the configuration file.
     * @param aValue
     *            value for the property being changed in the configuration
     *            file.
     * @throws ISMSystemException
     *             could not set the property.
     */
    public void setProperty(String aFullPropName, String aValue)
            throws ISMSystemException {
        m_aPrefs.setProperty(aFullPropName, aValue);
    }

    /**
     * Indica si se necesita autenticar al usuario para usar el dispositivo
     * criptográfico.
     * 
     * @return true si se necesita autenticar porque el SignDevice lo indica.
     * @throws ISMSystemException
     */
    public boolean userAuthenticationRequired() throws ISMSystemException {
        SignatureDevice aSigDev = m_aPrefs.getSignatureDevice();
        return aSigDev.requiresUserAuthentication();
    }

    /**
     * Get the signature device name
     * 
     * @return the signature device name
     * @throws ISMSystemException
     *             error
     */
    public String getSignatureDevice() throws ISMSystemException {
        return m_aPrefs.getSignatureDevice().getClass().getName();
    }

    /**
     * Set the signature device name
     * 
     * @param aSigDevClassName
     *            signature device class name
     * @throws ISMSystemException
     *             error
     */
    public void setSignatureDevice(String aSigDevClassName)
            throws ISMSystemException {
        m_aPrefs.setSignatureDevice(aSigDevClassName);
    }

    /**
     * Set the signature device
     * 
     * @param signDevice
     *            signature device
     * @throws ISMSystemException
     *             error
     */
    public void setSignatureDevice(SignatureDevice signDevice)
            throws ISMSystemException {
        m_aPrefs.setSignatureDevice(signDevice);
    }

    /**
     * Permite guardar las propiedades del objeto al fichero de configuración de
     * propiedades por defecto.
     * 
     * @throws ISMSystemException
     */
    public void saveProperties() throws ISMSystemException {
        m_aPrefs.saveProperties();
    }

    /**
     * Verifies that the provided stream is a signature. The stream is not
     * checked to have a valid signature.
     * 
     * @param aSignature
     *            the signature to check.
     * @return true if the stream is a signature.
     * @throws ISMSystemException
     *             problem to parse the stream.
     * @throws ISMParametersException
     *             the signature stream is null or empty.
     */
    public boolean isASignature(InputStream aSignature)
            throws ISMSystemException, ISMParametersException {
        boolean zIsSig = true;
        ISMDocument.checkFile(aSignature);
        // Trabajamos
        CertifiedSignature aSig = SignatureFactory.createInstance();
        try {
            aSig.parse(aSignature);
        } catch (ISMParametersException e) {
            zIsSig = false;
        } catch (ISMSystemException e) {
            if (!"SYSTEM.IOEXCEPTION".equals(e.getErrorKey()))
                throw e;
            zIsSig = false;
        }
        return zIsSig;
    }

    /**
     * Utilidad para pasar un stream a un byte array
     * 
     * @param aStream
     *            el stream
     * @return el array de bytes
     * @throws ISMSystemException
     *             error
     */

    private byte[] getByteArrayFromStream(InputStream aStream)
            throws ISMSystemException {
        byte[] abBuffer = new byte[1024];
        ByteArrayOutputStream aBStream = new ByteArrayOutputStream();
        try {
            int iLen = 0;
            while ((iLen = aStream.read(abBuffer)) != -1)
                aBStream.write(abBuffer, 0, iLen);
            aBStream.flush();
        } catch (IOException e) {
            throw new ISMSystemException("SYSTEM.IOEXCEPTION", e,
                    "reading stream");
        }

        return aBStream.toByteArray();
    }

    /**
     * Cargar otra vez las propiedades. Si estan siendo utilizadas por otros
     * llamadores puede producir problemas
     */
    public void reloadProperties() throws ISMSystemException {
        m_aPrefs.reloadProperties();
    }

    /**
     * Abre una sesión proxy a través del gestor de proxy, indicándole una
     * identificación y una contraseña.
     * 
     * @param aUser
     *            identificación
     * @param aPassword
     *            contraseña
     * @throws ISMSystemException
     *             error interno
     */
    public void openProxySession(String aUser, String aPassword)
            throws ISMSystemException {
        m_aProxySession.open(aUser, aPassword);
    }

    /**
     * Cierra la sesión proxy si es que hay alguna abierta.
     */
    public void closeProxySession() {
        m_aProxySession.close();
    }

    /**
     * Indica si hay alguna sesión proxy abierta.
     * 
     * @return si hay alguna sesión proxy abierta.
     */
    public boolean existsProxySession() {
        return m_aProxySession.isOpened();
    }

    /**
     * Determina si el formato de firma configurado es PKCS7.
     * 
     * @return true/false
     */
    private boolean isPkcs7FormatActive() throws ISMSystemException {
        ISMPreferences aPref = ISMPreferences.getInstance();
        String aFormat = aPref.getStringProperty("core.SignatureFormat");
        return (aFormat.equalsIgnoreCase(PKCS7));
    }

    /**
     * Determina si se utilizará cualquiera de los protocolos sobre XML.
     * 
     * @return true/false
     */
    private boolean isXmlProtocolActive() throws ISMSystemException {
        ISMPreferences aPref = ISMPreferences.getInstance();
        return aPref.getBooleanProperty("core.XMLProtocolActive",
                false);
    }

    /**
     * Determina si se utilizará la validación en XML para comprobar la
     * revocación de un certificado.
     * 
     * @return true/false
     */
    private boolean isXmlCertValidationActive() throws ISMSystemException {
        ISMPreferences aPref = ISMPreferences.getInstance();
        String aFormat = aPref
                .getStringProperty("core.VerifyRevocation");
        return (aFormat.equalsIgnoreCase(XMLVAL));
    }

    /**
     * Abrir la sesión proxy si está activa esta opción y no hay ya una
     * sesión abierta.
     * 
     * @throws ISMSystemException
     */
    private void openProxySession() throws ISMSystemException {
        ProxySession aProxySession = ProxySession.getInstance();
        if (aProxySession.isProxyActive() && (!aProxySession.isOpened())) {
            aProxySession.open();
        }
    }

    /**
     * Generate a timesStamp for the input stream. The digestAlgorithm used will
     * be the default one configured in general options.
     * 
     * @param input
     *            this stream wil be the data used to calc the digest.
     * @return the DER encoded timestamp.
     * @throws ISMException
     */
    public byte[] generateTimeStamp(InputStream input) throws ISMException {
        // Realizamos el control de parámetros:
        ISMDocument.checkFile(input);
        // Obtenemos un digest del stream
        byte[] digest = ISMDocument.digest(input, m_aPrefs
                .getDigestAlgorithm());

        return generateTimeStamp(digest);
    }

    /**
     * Generate a timesStamp for the array of bytes.
     * 
     * @param digest
     *            the digest of the data to include in the time stamp.
     * @return the DER encoded timestamp.
     * @throws ISMSystemException
     *             error connecting/getting/parsing the timestamp.
     */
    public byte[] generateTimeStamp(byte[] digest) throws ISMSystemException {
        byte[] timeStamp = null;
        TSAClient tsaClient = new TSAClient();
        TimeStampToken timeStampToken = tsaClient.generateTimeStamp(digest);
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            out.write(timeStampToken.getEncoded());
            timeStamp = out.toByteArray();
        } catch (IOException e) {
            throw new ISMSystemException("SYSTEM.IOEXCEPTION", e,
                    "writing time stamp to stream");
        }
        return timeStamp;
    }

    /**
     * Generate a timestamp starting from an URL. It is needed an url that can
     * give access to the data to add to the timestamp.
     * 
     * @param url
     *            the url of the data.
     * @return the DER encoded timestamp.
     * @throws ISMException
     *             IO problems accessing the data or the timestamp.
     */
    public byte[] generateTimeStamp(URL url) throws ISMException, IOException {
        InputStream stream = url.openStream();
        return generateTimeStamp(stream);
    }

    /**
     * Parse the time stamp and get the information about the timestamp.
     * 
     * @param abTimeStamp
     *            the DER encoded timestamp.
     * @return a TimeStampInfo with the relevant information about the timestamp.
     * @throws ISMException
     *             error introducing/parsing the time stamp.
     * @see TimeStampInfo
     */
    public TimeStampInfo parseTimeStamp(byte[] abTimeStamp) throws ISMException {
        return new TimeStampInfo(abTimeStamp);
    }

    /**
     * Parse the time stamp and get the information about the timestamp.
     * 
     * @param streamTimeStamp
     *            the DER encoded timestamp.
     * @return a TimeStampInfo with the relevant information about the timestamp.
     * @throws ISMException
     *             error introducing/parsing the time stamp.
     * @see TimeStampInfo
     */
    public TimeStampInfo parseTimeStamp(InputStream streamTimeStamp)
            throws ISMException {
        return new TimeStampInfo(streamTimeStamp);
    }
}
