package com.rensanix.rsmt.agent.transformers.trycatchwrapper;

/**
 * Denotes a violation of a policy
 */
public class PolicyViolationException extends RuntimeException {
    /**
     * RuntimeException is Serializable, and a fixed serialVersionUID keeps the serialized form
     * stable across builds.
     */
    private static final long serialVersionUID = 1L;
}
