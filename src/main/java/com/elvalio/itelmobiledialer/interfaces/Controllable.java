/*
 * One method carries all four requests in both directions. A fragment acts on DELETE_CONTENT and
 * CANCEL_SELECTION, and an activity acts on the CHANGE_GUI values.
 */
package com.elvalio.itelmobiledialer.interfaces;

/**
 * A screen part that takes requests from its host or its child: a fragment is told to delete or
 * drop its selection, and an activity is told to change its own views.
 */
public interface Controllable {

    /**
     * What is asked of the receiver.
     */
    enum ControlRequestType {
        /** Delete the selected items. */
        DELETE_CONTENT,
        /** Leave selection mode without changing anything. */
        CANCEL_SELECTION,
        /** Selection has ended: show the normal (balance) view again. */
        CHANGE_GUI_TO_BALANCE_VIEW_MODE,
        /** Hide the key pad. */
        CHANGE_GUI_TO_HIDE_KEY_PAD
    }

    /**
     * Nothing is returned, so the sender does not learn whether the request was acted on.
     */
    void onControlRequest(ControlRequestType requestType);
}
