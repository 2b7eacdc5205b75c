/*
 * Callback that receives either a Token when login succeeds or an MRGSError when it fails.
 */
package ru.pelraro.mrgservice.facebook.mobile.data;

import ru.pelraro.mrgservice.MRGSError;

public interface FacebookLogin {

    void onSuccess(Token token);
    void onError(MRGSError error);

}
