/*
 * Checks whether a certificate is revoked by asking OCSP responders. verifyRevocation opens the
 * proxy session if a proxy is active and builds one DER-encoded request from the certificate and
 * its issuer. It then tries responders from the preferences, followed by those named in the
 * certificate: it POSTs the request and checks the reply's status, its issuer signature and its
 * matching entry. The first reply that passes ends the check. A revoked status raises
 * ISMCertificateException, while other responder failures move on to the next responder. The SSL
 * socket factory is built once per instance and made the JVM default before each request.
 */
package es.evsabex.ism.sig.validation;

import com.sun.net.ssl.internal.ssl.Provider;

import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.ISMParametersException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.general.ProxySession;
import es.evsabex.ism.core.pki.CertificateWrapper;
import es.evsabex.ism.core.pki.CertificationPath;
import es.evsabex.ism.core.pki.ISMCertificateException;
import es.evsabex.ism.core.pki.PKI;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.OCSPException;
import org.bouncycastle.ocsp.OCSPReqGenerator;
import org.bouncycastle.ocsp.OCSPResp;
import org.bouncycastle.ocsp.OCSPRespStatus;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.ocsp.SingleResp;
import org.bouncycastle.ocsp.UnknownStatus;


public class ValidatorByOCSP implements CertificateStatusValidator {
	static String aProxyUser;
	static String aProxyPassword;

    private static ValidatorByOCSP s_aSingleObject = null;
    public static ValidatorByOCSP getInstance()
        {
        if (s_aSingleObject==null) s_aSingleObject = new ValidatorByOCSP();
        return s_aSingleObject;
    }

    /**
     * Built once per instance by setSSLTrust; it is null if the SSL context could not be set up.
     */
    private final SSLSocketFactory sslSocketFactory = setSSLTrust ();
    
    /**
     * Reads the comma-separated responder list from the preferences into a fresh LinkedList that
     * callers may extend. A null or empty setting gives an empty list. For example, "r1,r2" gives
     * [r1, r2], and spaces next to the commas stay part of the entries.
     */
    public static List<String> getDefaultOcspResponders()
        throws ISMSystemException {
        List<String> responders = new LinkedList<String> ();
        String aOcspResponders = ISMPreferences.getInstance().getOCSPResponders();
        if (aOcspResponders != null && !aOcspResponders.equals("")) {
            responders.addAll(Arrays.asList(aOcspResponders.split(",")));
        }
        return responders;
    }

    public void verifyRevocation( final X509Certificate aCert, final Date aDate )
    throws ISMCertificateException, ISMSystemException, ISMParametersException {
        proxyLogin();
        // The request is built once and sent unchanged to every responder. It fails before any
        // network call if the issuer certificate is not found.
        byte[] abOcspReq = getEncodedRequest(aCert);
        List<String>ocspResponders = getDefaultOcspResponders();
        ocspResponders.addAll(new CertificateWrapper(aCert).getOcspResponders());
        if(ocspResponders.size()==0)            
            throw new ISMSystemException("SYSTEM.OCSP_NO_RESPONDERS", 
                                         null, "certificate contains "+
                                         "no OCSP responders");                
        Iterator<String> aIt = ocspResponders.iterator();
        ISMSystemException aLastException = null;
        while(aIt.hasNext()){
            try{
                // Cleared at each attempt. After the loop it holds the error of the last responder
                // tried, which is the only cause kept.
                aLastException = null;
                byte[] abOcspRespdata = sendOcspRequest(abOcspReq, aIt.next());
                checkOcspResponse(abOcspRespdata, aCert);
                return;
            }
            catch(ISMSystemException e){
                aLastException = e; 
            }
        }
        // Reached only when every responder failed, since a passing reply returns from inside the
        // loop. The message lists all responders tried.
        if(aLastException!=null) 
            throw new ISMSystemException("SYSTEM.OCSP_UNKOWNSTATUS", 
                                         aLastException, ocspResponders.toString() );                
   }

    private byte[] sendOcspRequest(byte[] abOcspReq, String aUrlString)
    throws  ISMSystemException {
        try {
            URL aUrl = new URL(aUrlString);
            // Both setters change JVM-wide defaults that are read when a connection is created, so
            // they must run before openConnection. They also apply to HTTPS connections opened
            // later by other code.
            HttpsURLConnection.setDefaultSSLSocketFactory(this.sslSocketFactory);
            HttpsURLConnection.setDefaultHostnameVerifier(new ISMHostNameVerifier());
            HttpURLConnection aUrlCon = (HttpURLConnection) aUrl.openConnection();
            aUrlCon.setAllowUserInteraction(false);
            aUrlCon.setDoInput(true);
            aUrlCon.setDoOutput(true);
            aUrlCon.setUseCaches(false);
            // Also JVM-wide. With redirects off, a 3xx reply reaches the status check below and is
            // rejected as not HTTP_OK.
            HttpURLConnection.setFollowRedirects(false);
            aUrlCon.setRequestMethod("POST");
            aUrlCon.setRequestProperty("Content-Length",
                                       Integer.toString(abOcspReq.length));
            aUrlCon.setRequestProperty("Content-Type", "application/ocsp-request");
            OutputStream aOs = aUrlCon.getOutputStream();
            aOs.write(abOcspReq);
            aUrlCon.connect();
            aOs.close();

            if (aUrlCon.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new ISMSystemException("SYSTEM.OCSP_REQUEST_NOTACCEPTED", null, null);
            if ((aUrlCon.getContentType() == null) ||
                !aUrlCon.getContentType().equals("application/ocsp-response"))
                throw new ISMSystemException("SYSTEM.OCSP_NO_OCSPRESPONSE", null, null);
            // getContentLength returns -1 when the header is missing, so a reply without a
            // declared length is refused before any read.
            int iLen = aUrlCon.getContentLength();
            if (iLen < 1)
                throw new ISMSystemException("SYSTEM.OCSP_NO_OCSPRESPONSE", null, null);
            InputStream aReader = aUrlCon.getInputStream();
            byte[] abOcspRespdata = new byte[iLen];

            int iOffset = 0;
            int iBytesRead = 0;
            // read may return fewer bytes than asked, so this loops until the buffer is full or
            // the stream ends. With a declared length of 1200, reads of 1000 and 200 end at offset
            // 1200. A stream that ends after 900 bytes leaves offset 900 and fails the check
            // below.
            while ((iBytesRead = aReader.read(abOcspRespdata, iOffset, iLen -
                                              iOffset))
                   != -1) {
                iOffset += iBytesRead;
                if (iOffset == iLen) break;
            }

            if (iOffset != iLen)
                throw new ISMSystemException("SYSTEM.OCSP_NO_OCSPRESPONSE", null, null);

            aReader.close();
            aUrlCon.disconnect();
            return abOcspRespdata;
        }
        catch (java.io.IOException e) {
            // Wrapping I/O errors as ISMSystemException lets verifyRevocation catch them and try
            // the next responder.
            throw new ISMSystemException("SYSTEM.IOEXCEPTION", e, null);
        }

    }

    private SSLSocketFactory
                setSSLTrust(){
        Provider aSSLProvider = new Provider();
        Security.addProvider(aSSLProvider);

        try {
          SSLContext sc = SSLContext.getInstance("SSL");
          // null trust managers: the platform's default trust store is used
          sc.init(null, null, new SecureRandom());
          return sc.getSocketFactory();
        } catch (Exception e) {
        }
        return null;
    }

    private void proxyLogin() throws ISMSystemException
    {
       // Opens the shared proxy session only when a proxy is configured and its session is not
       // already open, so repeated checks reuse it.
       ProxySession aProxy = ProxySession.getInstance();
       if (aProxy.isProxyActive()){
           if( ! aProxy.isOpened())
               aProxy.open();
       }
    }

    private byte[] getEncodedRequest(X509Certificate aCert) throws ISMSystemException,ISMParametersException {
        byte[] abRequest = null;
        try{
            OCSPReqGenerator aReqGen = new OCSPReqGenerator();
            X509Certificate aIssuerCert = CertificationPath.getInstance().findIssuerCertificate(aCert);
            if(aIssuerCert==null)                
                throw new ISMSystemException("SYSTEM.NO_CA_CERTIFICATES", 
                									null, 
                									"for issuer: " + aCert.getIssuerDN().toString());                				
            
            // The ID holds SHA-1 hashes of the issuer's name and public key plus the certificate's
            // serial number, which is why the issuer certificate is needed.
            CertificateID aCertId = new CertificateID(
                CertificateID.HASH_SHA1,
                aIssuerCert,
                aCert.getSerialNumber());

            aReqGen.addRequest(aCertId);
            
            abRequest = aReqGen.generate().getEncoded();
        }catch(OCSPException e){
            throw new ISMSystemException("SYSTEM.OCSP_REQUEST_ERROR",e,null);
        }catch(IOException e){
            throw new ISMSystemException("SYSTEM.IOEXCEPTION",e,null);
        }catch(CertificateException e){
            throw new ISMSystemException("SYSTEM.CERTIFICATEEXCEPTION",e, null);
        }
        return abRequest;
    }

    private void checkOcspResponse (byte[] abOcspRespdata, X509Certificate aCert) throws ISMCertificateException, ISMSystemException {
        try {
            OCSPResp aResp = new OCSPResp(abOcspRespdata);
            // Any status other than SUCCESSFUL carries no certificate status and is rejected.
            if (aResp.getStatus() != OCSPRespStatus.SUCCESSFUL)
                throw new ISMSystemException("SYSTEM.OCSP_RESPONSE_ERROR", null, "response status " + aResp.getStatus());
            BasicOCSPResp aBasicResp = (BasicOCSPResp) aResp.getResponseObject();
            // The issuer is looked up again, both to check the signature and to rebuild the same
            // ID that the request carried.
            X509Certificate aIssuerCert = CertificationPath.getInstance().findIssuerCertificate(aCert);
            if (!isSignedByIssuer(aBasicResp, aIssuerCert))
                throw new ISMSystemException("SYSTEM.OCSP_RESPONSE_ERROR", null, "not signed by the issuer or its responder");
            CertificateID aCertId = new CertificateID(CertificateID.HASH_SHA1, aIssuerCert, aCert.getSerialNumber());
            SingleResp[] aSingleResps = aBasicResp.getResponses();
            int i = 0;
            // Scans the single responses for one whose ID equals ours; i ends equal to the array
            // length when none matches.
            while (i < aSingleResps.length && !aCertId.equals(aSingleResps[i].getCertID()))
                i++;
            if (i == aSingleResps.length)
                throw new ISMSystemException("SYSTEM.OCSP_RESPONSE_ERROR", null, "no status of the certificate");
            // In BouncyCastle a good status is null, so neither branch below fires. The method
            // then returns normally, which verifyRevocation takes as a passing reply.
            Object aObj = aSingleResps[i].getCertStatus();
            if (aObj instanceof UnknownStatus)
                throw new ISMSystemException("SYSTEM.OCSP_UNKOWNSTATUS", null, null);
            else if (aObj instanceof RevokedStatus)
                throw new ISMCertificateException(PKI.CertificateValidity.
                                                  REVOKED, null, null);
        }
        catch (IOException e) {
            throw new ISMSystemException("SYSTEM.IOEXCEPTION", e, null);
        }
        catch (OCSPException e) {
            throw new ISMSystemException("SYSTEM.OCSP_RESPONSE_ERROR", e, null);
        }
        catch (GeneralSecurityException e) {
            throw new ISMSystemException("SYSTEM.OCSP_RESPONSE_ERROR", e, null);
        }
    }

    /**
     * Whether the response is signed by the certificate's issuer, or by a
     * responder certificate that the issuer gave for OCSP signing.
     */
    private boolean isSignedByIssuer(BasicOCSPResp aBasicResp, X509Certificate aIssuerCert)
    throws OCSPException, NoSuchProviderException {
        // First accepts a response signed directly with the issuer's key, using the BouncyCastle
        // provider.
        if (aBasicResp.verify(aIssuerCert.getPublicKey(), "BC"))
            return true;
        // Otherwise looks at the certificates embedded in the response; the array may be null when
        // none are sent.
        X509Certificate[] aCerts = aBasicResp.getCerts("BC");
        for (int i = 0; aCerts != null && i < aCerts.length; i++) {
            try {
                // Throws when the candidate was not signed with the issuer's key, and the catch
                // below then skips it.
                aCerts[i].verify(aIssuerCert.getPublicKey());
                List<String> aUsages = aCerts[i].getExtendedKeyUsage();
                // The candidate must list the id-kp-OCSPSigning purpose among its extended key
                // usages, and its key must verify the response.
                if (aUsages != null && aUsages.contains(KeyPurposeId.id_kp_OCSPSigning.getId())
                    && aBasicResp.verify(aCerts[i].getPublicKey(), "BC"))
                    return true;
            }
            catch (GeneralSecurityException e) {
                // not given by the issuer
            }
        }
        return false;
    }

}
