/*
 * The Cognito values the Kinesis record stream signs in with.
 */
package com.nordanix.plugins.gluanalytics;

/**
 * Immutable value holder: each field is final and set once by the constructor, which checks
 * nothing, so any of them may be null.
 */
public class AwsProperties {
    public final String accountId;
    public final String identityPoolId;
    public final String unauthenticatedRoleArn;
    public final String authenticatedRoleArn;
    public final String region;

    /**
     * Both role ARNs are Strings next to each other, so swapping the two arguments still compiles;
     * the argument order must match the field order.
     */
    public AwsProperties(final String accountId, final String identityPoolId, final String unauthenticatedRoleArn,
        final String authenticatedRoleArn, final String region) {
        this.accountId = accountId;
        this.identityPoolId = identityPoolId;
        this.unauthenticatedRoleArn = unauthenticatedRoleArn;
        this.authenticatedRoleArn = authenticatedRoleArn;
        this.region = region;
    }
}
