/*
 * Application subclass that adds no lifecycle behaviour, only one mutable static string.
 */
package com.almelix.borderlightwallpaper;

import android.app.Application;

public class EB_Myapp extends Application {

    // The name of the preference file that holds the wallpaper's settings.
    public static String wallpaperName = "wallpaper";
}
