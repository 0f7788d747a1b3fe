/*
 * Writes debug log lines under the tag "Hoo" as "Class : tag = value", leaving out each null part;
 * the two-argument form has no value and no " = ".
 */
package com.ellalin.indiasmarttrain.common;

import android.util.Log;

public class Debug {
    public static void HooLog(Class fClass, String strTag, Object val) {
        Log.d("Hoo", (fClass == null ? "" : fClass.getSimpleName() + " : ") +
                (strTag == null ? "" : strTag + " = ") +
                (val == null ? "" : val.toString()));
    }

    public static void HooLog(Class fClass, String strTag) {
        Log.d("Hoo", (fClass == null ? "" : fClass.getSimpleName() + " : ") +
                (strTag == null ? "" : strTag));
    }
}
