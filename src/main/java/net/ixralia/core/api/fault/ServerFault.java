package net.ixralia.core.api.fault;

/**
 * Checked base of the faults a server operation reports to its callers.
 */
public class ServerFault extends Exception {

    public ServerFault(String message, Throwable cause) {
        super(message, cause);
    }

    public ServerFault(String message) {
        super(message);
    }
}
