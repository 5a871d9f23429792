package unnamed;

import java.util.logging.Logger;

/**
 * Link to the WiFi node: its TCP data stream, beside which BcgDevice uses the
 * node's HTTP API.
 */
public final class HttpTransport extends TcpTransport {

    /**
     * @param logger logger for the connection events
     */
    public HttpTransport(Logger logger) {
        super(false);
        this.logger = logger;
    }
}
