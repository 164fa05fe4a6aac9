/*
 * Base for signature formats that sign with a signature device. A device set through
 * setSignatureDevice is used first; otherwise the device comes from the preferences. openDevice
 * must run before the certificate and key helpers, because they read the signDevice field and cast
 * it to PrivateKeySelector. The signer certificate is either looked up on the device by issuer and
 * serial, or chosen through the device, and its private key comes from the same device.
 */
package es.evsabex.ism.sig.formats;

import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.general.ISMUserException;
import es.evsabex.ism.core.pki.CertificateWrapper;
import es.evsabex.ism.core.pki.PrivateKeySelector;
import es.evsabex.ism.core.pki.SignatureDevice;
import es.evsabex.ism.core.types.CertifiedSignature;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public abstract class BaseSignature implements CertifiedSignature {
    protected CertificateWrapper signer;

    protected SignatureDevice signDevice;

    public void setSignatureDevice(SignatureDevice device) {
        signDevice = device;
    }

    private SignatureDevice getSignatureDevice() throws ISMSystemException {
        if (signDevice != null) {
            return signDevice;
        }

        return ISMPreferences.getInstance().getSignatureDevice();
    }

    protected void openDevice() throws ISMSystemException, ISMUserException {
        SignatureDevice signDevice = getSignatureDevice();
        // Only PrivateKeySelector devices are accepted, since the key helpers cast to that type;
        // any other device raises a system error.
        if (signDevice instanceof PrivateKeySelector) {
            // Storing the resolved device lets later helpers use it even when it came from the
            // preferences.
            this.signDevice = signDevice;
            this.signDevice.open();
        } else {
            throw new ISMSystemException("SYSTEM.DEVICE_MUST_BE_KEYSTORE", null, "XML signature");
        }
    }

    @SuppressWarnings("deprecation")
    protected void setCertificate(X509Certificate cert) throws ISMSystemException, ISMUserException {
        // The device's result is not kept; setOrChooseCertificate returns the passed certificate
        // unchanged.
        signDevice.getCertificate(cert.getIssuerDN(), cert.getSerialNumber());
    }

    protected X509Certificate selectCertificate() throws ISMSystemException, ISMUserException {
        return signDevice.getCertificate((byte) -1);
    }

    protected X509Certificate setOrChooseCertificate(X509Certificate cert) throws ISMSystemException,
            ISMUserException {
        // With no certificate given, the choice is left to the device through selectCertificate.
        if (cert == null) {
            cert = selectCertificate();
        } else {
            setCertificate(cert);
        }
        return cert;
    }

    protected PrivateKey getMatchingPrivateKey(X509Certificate cert) {
        return ((PrivateKeySelector) signDevice).getMatchingPrivateKeyEntry(cert).getPrivateKey();
    }

    protected PrivateKey getSelectedPrivateKey() {
        return ((PrivateKeySelector) signDevice).getSelectedPrivateKeyEntry().getPrivateKey();
    }
}
