/*
 * Two-valued enum, STRICT or LENIENT, carrying no labels or behaviour.
 */
package com.mineza.policy.transform.avro.configuration;

public enum UnknownFields {
    STRICT,
    LENIENT
}
