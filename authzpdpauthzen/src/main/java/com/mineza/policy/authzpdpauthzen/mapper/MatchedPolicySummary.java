package com.mineza.policy.authzpdpauthzen.mapper;

/** A policy the PDP matched, as reported in decision bodies and logs. */
public record MatchedPolicySummary(String policyId, String policyName, String effect) {}
