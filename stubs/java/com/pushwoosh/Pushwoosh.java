// Stand-in for the push SDK's entry point (push services are not rebuilt here): registering does nothing.
package com.pushwoosh;

public class Pushwoosh {

    private static final Pushwoosh INSTANCE = new Pushwoosh();

    public static Pushwoosh getInstance() {
        return INSTANCE;
    }

    public void registerForPushNotifications() {
    }
}
