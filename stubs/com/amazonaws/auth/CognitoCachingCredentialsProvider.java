/*
 * Stand-in for the AWS Android SDK's Cognito sign-in (not served by any registry here). It signs
 * in to nothing and keeps nothing, so the plug-in's code can run.
 */
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider {
    public CognitoCachingCredentialsProvider(Context context, String accountId, String identityPoolId,
            String unauthRoleArn, String authRoleArn, Regions region) {
    }
}
