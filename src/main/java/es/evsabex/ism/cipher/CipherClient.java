package es.evsabex.ism.cipher;

import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.pki.DecryptionDevice;
import es.evsabex.ism.core.pki.SecurityProviders;
import es.evsabex.ism.core.pki.SignatureDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.cert.X509Certificate;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Clase que permite la encriptación y desencriptación de texto a cualquier
 * aplicacion cliente de esta libreria.<br>
 * Esta clase es un singleton y el método de encriptación utilizado hace uso de
 * claves públicas para encriptar una clave de sesión (Rijndael) creada
 * específicamente para realizar la encriptación. La clave de sesión se cifra
 * con el certificado de cifrado de claves del dispositivo criptográfico
 * configurado en ISMPreferences. Los datos a encriptar se cifran
 * con la clave de sesión Rijndael y son almacenados en un stream en conjunto con
 * la clave anteriormente cifrada.<br>
 * Para poder descifrar lo anterior es necesario que en el dispositivo del
 * sistema desde el que se descifra este presente la clave privada
 * correspondiente al certificado con el que se ha cifrado.
 */
public class CipherClient {

    public static final String ALGO_RIJNDAEL = "RIJNDAEL";

    public static final String ALGO_DES3 = "DESEDE";

    public static final String ALGO_BLOWFISH = "BLOWFISH";

    public static final String ALGO_TWOFISH = "TWOFISH";

    public static final String ALGO_RSA = "RSA";

    public static final String ALGO_RSA_OAEPPADDING = "RSA/None/OAEPPadding";

    public static final String ALGO_RSA_PKCSPADDING = "RSA/ECB/PKCS1Padding";

    /** Instancia de la clase */
    private static CipherClient s_aSingleObject = null;

    /**
     * Algoritmo a utilizar por DEFECTO para cifrar el cuerpo del mensaje
     */
    private final String m_aEncryptAlgo = ALGO_RIJNDAEL;

    /** Algoritmo a utilizar por DEFECTO para cifrar la clave */
    private final String m_aKeyEncryptAlgo = ALGO_RSA_PKCSPADDING;

    /**
     * Constructor de CipherClient. El procedimiento de creación se realiza en
     * este caso en el constructor para asegurar el único contacto con el
     * exterior a través de este método.
     * @throws ISMSystemException
     */
    private CipherClient() throws ISMSystemException {
        // Cargamos la configuración de las preferencias
        ISMPreferences.getInstance();
        // Cargamos los guardadores de claves
        SecurityProviders.getInstance();
    }

    /**
     * Punto de acceso a la instancia de la clase.<br>
     * Si la clase todavía no está cargada, se carga.<br>
     * Si ya lo está, se da acceso directo.
     * @return instancia de la clase
     * @throws ISMSystemException
     */
    public static CipherClient getInstance() throws ISMSystemException {
        if (s_aSingleObject == null)
            s_aSingleObject = new CipherClient();
        return s_aSingleObject;
    }

    /**
     * Cifra a través del algoritmo especificado los datos recibidos por
     * parámetros. El resultado es un stream en donde se encuentra la clave y
     * los datos. Este método cifra sobre la puerta propia, utilizando el
     * certificado por defecto de encriptación.<br>
     * <b>Es conveniente no cerrar los streams antes de utilizar el método y
     * cerrarlos tras terminar su uso, si no se realiza correctamente la
     * operación.</b>
     * 
     * @param plainText
     *            El stream con los datos a encriptar
     * @param cipherText
     *            El stream de destino de los datos encriptados
     * @throws ISMException
     * @throws GeneralSecurityException
     * @throws ClassNotFoundException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     * @throws IOException
     */
    public void rawSelfCipher(InputStream plainText, OutputStream cipherText)
            throws ISMException, IOException, BadPaddingException,
            IllegalBlockSizeException, GeneralSecurityException,
            ClassNotFoundException {
        Cipher aCipher = initCipher(ALGO_RIJNDAEL, cipherText, Cipher.ENCRYPT_MODE);
        cipherStream(plainText, cipherText, aCipher);
    }

    /**
     * Descifra un stream que contenga los datos obtenidos mediante
     * rawSelfCipher().
     * 
     * @param cipherText
     *            El stream con los datos a desencriptar
     * @param plainText
     *            El stream de destino de los datos desencriptados
     * @throws ISMException
     * @throws GeneralSecurityException
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public void rawSelfDecipher(InputStream cipherText, OutputStream plainText)
            throws ISMException, ClassNotFoundException,
            GeneralSecurityException, IOException {
        Cipher aCipher = initCipher(ALGO_RIJNDAEL, cipherText,
                Cipher.DECRYPT_MODE);
        decipherStream(cipherText, plainText, aCipher);
    }

    /**
     * Carga la clave y el objeto Cipher para usarlo.
     * 
     * @param aAlgoName
     *            el nombre del algoritmo a utilizar.
     * @param aStream
     *            el stream de salida (cifrado) o de entrada (descifrado)
     *            donde se guarda o se lee la clave cifrada.
     * @param iMode
     *            modo del Cipher.
     * @return el objeto Cipher cargado con el algoritmo y los parámetros
     * @throws ISMSystemException
     * @throws ISMException
     * @throws ClassNotFoundException
     * @throws IOException
     */
    private Cipher initCipher(String aAlgoName, Object aStream, int iMode)
            throws ISMSystemException, IOException, ClassNotFoundException,
            ISMException {
        Cipher aCipher;
        // Obtenemos el proveedor:
        Provider aProvider = SecurityProviders.getInstance()
                .getBouncyCastleProvider();
        try {
            // Obtenemos el objeto Cipher:
            aCipher = Cipher.getInstance(aAlgoName, aProvider);
            if (iMode == Cipher.ENCRYPT_MODE) {
                KeyGenerator aKeyGen = KeyGenerator.getInstance(aAlgoName,
                        aProvider);
                SecretKey aKey = aKeyGen.generateKey();
                // La inicializa en el modo dado:
                aCipher.init(iMode, aKey);

                // Ciframos la clave y la almanecamos:
                byte[] abEncKey = keyEncrypt(aKey.getEncoded());
                ObjectOutputStream aObjOut = new ObjectOutputStream(
                        (OutputStream) aStream);
                aObjOut.writeObject(abEncKey);
                // NO LA CERRAMOS para que se guarde el flujo de escritura y
                // seguir con el normal
            } else {
                ObjectInputStream aObjIn = new ObjectInputStream(
                        (InputStream) aStream);
                // the stream holds the ciphered key, a byte array, and nothing else is read
                aObjIn.setObjectInputFilter(ObjectInputFilter.Config.createFilter("[B;!*"));
                byte[] abEncKey = (byte[]) aObjIn.readObject();
                // desciframos la clave:
                SecretKey aKey = new SecretKeySpec(keyDecrypt(abEncKey),
                        aAlgoName);
                // La inicializa en el modo dado:
                aCipher.init(iMode, aKey);
                // NO LA CERRAMOS para seguir con el flujo normal del stream
            }
            // Retornamos el Cipher
            return aCipher;
        } catch (GeneralSecurityException gse) {
            throw new ISMSystemException("SYSTEM.CRYPTOPROV_INIT_ERROR", gse,
                    null);
        }
    }

    /**
     * Encripta una clave con el algoritmo de la propia clase: RSA.
     * 
     * @param abKeyPlain
     *            the AES key
     * @return the AES key encrypted
     * @throws GeneralSecurityException
     * @throws ISMException
     */
    private byte[] keyEncrypt(byte[] abKeyPlain) throws ISMException,
            GeneralSecurityException {
        // En el futuro se deberá promover el uso de esta clase con claves
        // de usuario. Asimismo esta clase deberá obtener la clave pública
        // por algún otro medio.
        return keyEncryptOffCard(abKeyPlain);
    }

    /**
     * Encripta una clave a través del dispositivo criptográfico activo con el
     * algoritmo de la propia clase: RSA.
     * @param abKeyPlain
     *            the AES key
     * @return the AES key encrypted
     * @throws ISMException
     * @throws GeneralSecurityException
     */
    private byte[] keyEncryptOffCard(byte[] abKeyPlain) throws ISMException,
            GeneralSecurityException {
        Cipher aCipher;
        // Obtenemos el proveedor
        Provider aProvider = SecurityProviders.getInstance()
                .getBouncyCastleProvider();
        ISMPreferences aPrefs = ISMPreferences.getInstance();
        SignatureDevice aSigDevice = aPrefs.getSignatureDevice();
        X509Certificate aCert;
        try {
            aSigDevice.open();
            // Certificado de cifrado de claves
            aCert = aSigDevice.getCertificate((byte) 3);
        } finally {
            aSigDevice.close();
        }
        // Obtenemos un Cipher
        aCipher = Cipher.getInstance(m_aKeyEncryptAlgo, aProvider);
        aCipher.init(Cipher.ENCRYPT_MODE, aCert);
        byte[] abKeyEncrypted = aCipher.doFinal(abKeyPlain);
        return abKeyEncrypted;
    }

    /**
     * Desencripta una clave a través del dispositivo criptográfico activo con
     * el algoritmo de la propia clase: RSA.
     * 
     * @param abKeyEncrypted
     *            encrypted key
     * @return the decrypted key
     * @throws ISMException
     * @throws GeneralSecurityException
     */
    private byte[] keyDecrypt(byte[] abKeyEncrypted) throws ISMException,
            GeneralSecurityException {
        ISMPreferences aPrefs = ISMPreferences.getInstance();
        SignatureDevice aSigDevice = aPrefs.getSignatureDevice();
        if (!(aSigDevice instanceof DecryptionDevice))
            throw new ISMSystemException("SYSTEM.NOT_IMPLEMENTED", null, null);
        try {
            aSigDevice.open();
            // Certificado de cifrado de claves
            aSigDevice.getCertificate((byte) 3);
            byte[] abKeyPlain = ((DecryptionDevice) aSigDevice)
                    .decryptData(abKeyEncrypted);
            return abKeyPlain;
        } finally {
            aSigDevice.close();
        }
    }

    /**
     * Cifra con el objeto Cipher dado los datos introducidos por
     * aPlainText. Los datos ya cifrados los devuelve mediante
     * aCipherText.
     * 
     * @param aPlainText
     *            el flujo de entrada con los datos a encriptar
     * @param aCipherText
     *            el flujo de salida con los datos cifrados
     * @param aCipher
     *            el Cipher inicializado
     * @throws ISMException
     * @throws IOException
     * @throws IllegalStateException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     */
    private void cipherStream(InputStream aPlainText, OutputStream aCipherText,
            Cipher aCipher) throws ISMException, IOException,
            IllegalStateException, IllegalBlockSizeException,
            BadPaddingException {
        int iBytesRead;
        int iBlockSize = aCipher.getBlockSize();
        byte[] abBuffer = new byte[iBlockSize];

        // Generamos el flujo de cifrado
        CipherOutputStream aCipherOutput = new CipherOutputStream(aCipherText,
                aCipher);

        try {
            while ((iBytesRead = aPlainText.read(abBuffer)) != -1) {
                aCipherOutput.write(abBuffer, 0, iBytesRead);
            }
            // writes the last padded block: its failure is told
            aCipherOutput.close();
        } catch (IOException ioe) {
            throw new ISMSystemException("SYSTEM.IOEXCEPTION", ioe, null);
        } finally {
            try {
                aCipherOutput.close();
            } catch (Exception e) {
            }
            try {
                aPlainText.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Desencripta con el objeto Cipher dado los datos introducidos por
     * aCipherText. Los datos ya descifrados los devuelve mediante aPlainText.
     * 
     * @param aCipherText
     *            el flujo de entrada con los datos cifrados
     * @param aPlainText
     *            el flujo de salida con los datos desencriptados
     * @param aCipher
     *            el Cipher inicializado
     * @throws ISMException
     * @throws IOException
     * @throws IllegalStateException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     */
    private void decipherStream(InputStream aCipherText,
            OutputStream aPlainText, Cipher aCipher) throws ISMException,
            IOException, IllegalStateException, IllegalBlockSizeException,
            BadPaddingException {
        int iBytesRead;
        int iBlockSize = aCipher.getBlockSize();
        byte[] abBuffer = new byte[iBlockSize];
        // Generamos el flujo de descifrado
        CipherInputStream aCipherInput = new CipherInputStream(aCipherText,
                aCipher);
        try {
            while ((iBytesRead = aCipherInput.read(abBuffer)) != -1) {
                aPlainText.write(abBuffer, 0, iBytesRead);
            }
        } catch (IOException ioe) {
            throw new ISMSystemException("SYSTEM.IOEXCEPTION", ioe, null);
        } finally {
            try {
                aCipherText.close();
            } catch (Exception e) {
            }
            try {
                aPlainText.close();
            } catch (Exception e) {
            }
        }
    }

}
