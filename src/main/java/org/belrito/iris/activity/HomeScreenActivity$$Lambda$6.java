/*
 * Runnable that holds a HomeScreenActivity and a ContactInfo and, when run, hands that ContactInfo
 * to _lambda$null$1.
 */
package org.belrito.iris.activity;

import com.belrito.android.xsilibrary.contact.ContactInfo;

import java.lang.invoke.LambdaForm$Hidden;

final class HomeScreenActivity$$Lambda$6 implements Runnable {
    private final HomeScreenActivity activity;
    private final ContactInfo contactInfo;

    private HomeScreenActivity$$Lambda$6(HomeScreenActivity instance, ContactInfo contactInfo) {
        this.activity = instance;
        this.contactInfo = contactInfo;
    }

    private static Runnable get$Lambda(HomeScreenActivity instance, ContactInfo contactInfo) {
        return new HomeScreenActivity$$Lambda$6(instance, contactInfo);
    }

    /**
     * Makes a new instance per call; the ContactInfo is kept by reference, so changes made to it
     * before run are visible to the activity.
     */
    public static Runnable lambdaFactory$(HomeScreenActivity instance, ContactInfo contactInfo) {
        return new HomeScreenActivity$$Lambda$6(instance, contactInfo);
    }

    @Override
    @LambdaForm$Hidden
    public void run() {
        this.activity._lambda$null$1(this.contactInfo);
    }
}
