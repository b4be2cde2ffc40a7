/*
 * Null-safe emptiness checks for lists and object arrays, where a null reference counts as empty,
 * just like one with no elements.
 */
package com.xiaomi.garratia.utils;

import java.util.ArrayList;

public class ArrayUtils {

    public static boolean checkArrayEmpty(ArrayList<?> list) {
        // The null test runs first so that isEmpty is never called on a null list.
        if(list == null || list.isEmpty())
            return true;
        else
            return false;
    }
    
    public static boolean checkArrayEmpty(Object[] strArray) {
        if(strArray == null || strArray.length == 0)
            return true;
        else
            return false;
    }
}
