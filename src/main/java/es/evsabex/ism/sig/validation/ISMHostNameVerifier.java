package es.evsabex.ism.sig.validation;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;


public class ISMHostNameVerifier  implements HostnameVerifier {

    /**
     * Asked only when the server's certificate does not name the requested
     * host: such a server is refused.
     */
    public boolean verify(String hostname, SSLSession session) {
        return false;
    }
}
