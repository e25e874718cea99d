/*
 * Each construction reopens the private myutils preferences and overwrites the static pref and
 * editor, which every caller then shares.
 */
package com.almelix.borderlightwallpaper;

import android.content.Context;
import android.content.SharedPreferences;

public class EB_MyUtils {

    public static SharedPreferences pref;
    public static SharedPreferences.Editor editor;

    public EB_MyUtils(Context context) {
        pref = context.getSharedPreferences("myutils", Context.MODE_PRIVATE);
        editor = pref.edit();
    }
}
