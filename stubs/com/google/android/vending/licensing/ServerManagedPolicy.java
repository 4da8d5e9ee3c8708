/*
 * Stand-in for the licensing library's policy that follows the licence server's answers. The
 * stand-in server's answer is always a refusal, so there is nothing for it to keep.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {

	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}
}
