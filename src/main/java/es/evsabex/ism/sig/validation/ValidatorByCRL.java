/*
 * Checks revocation against the CRLs listed in the certificate's distribution points, trying each
 * URL in list order. The first URL whose CRL can be fetched and checked ends the loop, and the
 * outcome of CRLUtils.checkAgainstCRL for that list stands. A malformed URL aborts at once, while
 * fetch or parse errors move on to the next URL.
 */
package es.evsabex.ism.sig.validation;

import es.evsabex.ism.core.general.ISMParametersException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.pki.CRLUtils;
import es.evsabex.ism.core.pki.CertificateWrapper;
import es.evsabex.ism.core.pki.ISMCertificateException;
import es.evsabex.ism.core.pki.PKI;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Iterator;
import java.util.List;


public class ValidatorByCRL implements CertificateStatusValidator  {


    /**
     * Created lazily on the first getInstance call and reused afterwards.
     */
    private static ValidatorByCRL s_aSingleObject = null;
    public static ValidatorByCRL getInstance()
        {
        if (s_aSingleObject==null) s_aSingleObject = new ValidatorByCRL();
        return s_aSingleObject;
    }


    public void verifyRevocation( final X509Certificate aCert, final Date aDate )
    throws ISMCertificateException, ISMSystemException,ISMParametersException {
        List<String> aUrlNames = new CertificateWrapper(aCert).getCrlDistributionPoints();
        checkAgainstCrls(aCert, aUrlNames, aDate);
    }

    private void checkAgainstCrls(final X509Certificate aCert, List<String> aUrls, final Date aDate)
    throws ISMCertificateException, ISMSystemException, ISMParametersException {
        // A certificate with no distribution points returns here unchecked and therefore passes.
        if(aUrls==null||aUrls.size()==0)
            return;
        Iterator<String> aIt = aUrls.iterator();
        Exception lastException = null;
        // The first distribution point that yields a readable CRL decides the result
        while(aIt.hasNext()){
            String nextUrl = aIt.next();
            try {
                X509CRL aCrl = CRLUtils.getCRL(nextUrl);
                CRLUtils.checkAgainstCRL(aCrl, aCert, aDate);
                // Later URLs are not consulted once one list has been checked.
                return;
            }
            catch (MalformedURLException me) {
                // A malformed URL stops the search even if later URLs might work.
                throw new ISMCertificateException(PKI.CertificateValidity.
                                                  MALFORMED_URL, me,
                                                  "checking certificate against CRL at " +
                                                  nextUrl);
            }
            catch (CRLException e) {
                // Example: with URLs A and B, an IOException on A followed by success on B passes;
                // failures on both wrap B's exception below.
                lastException = e;
            }
            catch(IOException e){
                lastException = e;
            }
        }
        // lastException is non-null only when every URL failed with a CRL or I/O error.
        if(lastException!=null)
            throw new ISMSystemException("SYSTEM.CRLEXCEPTION",lastException,"checking certificate against CRLs");
    }
}
