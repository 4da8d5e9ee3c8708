/*
 * Stand-in for the licensing library's obfuscator of the policy's stored answers. The stand-in
 * policy stores nothing, so it has nothing to hide.
 */
package com.google.android.vending.licensing;

public class AESObfuscator {

	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
