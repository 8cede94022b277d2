/*
 * Runnable that asks the service's SIP provider to send a notification with the stored number,
 * name and type. If the provider is null when it runs, it does nothing.
 */
package com.elvalio.itelmobiledialer.service;

final class SipNotificationTask implements Runnable {

    final String number;
    final String name;
    final int type;
    final DialerService service;

    SipNotificationTask(final DialerService service, final String number, final String name,
            final int type) {
        super();
        this.service = service;
        this.number = number;
        this.name = name;
        this.type = type;
    }

    @Override
    public final void run() {
        if (service.sipProvider != null) {
            service.sipProvider.sendNotification(number, name, type);
        }
    }
}
