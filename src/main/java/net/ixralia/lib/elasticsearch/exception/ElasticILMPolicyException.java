/*
 * Unchecked exception naming the ILM policy whose operation failed, wrapping the cause.
 */
package net.ixralia.lib.elasticsearch.exception;

public class ElasticILMPolicyException extends RuntimeException {
    public ElasticILMPolicyException(String policy, Throwable cause) {
        super("Elasticsearch operation failed on ILM policy '" + policy + "'", cause);
    }
}
