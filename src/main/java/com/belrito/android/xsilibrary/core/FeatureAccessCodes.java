package com.belrito.android.xsilibrary.core;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's feature access codes ({@code <FeatureAccessCodes><featureAccessCode><codeName>
 * <code>}).
 */
public class FeatureAccessCodes {

    private static final String CALL_PULL = "Call Pull";

    private final List<FeatureAccessCode> codes = new ArrayList<FeatureAccessCode>();

    private FeatureAccessCodes() {
    }

    public static FeatureAccessCodes fromXml(Element root) {
        FeatureAccessCodes data = new FeatureAccessCodes();
        for (Element element : XsiXml.elements(root, "featureAccessCode")) {
            data.codes.add(new FeatureAccessCode(XsiXml.text(element, "codeName"), XsiXml.text(element, "code")));
        }
        return data;
    }

    /**
     * The code that pulls the user's call from another device to this one, or null when the user
     * has none.
     */
    public FeatureAccessCode getCallPullFAC() {
        for (FeatureAccessCode code : codes) {
            if (CALL_PULL.equalsIgnoreCase(code.name)) {
                return code;
            }
        }
        return null;
    }

    public static class FeatureAccessCode {

        private final String name;
        private final String code;

        FeatureAccessCode(String name, String code) {
            this.name = name;
            this.code = code;
        }

        /** The digits to dial, e.g. "*11". */
        public String getCode() {
            return code;
        }
    }
}
