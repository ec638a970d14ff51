/*
 * Takes the user identifier that later records carry.
 */
package com.nordanix.plugins.gluanalytics;

public interface IUserIdentifierSetter {
    void setUserIdentifier(String userIdentifier);
}
