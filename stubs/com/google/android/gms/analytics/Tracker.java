/*
 * Stand-in for the Google Analytics tracker: the app only obtains one, so it holds nothing.
 */
package com.google.android.gms.analytics;

public class Tracker {
}
