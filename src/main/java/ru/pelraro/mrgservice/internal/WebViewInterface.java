/*
 * Single callback a web view uses to dismiss its host.
 */
package ru.pelraro.mrgservice.internal;

public interface WebViewInterface {
    void dismiss();
}
