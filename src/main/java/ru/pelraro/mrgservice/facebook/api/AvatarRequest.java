/*
 * Downloads a user's avatar image and decodes it to a Bitmap off the main thread. The constructor
 * fixes the URL through Utility.getAvatarUrl. execute runs executeRequest in the background and
 * turns its pair into one callback call. The callback runs on that background thread, not the UI
 * thread.
 */
package ru.pelraro.mrgservice.facebook.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

import ru.pelraro.mrgservice.MRGSAuthenticationModule;
import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.authentication.MRGSAvatarCallback;
import ru.pelraro.mrgservice.internal.Utility;
import ru.pelraro.mrgservice.utils.MRGSPair;

public class AvatarRequest {

    private final String path;

    public AvatarRequest(String userId, boolean loginRequest) {
        this.path = Utility.getAvatarUrl(userId, loginRequest);
    }

    public AvatarRequest(String userId, int width, int height, boolean loginRequest) {
        this.path = Utility.getAvatarUrl(userId, width, height, loginRequest);
    }

    public String getAvatarUrl() {
        return path;
    }

    public void execute(final MRGSAvatarCallback callback) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                final MRGSPair<Bitmap, MRGSError> pair = executeRequest();

                // An error takes priority over a bitmap, and a pair holding neither is reported as
                // a decode failure.
                if (pair.second != null) {
                    callback.onError(pair.second);
                } else if (pair.first != null) {
                    callback.onSuccess(pair.first);
                } else {
                    callback.onError(new MRGSError(-1, "Can not decode response"));
                }
            }
        });
    }

    private MRGSPair<Bitmap, MRGSError> executeRequest() {
        int reachability = MRGSDevice.instance().getReachability();

        // Connectivity is checked first, so an offline device fails at once with
        // ERROR_NO_CONNECTION instead of waiting out the five-second timeouts.
        if (reachability > MRGSDevice.NOT_REACHABLE) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();

                MRGSRestClient http = createRequest();
                // The body goes into an in-memory byte stream rather than a string, because image
                // data is binary.
                http.setOutputStream(out);
                http.Execute(MRGSRestClient.RequestMethod.GET);

                if (http.getResponseCode() == 200) {
                    byte[] responseData = out.toByteArray();

                    // decodeByteArray returns null for bytes it cannot read as an image, such as
                    // an HTML page, and that becomes a -1 'Can not decode bitmap' error.
                    Bitmap bmp = BitmapFactory.decodeByteArray(responseData, 0, responseData.length);

                    if (bmp != null) {
                        return new MRGSPair<>(bmp, null);
                    } else {
                        return new MRGSPair<>(null, new MRGSError(-1, "Can not decode bitmap"));
                    }
                } else {
                    // Any status other than 200, for example 404, is passed back as the error code
                    // together with the client's error message.
                    return new MRGSPair<>(null, new MRGSError(http.getResponseCode(), http.getErrorMessage()));
                }
            } catch (Throwable e) {
                // Any exception from the network or from decoding becomes a -1 error carrying its
                // message, so the background runnable does not throw.
                return new MRGSPair<>(null, new MRGSError(-1, e.getMessage()));
            }
        } else {
            return new MRGSPair<>(null, new MRGSError(MRGSAuthenticationModule.ERROR_NO_CONNECTION, "No connection"));
        }
    }

    private MRGSRestClient createRequest() {
        MRGSRestClient http = new MRGSRestClient(path);

        http.setConnectionTimeout(5000);
        http.setSocketTimeout(5000);

        return http;
    }

}
