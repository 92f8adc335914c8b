package com.mineza.policy.usageratelimit.core.configuration;

/**
 * Any value other than NONE requires a reservationAmount greater than 0.
 */
public enum ReservationStrategy {

    /**
     * No reservation: the standard check-and-consume flow is used. Default.
     */
    NONE,

    /**
     * A reservation amount is reserved when the request begins and reconciled with the actual usage at completion.
     */
    FIXED,

    /**
     * Adaptive reservation.
     */
    ADAPTIVE
}
