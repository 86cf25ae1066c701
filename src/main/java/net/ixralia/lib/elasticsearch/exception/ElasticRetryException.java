/*
 * Unchecked wrapper whose message is the cause's toString, or null.
 */
package net.ixralia.lib.elasticsearch.exception;

public class ElasticRetryException extends RuntimeException {
    public ElasticRetryException(Throwable cause) {
        super(cause);
    }
}
