/*
 * Runnable that keeps a HomeScreenActivity and two strings and, when run, calls the activity's
 * _lambda$showChatFragment$2 with the strings in the order they were given to the constructor.
 */
package org.belrito.iris.activity;

import java.lang.invoke.LambdaForm$Hidden;

final class HomeScreenActivity$$Lambda$1 implements Runnable {
    private final HomeScreenActivity activity;
    private final String firstString;
    private final String secondString;

    private HomeScreenActivity$$Lambda$1(HomeScreenActivity instance, String str, String str2) {
        this.activity = instance;
        this.firstString = str;
        this.secondString = str2;
    }

    private static Runnable get$Lambda(HomeScreenActivity instance, String str, String str2) {
        return new HomeScreenActivity$$Lambda$1(instance, str, str2);
    }

    /**
     * Each call builds a new instance, as the private get$Lambda does, with the arguments held in
     * final fields.
     */
    public static Runnable lambdaFactory$(HomeScreenActivity instance, String str, String str2) {
        return new HomeScreenActivity$$Lambda$1(instance, str, str2);
    }

    @Override
    @LambdaForm$Hidden
    public void run() {
        this.activity._lambda$showChatFragment$2(this.firstString, this.secondString);
    }
}
