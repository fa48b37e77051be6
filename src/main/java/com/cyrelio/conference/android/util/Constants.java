/*
 * Holds the contact group name in a public, non-final static field.
 */
package com.cyrelio.conference.android.util;

public class Constants {
    public static String CONTACT_GROUP = "inc500";
}
