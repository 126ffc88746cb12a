package standins;

import fi.iki.elonen.NanoHTTPD;

/**
 * Stand-in for the device licence provisioning server, which is not here: an HTTP server on
 * loopback that refuses every request (403), so no licence key is ever handed out. Both
 * ProvisioningHttpClient classes are pointed at it with the system property licensing.server
 * (for example -Dlicensing.server=http://127.0.0.1:PORT, PORT from getListeningPort()).
 */
public class LicensingServer extends NanoHTTPD {

    public LicensingServer() {
        super("127.0.0.1", 0);
    }

    @Override
    public Response serve(IHTTPSession session) {
        return newFixedLengthResponse(Response.Status.FORBIDDEN, MIME_PLAINTEXT, "refused");
    }
}
