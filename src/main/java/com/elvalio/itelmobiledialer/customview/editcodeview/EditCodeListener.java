/*
 * Callback interface whose single method receives a code String.
 */
package com.elvalio.itelmobiledialer.customview.editcodeview;

public interface EditCodeListener {

    void onCodeChanged(String code);
}
