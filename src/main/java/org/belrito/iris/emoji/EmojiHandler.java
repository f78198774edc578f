/*
 * Turns text emoticons such as ":-)" into single emoji characters, using one regex and a lookup
 * map held in static fields. init must run before convert, because convert uses pattern and
 * replaceList, which stay null until then; calling init again rebuilds both.
 */
package org.belrito.iris.emoji;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmojiHandler {
    private static HashMap<String, String> replaceList;
    private static Pattern pattern;

    public static void init() {
        // Longer forms come before their prefixes, so ":-))" at one position matches as a whole
        // instead of ":-)" followed by a stray ")". Each alternative needs a matching key in
        // replaceList, or get returns null for it.
        String pt = "(:-D|:,-\\(|:-\\)\\)|:-\\(|:-O|:-\\)|;-\\)|:-P|:D|:,\\(|:\\)\\)|:\\(|:O|:\\)|;\\)|:P)";

        replaceList = new HashMap<>();
        replaceList.put(":-D", new String(Character.toChars(0x1F604)));
        replaceList.put(":,-(", new String(Character.toChars(0x1F622)));
        replaceList.put(":-))", new String(Character.toChars(0x1F602)));
        replaceList.put(":-(", new String(Character.toChars(0x1F61E)));
        replaceList.put(":-O", new String(Character.toChars(0x1F62E)));
        replaceList.put(":-)", new String(Character.toChars(0x1F600)));
        replaceList.put(";-)", new String(Character.toChars(0x1F609)));
        replaceList.put(":-P", new String(Character.toChars(0x1F61B)));
        replaceList.put(":D", new String(Character.toChars(0x1F604)));
        replaceList.put(":,(", new String(Character.toChars(0x1F622)));
        replaceList.put(":))", new String(Character.toChars(0x1F602)));
        replaceList.put(":(", new String(Character.toChars(0x1F61E)));
        replaceList.put(":O", new String(Character.toChars(0x1F62E)));
        replaceList.put(":)", new String(Character.toChars(0x1F600)));
        replaceList.put(";)", new String(Character.toChars(0x1F609)));
        replaceList.put(":P", new String(Character.toChars(0x1F61B)));

        pattern = Pattern.compile(pt);
    }

    public static String convert(String str) {

        // Null or empty input is returned unchanged.
        if (!TextUtils.isEmpty(str)) {
            Matcher ma = pattern.matcher(str);

            StringBuffer buf = new StringBuffer();
            int cnt = 0;
            while (ma.find()) {
                cnt++;
                ma.appendReplacement(buf, replaceList.get(ma.group(0)));
            }

            // With no matches, the original string is returned as is; otherwise the text after the
            // last match is appended. For "hi :)" the result is "hi " followed by one emoji.
            if (cnt > 0) {
                ma.appendTail(buf);
                str = buf.toString();
            }
        }

        return str;
    }
}
