/*
 * Holds the ad app id and placement id as shared string constants.
 */
package com.Utils;

public class AppConstants {

    public static final String IO_ADD_APPID = "YOUR_APP_ID";
    public static final String IO_ADD_PLACEMENT_ID = "YOUR_PLACEMENT_ID";
}
