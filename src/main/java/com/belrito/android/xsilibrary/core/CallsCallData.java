/*
 * Collects the callId of each call element under the root, in element order.
 */
package com.belrito.android.xsilibrary.core;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * The ids of the user's active calls ({@code <Calls><call><callId>}).
 */
public class CallsCallData {

    private final List<String> callIds = new ArrayList<String>();

    private CallsCallData() {
    }

    public static CallsCallData fromXml(Element root) {
        CallsCallData data = new CallsCallData();
        for (Element call : XsiXml.elements(root, "call")) {
            String id = XsiXml.text(call, "callId");
            // Calls whose id lookup gives null are skipped, so the list holds no nulls and can be
            // shorter than the number of call elements.
            if (id != null) {
                data.callIds.add(id);
            }
        }
        return data;
    }

    public List<String> getCallIdList() {
        return callIds;
    }
}
