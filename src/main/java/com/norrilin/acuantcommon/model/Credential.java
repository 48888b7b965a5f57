/*
 * Holds the one process-wide login, service endpoints, grants and authorizations, all reached
 * through get(). Every field is plain, unsynchronized and replaceable at any time, so a change
 * made by one caller is seen by all others. The tests fill it on the shared instance before
 * calling init.
 */
package com.norrilin.acuantcommon.model;

import com.norrilin.acuantcommon.initializer.SecureAuthorizations;

/**
 * The process-wide credential that the packages initialize from.
 */
public class Credential {
    /**
     * Created eagerly when the class loads, so get() never returns null and always hands back the
     * same object.
     */
    private static final Credential instance = new Credential();

    private String username;
    private String password;
    private String subscription;
    private Endpoints endpoints;
    private SecureAuthorizations secureAuthorizations;
    /**
     * Starts as a fresh Authorizations, which means DataCapture mode until it is replaced or
     * changed.
     */
    private Authorizations auth = new Authorizations();

    public static Credential get() {
        return instance;
    }

    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }

    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }

    public String getSubscription() { return subscription; }
    public void setSubscription(String subscription) { this.subscription = subscription; }

    public Endpoints getEndpoints() { return endpoints; }
    public void setEndpoints(Endpoints endpoints) { this.endpoints = endpoints; }

    public SecureAuthorizations getSecureAuthorizations() { return secureAuthorizations; }
    public void setSecureAuthorizations(SecureAuthorizations secureAuthorizations) { this.secureAuthorizations = secureAuthorizations; }

    public Authorizations getAuth() { return auth; }
    public void setAuth(Authorizations auth) { this.auth = auth; }
}
