package com.belrito.android.xsilibrary.core;

import org.w3c.dom.Element;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * The user's call logs ({@code <CallLogs>} or {@code <EnhancedCallLogs>} with
 * {@code <placed>}, {@code <received>} and {@code <missed>} lists of {@code <callLogsEntry>}:
 * {@code <name>}, {@code <phoneNumber>}, {@code <time>} in ISO 8601).
 */
public class CallLogData {

    private static final String[] TIME_FORMATS = {"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX"};

    private final ArrayList<CallLogInfo> callLogs = new ArrayList<CallLogInfo>();

    private CallLogData() {
    }

    public static CallLogData fromXml(Element root) {
        CallLogData data = new CallLogData();
        for (Element list : XsiXml.children(root)) {
            int type;
            if ("placed".equals(list.getLocalName())) {
                type = CallLogInfo.PLACED;
            } else if ("received".equals(list.getLocalName())) {
                type = CallLogInfo.RECEIVED;
            } else if ("missed".equals(list.getLocalName())) {
                type = CallLogInfo.MISSED;
            } else {
                continue;
            }
            for (Element entry : XsiXml.elements(list, "callLogsEntry")) {
                data.callLogs.add(new CallLogInfo(XsiXml.text(entry, "name"), XsiXml.text(entry, "phoneNumber"),
                        parseTime(XsiXml.text(entry, "time")), type));
            }
        }
        Collections.sort(data.callLogs, new Comparator<CallLogInfo>() {
            @Override
            public int compare(CallLogInfo a, CallLogInfo b) {
                return b.getTime().compareTo(a.getTime());
            }
        });
        return data;
    }

    /**
     * Placed, received and missed calls together, newest first.
     */
    public ArrayList<CallLogInfo> getAllCallLogs() {
        return callLogs;
    }

    /** The time of an entry; the epoch when it is missing or unreadable. */
    private static Date parseTime(String text) {
        if (text != null) {
            for (String format : TIME_FORMATS) {
                try {
                    return new SimpleDateFormat(format, Locale.US).parse(text);
                } catch (ParseException e) {
                    // try the next format
                }
            }
        }
        return new Date(0);
    }
}
