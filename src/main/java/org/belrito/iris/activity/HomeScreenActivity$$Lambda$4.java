/*
 * Runnable that holds a HomeScreenActivity and an ArrayList and, when run, passes that list to
 * _lambda$null$4.
 */
package org.belrito.iris.activity;

import java.lang.invoke.LambdaForm$Hidden;
import java.util.ArrayList;

final class HomeScreenActivity$$Lambda$4 implements Runnable {
    private final HomeScreenActivity activity;
    private final ArrayList list;

    private HomeScreenActivity$$Lambda$4(HomeScreenActivity instance, ArrayList arrayList) {
        this.activity = instance;
        this.list = arrayList;
    }

    private static Runnable get$Lambda(HomeScreenActivity instance, ArrayList arrayList) {
        return new HomeScreenActivity$$Lambda$4(instance, arrayList);
    }

    /**
     * Each call makes a new instance; the list is stored by reference, so the activity receives
     * its contents as they stand at run time.
     */
    public static Runnable lambdaFactory$(HomeScreenActivity instance, ArrayList arrayList) {
        return new HomeScreenActivity$$Lambda$4(instance, arrayList);
    }

    @Override
    @LambdaForm$Hidden
    public void run() {
        this.activity._lambda$null$4(this.list);
    }
}
