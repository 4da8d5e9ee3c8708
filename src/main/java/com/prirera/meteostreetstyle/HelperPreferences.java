/*
 * Has no members, so it holds no state and offers no behaviour.
 */
package com.prirera.meteostreetstyle;

public class HelperPreferences {
}
