/*
 * Client-side JAX-WS Service that resolves the WSDL location once, when the class loads, and hands
 * out proxies implementing MFT for the MFTSOAP port. Callers either use the no-argument
 * constructor with that static location or supply their own WSDL URL and service name.
 */
package com.weldero.mft.mftws;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "MFT",
        wsdlLocation = "WEB-INF/wsdl/mft.wsdl",
        targetNamespace = "http://mft.weldero.com/MFTWS/")
public class MFT_Service extends Service {

    /**
     * Shared by every no-argument construction. It is null when building the URL failed, and that
     * null is then passed to the Service constructor.
     */
    private final static URL MFT_WSDL_LOCATION;

    private final static Logger logger = Logger.getLogger(MFT_Service.class.getName());

    static {
        URL url = null;
        try {
            URL baseUrl;
            // Resolves against this class's package directory, so the WSDL is looked up under
            // com/weldero/mft/mftws/WEB-INF/wsdl/ on the classpath. If getResource returns null,
            // the URL constructor throws and url stays null.
            baseUrl = MFT_Service.class.getResource(".");
            url = new URL(baseUrl, "WEB-INF/wsdl/mft.wsdl");
        } catch (MalformedURLException e) {
            logger.warning("Failed to create URL for the wsdl Location: 'WEB-INF/wsdl.mft.wsdl', retrying as a local file");
            logger.warning(e.getMessage());
        }
        MFT_WSDL_LOCATION = url;
    }

    /**
     * Lets callers point at another WSDL and service name, bypassing the static location.
     */
    public MFT_Service(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public MFT_Service() {
        super(MFT_WSDL_LOCATION, new QName("http://mft.weldero.com/MFTWS/", "MFT"));
    }


    @WebEndpoint(name = "MFTSOAP")
    public MFT getMFTSOAP() {
        // MFTSOAP must name a port in the loaded WSDL. The returned proxy implements MFT and sends
        // each call as a SOAP message.
        return super.getPort(new QName("http://mft.weldero.com/MFTWS/", "MFTSOAP"), MFT.class);
    }


    @WebEndpoint(name = "MFTSOAP")
    public MFT getMFTSOAP(WebServiceFeature... features) {
        // Same port, with features such as MTOMFeature applied to the proxy.
        return super.getPort(new QName("http://mft.weldero.com/MFTWS/", "MFTSOAP"), MFT.class, features);
    }

}
