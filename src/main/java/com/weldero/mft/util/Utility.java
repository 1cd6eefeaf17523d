/*
 * Treats a null string and a zero-length string alike as empty.
 */
package com.weldero.mft.util;

public class Utility {

    public static boolean StringIsNullOrEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
