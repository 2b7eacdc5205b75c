/*
 * Logs each web page console message, with its level, through MRGSLog, then returns the default
 * WebChromeClient result.
 */
package ru.pelraro.mrgservice.mygames;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import ru.pelraro.mrgservice.MRGSLog;

final class BillingWebChromeClient extends WebChromeClient {

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        MRGSLog.d("MyGamesBillingWebChromeClient#onConsoleMessage " +
                String.format("%s - %s", consoleMessage.messageLevel(), consoleMessage.message()));
        return super.onConsoleMessage(consoleMessage);
    }
}
