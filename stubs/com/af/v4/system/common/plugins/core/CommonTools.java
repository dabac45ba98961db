// Stand-in for the framework's plugins module (CommonTools): helpers that SQL templates and services call.
package com.af.v4.system.common.plugins.core;

import java.util.StringJoiner;

import org.json.JSONArray;

public class CommonTools {
    /** ["a","b"] -> 'a','b' **/
    public static String union(JSONArray array) {
        StringJoiner result = new StringJoiner(",");
        for (Object item : array) {
            result.add("'" + String.valueOf(item).replace("'", "''") + "'");
        }
        return result.toString();
    }
}
