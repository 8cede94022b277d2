package com.elvalio.itelmobiledialer.ims;

import java.util.ArrayList;

/**
 * What the conversation screen's host takes from other screens: a picked attachment and the
 * contacts selected for the conversation, both handed on to the conversation shown.
 */
public interface MessageCallback {

    /** Hands the attachment at path, picked for request code, to the conversation shown. */
    void forwardToFragment(int code, String path);

    /** Hands the numbers selected on a contact screen to the conversation shown. */
    void setSelectedNumbers(ArrayList<String> numbers);
}
