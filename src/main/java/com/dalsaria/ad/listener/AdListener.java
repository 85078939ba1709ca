/*
 * Callbacks an ad screen uses to report opening, closing, errors and button presses.
 */
package com.dalsaria.ad.listener;

public interface AdListener {
    void onAdOpened(boolean shown);

    void onAdCloseed();

    void onAdError(int code, String msg);

    void onAdBackPressed();

    void onAdOkPressed(String clickparams);
}
