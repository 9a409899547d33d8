package com.callalin.core.android;

/** The platform's servers, each with its base URL in the app's configuration. */
public interface NXPApplicationConfigInterface {

    enum ServerType {
        /** The account (toy) server: sign-in, sign-up and account requests. */
        Toy,
        /** The page server: terms and other web pages. */
        Page
    }

    String getServerURL(ServerType type);
}
