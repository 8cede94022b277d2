package com.elvalio.itelmobiledialer.pushhelper;

/**
 * Holds no members. The click handler ProtectedAppPrompt$1 keeps a reference to it.
 */
public final class ProtectedAppPrompt {
}
