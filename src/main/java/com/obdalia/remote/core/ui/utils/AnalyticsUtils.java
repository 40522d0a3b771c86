/*
 * Holds the fixed strings sent to analytics: screen names, then event categories, each followed by
 * its actions or labels. TcuActivity passes CGU_SCREEN_NAME to sendAnalyticsScreen when it is
 * created. The values are the exact text that is reported, so changing one, even only its case,
 * changes the recorded data.
 */
package com.obdalia.remote.core.ui.utils;

/**
 *
 * Liste des constantes utilisées afin de tracker les informations analytiques.
 *
 */
public class AnalyticsUtils {
    /**
     * Screen names, all upper case with an ACTIVITY suffix.
     */
    public static final String HOME_SCREEN_NAME = "HOME_ACTIVITY";
    public static final String SETTINGS_SCREEN_NAME = "SETTINGS_ACTIVITY";
    public static final String PANEL_PARAMETER_SCREEN_NAME = "PANEL_PARAMETER_ACTIVITY";
    public static final String PANEL_DETAIL_SCREEN_NAME = "PANEL_DETAIL_ACTIVITY";
    public static final String ONBOARDING_SCREEN_NAME = "ONBOARDING_ACTIVITY";
    public static final String CGU_SCREEN_NAME = "CGU_ACTIVITY";
    public static final String DELEGATION_REDEEM_SCREEN_NAME = "DELEGATION_REDEEM_ACTIVITY";

    /**
     * Location category and its actions; the casing differs between categories ("LOCATION" against
     * "Alarm").
     */
    public static final String LOCATION_CATEGORY = "LOCATION";
    public static final String LOCATION_ON_ACTION = "ON";
    public static final String LOCATION_OFF_ACTION = "OFF";

    public static final String ALARM_CATEGORY = "Alarm";
    public static final String ALARM_NOTIFICATION_CATEGORY = "AlarmNotification";
    public static final String ALARM_OFF_ACTION = "Off";
    public static final String ALARM_PARTIAL_ACTION = "Partial";
    public static final String ALARM_ON_ACTION = "On";

    public static final String GEOFENCING_CATEGORY = "GEOFENCING";
    /**
     * These share "ON" and "OFF" with the location actions, so only the category tells such events
     * apart.
     */
    public static final String GEOFENCING_ON_NOTIFICATION_RECEIVED = "ON";
    public static final String GEOFENCING_OFF_NOTIFICATION_RECEIVED = "OFF";
    public static final String GEOFENCING_ERROR_NOTIFICATION_RECEIVED = "ERROR";

    public static final String CGU_CATEGORY = "CGU";
    public static final String CGU_ACCEPT_ACTION = "Accept";

    public static final String DELEGATION_CATEGORY = "Delegation";
    /**
     * Each delegation action has a label with the same text, so an event's action and label read
     * alike.
     */
    public static final String DELEGATION_ACCEPTED_ACTION = "Accepted";
    public static final String DELEGATION_ACCEPTED_LABEL = "Accepted";
    public static final String DELEGATION_REFUSED_ACTION = "Refused";
    public static final String DELEGATION_REFUSED_LABEL = "Refused";
    public static final String DELEGATION_ERROR_ACTION = "Error";
    public static final String DELEGATION_ERROR_LABEL = "Error";
}
