/*
 * Holds the address of one call target in a single public field.
 */
package com.elvalio.itelmobiledialer.databaseentry;

public final class CallTarget
{
	public String address;
}
