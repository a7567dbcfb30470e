/*
 * Holds, in one instance reached through the static field get, the string constants of the
 * subscriber sign-in service: request paths relative to its base URL, the bearer header name and
 * prefix, the JSON keys of token and entitlement answers, and the page whose load ends the
 * web-view login.
 */
package com.obnomex.epaper;

/**
 * The app's constants: the Erasmo sign-in service's paths and JSON keys (OAuth 2) and the Weekli secret.
 */
public class Consts {
    /**
     * Stays null until create() runs, so reading a constant through it before then throws a
     * NullPointerException.
     */
    public static Consts get;

    public final String ERASMO_LOGIN_PATH = "oauth/token";
    public final String ERASMO_REVOKE_PATH = "oauth/revoke";
    public final String ERASMO_RESET_SESSION_PATH = "oauth/sessions";
    public final String ERASMO_ENTITLEMENTS_PATH = "entitlements";
    public final String ERASMO_AUTH_HEADER = "Authorization";
    public final String ERASMO_AUTH_VALUE = "Bearer ";
    public final String ERASMO_EXPIRE = "expires_in";
    public final String ERASMO_ACCESS_TOKEN = "access_token";
    public final String ERASMO_REFRESH_TOKEN = "refresh_token";
    public final String ERASMO_SCOPE = "scope";
    public final String ERASMO_ENTITLEMENT_VALID = "valid";
    public final String ERASMO_ENTITLEMENT_ID = "id";
    public final String ERASMO_WEB_VIEW_LOGIN_REDIRECT_DOMAIN = "http://app.publisher.example/login";

    public final String WEEKLI_API_SECRET = "dh-weekli";

    static void create() {
        get = new Consts();
    }
}
