/*
 * Read-only holder of the server's feature switches. Each FeatureValue pairs a feature name with
 * its enabled flag, and nothing but deserialization fills the fields, since none has a setter.
 */
package com.belrito.android.umslibrary.model;

import java.util.ArrayList;

/**
 * Features the UMS server reports with its version: {"system":[{"feature":"presence aggregation","enabled":true}]}.
 */
public class FeatureBean {

    /**
     * Stays null when the answer has no system array, because the field has no initializer.
     */
    private ArrayList<FeatureValue> system;

    public ArrayList<FeatureValue> getSystem() {
        return system;
    }

    public static class FeatureValue {

        private String feature;
        private boolean enabled;

        public String getFeature() {
            return feature;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }
}
