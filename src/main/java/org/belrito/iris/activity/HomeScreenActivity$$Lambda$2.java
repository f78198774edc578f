/*
 * Runnable that holds a HomeScreenActivity, two strings and a List and, when run, forwards them to
 * _lambda$launchChatFragmentByThreadId$5.
 */
package org.belrito.iris.activity;

import java.lang.invoke.LambdaForm$Hidden;
import java.util.List;

final class HomeScreenActivity$$Lambda$2 implements Runnable {
    private final HomeScreenActivity activity;
    private final String firstString;
    private final List list;
    private final String secondString;

    private HomeScreenActivity$$Lambda$2(HomeScreenActivity instance, String str, List list, String str2) {
        this.activity = instance;
        this.firstString = str;
        this.list = list;
        this.secondString = str2;
    }

    private static Runnable get$Lambda(HomeScreenActivity instance, String str, List list, String str2) {
        return new HomeScreenActivity$$Lambda$2(instance, str, list, str2);
    }

    /**
     * Each call builds a new instance; the list reference is stored as given, so changes made to
     * the list before run are seen by the activity.
     */
    public static Runnable lambdaFactory$(HomeScreenActivity instance, String str, List list, String str2) {
        return new HomeScreenActivity$$Lambda$2(instance, str, list, str2);
    }

    @Override
    @LambdaForm$Hidden
    public void run() {
        // Arguments go in constructor order (first string, list, second string), not in the order
        // the fields are declared.
        this.activity._lambda$launchChatFragmentByThreadId$5(this.firstString, this.list, this.secondString);
    }
}
