package ru.pelraro.mrgservice.vk.requests;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.authentication.MRGSAvatarCallback;

/**
 * Downloads a user's photo by its url. The callback runs on a background thread: 57 on a timeout,
 * the HTTP status for a refused download, -1 for no url or an image that can't be decoded.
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
                if (url == null || url.isEmpty()) {
                    callback.onError(new MRGSError(-1, "User has no avatar"));
                    return;
                }
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    MRGSRestClient http = new MRGSRestClient(url);
                    http.setConnectionTimeout(5000);
                    http.setSocketTimeout(5000);
                    http.setOutputStream(out);
                    http.Execute(MRGSRestClient.RequestMethod.GET);
                    if (http.isTimeout()) {
                        callback.onError(new MRGSError(57, "No connection"));
                    } else if (http.getResponseCode() != 200) {
                        callback.onError(new MRGSError(http.getResponseCode(), http.getErrorMessage()));
                    } else {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
                        if (bitmap == null) {
                            callback.onError(new MRGSError(-1, "Can not decode avatar"));
                        } else {
                            callback.onSuccess(bitmap);
                        }
                    }
                } catch (Exception e) {
                    callback.onError(new MRGSError(-1, e.getMessage()));
                }
            }
        });
    }
}
