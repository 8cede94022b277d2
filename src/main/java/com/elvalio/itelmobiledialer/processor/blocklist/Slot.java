package com.elvalio.itelmobiledialer.processor.blocklist;

public final class Slot {
    int index = -1;
    String value;
}
