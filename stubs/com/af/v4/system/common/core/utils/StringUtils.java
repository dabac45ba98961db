// Stand-in for the framework's core module (StringUtils).
package com.af.v4.system.common.core.utils;

public class StringUtils {
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
