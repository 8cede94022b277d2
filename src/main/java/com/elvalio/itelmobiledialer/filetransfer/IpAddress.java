/*
 * An immutable holder of one address string, kept exactly as given, with no parsing or checks.
 */
package com.elvalio.itelmobiledialer.filetransfer;

/**
 * The address a queued file is offered to, as the queue entry names it.
 */
public final class IpAddress
{
    public final String address;

    public IpAddress(String address)
    {
        this.address = address;
    }
}
