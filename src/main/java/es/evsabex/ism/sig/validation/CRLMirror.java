/*
 * Keeps an in-memory copy of the CRL found at the URL in the "sig.CRLMirrorURL" preference. The
 * constructor downloads it once, and the thread's run loop downloads it again every hour. Readers
 * on other threads get the latest copy through the synchronized getter. A failed refresh leaves
 * the previous CRL in place, because setCRL is only reached on success.
 */
package es.evsabex.ism.sig.validation;

import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.pki.CRLUtils;

import java.security.cert.X509CRL;


class CRLMirror extends Thread{
    
    // one hour, in milliseconds
    private int m_iCopyPeriod = 3600000;
    private final String m_aSourceURLName;
    private X509CRL m_aCRL;

    CRLMirror() throws ISMSystemException {
        ISMPreferences aPrefs = ISMPreferences.getInstance();
        m_aSourceURLName = aPrefs.getStringProperty("sig.CRLMirrorURL");
        copyCRL(m_aSourceURLName);
    }
    
    public synchronized X509CRL getCRL(){
        return m_aCRL;
    }

    private synchronized void setCRL(X509CRL aCRL){
        m_aCRL = aCRL;
    }
    
    public void run(){
        while (true) {
            try {
                // Sleeps before copying, because the constructor has already fetched the first
                // CRL.
                Thread.sleep(m_iCopyPeriod);
                copyCRL(m_aSourceURLName);
            }
            catch (InterruptedException e) {
                return;
            }
            catch (Exception e) {
                System.err.println("Error while updating CRL Mirror "+e);
            }
        }
    }
    
    private void copyCRL(String aUrlName) throws ISMSystemException {
        try{
            setCRL(CRLUtils.getCRL(aUrlName));
        }catch(Exception e){
            throw new ISMSystemException("SYSTEM.CRL_ONLINE_ERROR",e,null);
        }
    }
}
