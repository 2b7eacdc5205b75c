/*
 * Downloads an image URL on a background thread into memory and decodes it into a Bitmap,
 * reporting no connection, timeouts, HTTP errors, decode failures and exceptions through the
 * avatar callback's error path.
 */
package ru.pelraro.mrgservice.vk.requests;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

import ru.pelraro.mrgservice.MRGSAuthenticationModule;
import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.authentication.MRGSAvatarCallback;

/**
 * Downloads a VK profile photo. The callback runs on a background thread.
 */
public class RqAvatar {

    private final String url;

    public RqAvatar(String url) {
        this.url = url;
    }

    public void execute(final MRGSAvatarCallback callback) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                // Fails fast without a network instead of waiting for the timeouts below.
                if (MRGSDevice.instance().getReachability() <= MRGSDevice.NOT_REACHABLE) {
                    callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NO_CONNECTION, "No connection"));
                    return;
                }
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    MRGSRestClient http = new MRGSRestClient(url);
                    // Five seconds each to connect and to read, so a stalled download ends
                    // quickly.
                    http.setConnectionTimeout(5000);
                    http.setSocketTimeout(5000);
                    // The response body is written into this buffer, which is read after Execute
                    // returns.
                    http.setOutputStream(out);
                    http.Execute(MRGSRestClient.RequestMethod.GET);

                    if (http.isTimeout()) {
                        // A timeout is reported with the same code as having no connection.
                        callback.onError(new MRGSError(MRGSAuthenticationModule.ERROR_NO_CONNECTION, http.getErrorMessage()));
                    } else if (http.getResponseCode() != 200) {
                        // Non-200 status codes become the error code, e.g. 404 gives an MRGSError
                        // with code 404.
                        callback.onError(new MRGSError(http.getResponseCode(), http.getErrorMessage()));
                    } else {
                        byte[] data = out.toByteArray();
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        if (bitmap != null) {
                            callback.onSuccess(bitmap);
                        } else {
                            // decodeByteArray returns null for data that is not an image.
                            callback.onError(new MRGSError(-1, "Can not decode bitmap"));
                        }
                    }
                } catch (Throwable e) {
                    callback.onError(new MRGSError(-1, e.getMessage()));
                }
            }
        });
    }
}
