/*
 * Holds one brand's prompt text, button label and settings-screen component.
 */
package com.elvalio.itelmobiledialer.pushhelper;

public final class ProtectedAppInfo {
    public String brand;
    public String message;
    public String label;
    String packageName;
    String activityName;
}
