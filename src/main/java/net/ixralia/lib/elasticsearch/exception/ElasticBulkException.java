/*
 * Server fault wrapping a failed bulk operation's cause under a fixed message.
 */
package net.ixralia.lib.elasticsearch.exception;

import net.ixralia.core.api.fault.ServerFault;

public class ElasticBulkException extends ServerFault {
    public ElasticBulkException(Throwable cause) {
        super("Elasticsearch bulk operation failed", cause);
    }
}
