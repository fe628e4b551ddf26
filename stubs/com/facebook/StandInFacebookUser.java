package com.facebook;

/**
 * Stand-in for the Facebook account that signs in through the Facebook Android SDK: no Facebook
 * service is reached here, so the one user of the stand-in sign-in is described in this one place.
 * LoginManager signs this user in and GraphRequest answers "/me" with these fields.
 */
public final class StandInFacebookUser {

    public static final String ID = "100000000000001";
    public static final String TOKEN = "stand-in-facebook-access-token";
    public static final String EMAIL = "facebook.user@example.com";
    public static final String FIRST_NAME = "Facebook";
    public static final String LAST_NAME = "User";

    private StandInFacebookUser() {
    }
}
