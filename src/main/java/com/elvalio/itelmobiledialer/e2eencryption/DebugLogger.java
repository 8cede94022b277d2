/*
 * Prints debug lines to standard output as "tag: message".
 */
package com.elvalio.itelmobiledialer.e2eencryption;

public final class DebugLogger {

	static void log(String tag, String msg)
	{
		System.out.println(tag + ": " + msg);
	}
}
