/*
 * Accepts an HTTPS host only when the session's peer host and the requested host name resolve to
 * equal InetAddress values; any exception during resolution gives false.
 */
package es.evsabex.ism.sig.validation;

import java.net.InetAddress;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;


public class ISMHostNameVerifier  implements HostnameVerifier {

    public boolean verify(String hostname, SSLSession session) {
        boolean status = false;
        try {
            status = (InetAddress.getByName(session.getPeerHost()).equals(InetAddress.getByName(hostname)));
            return status;
        } catch (Exception e) {
            return false;
        }
    }
}
