/*
 * Server fault naming the index an operation failed on, built either around a cause or with a
 * message appended after a colon.
 */
package net.ixralia.lib.elasticsearch.exception;

import net.ixralia.core.api.fault.ServerFault;

public class ElasticDocumentException extends ServerFault {

    public ElasticDocumentException(String index, Throwable cause) {
        super("Elasticsearch operation failed on index '" + index + "'", cause);
    }

    public ElasticDocumentException(String index, String message) {
        super("Elasticsearch operation failed on index '" + index + "': " + message);
    }
}
