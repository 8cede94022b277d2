/*
 * One method: the caller only asks, and the implementer decides what reloading means.
 */
package com.elvalio.itelmobiledialer.ims;

/**
 * A list adapter that reloads what it shows when asked, e.g. after the selection it marks was
 * cleared.
 */
public interface Refreshable {

    void refresh();
}
