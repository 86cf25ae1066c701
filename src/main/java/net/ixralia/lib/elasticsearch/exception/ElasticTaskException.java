/*
 * Checked exception holding either a cause under a fixed bulk-failure message or a custom message.
 */
package net.ixralia.lib.elasticsearch.exception;

public class ElasticTaskException extends Exception {
    public ElasticTaskException(Throwable cause) {
        super("Elasticsearch bulk operation failed", cause);
    }

    public ElasticTaskException(String message) {
        super(message);
    }
}
