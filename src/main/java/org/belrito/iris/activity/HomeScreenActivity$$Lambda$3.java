/*
 * Runnable that holds a HomeScreenActivity, a List and a string and, when run, passes the list and
 * then the string to _lambda$null$3.
 */
package org.belrito.iris.activity;

import java.lang.invoke.LambdaForm$Hidden;
import java.util.List;

final class HomeScreenActivity$$Lambda$3 implements Runnable {
    private final HomeScreenActivity activity;
    private final List list;
    private final String string;

    private HomeScreenActivity$$Lambda$3(HomeScreenActivity instance, List list, String str) {
        this.activity = instance;
        this.list = list;
        this.string = str;
    }

    private static Runnable get$Lambda(HomeScreenActivity instance, List list, String str) {
        return new HomeScreenActivity$$Lambda$3(instance, list, str);
    }

    /**
     * Builds a new instance per call and keeps the list reference as given; get$Lambda does the
     * same but is private.
     */
    public static Runnable lambdaFactory$(HomeScreenActivity instance, List list, String str) {
        return new HomeScreenActivity$$Lambda$3(instance, list, str);
    }

    @Override
    @LambdaForm$Hidden
    public void run() {
        this.activity._lambda$null$3(this.list, this.string);
    }
}
