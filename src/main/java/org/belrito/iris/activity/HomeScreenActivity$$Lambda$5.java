/*
 * Runnable that holds a HomeScreenActivity and one string and, when run, passes that string to
 * _lambda$null$0.
 */
package org.belrito.iris.activity;

import java.lang.invoke.LambdaForm$Hidden;

final class HomeScreenActivity$$Lambda$5 implements Runnable {
    private final HomeScreenActivity activity;
    private final String string;

    private HomeScreenActivity$$Lambda$5(HomeScreenActivity instance, String str) {
        this.activity = instance;
        this.string = str;
    }

    private static Runnable get$Lambda(HomeScreenActivity instance, String str) {
        return new HomeScreenActivity$$Lambda$5(instance, str);
    }

    /**
     * Builds a new instance per call, just like the private get$Lambda, with both fields fixed at
     * creation.
     */
    public static Runnable lambdaFactory$(HomeScreenActivity instance, String str) {
        return new HomeScreenActivity$$Lambda$5(instance, str);
    }

    @Override
    @LambdaForm$Hidden
    public void run() {
        this.activity._lambda$null$0(this.string);
    }
}
