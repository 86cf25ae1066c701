/*
 * Unchecked exception naming the failed index and wrapping the cause.
 */
package net.ixralia.lib.elasticsearch.exception;

public class ElasticIndexException extends RuntimeException {
    public ElasticIndexException(String index, Throwable cause) {
        super("Elasticsearch operation failed on index '" + index + "'", cause);
    }
}
