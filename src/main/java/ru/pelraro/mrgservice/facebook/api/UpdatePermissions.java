/*
 * Reads the me/permissions edge and reduces it to the names of the permissions whose status is
 * 'granted'. Results and errors reach the callback on the request's background thread.
 */
package ru.pelraro.mrgservice.facebook.api;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.facebook.mobile.data.Token;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public class UpdatePermissions extends GraphRequest {

    public interface PermissionsCallback {
        void onSuccess(List<String> permissions);
        void onError(MRGSError error);
    }

    public UpdatePermissions(Token token) {
        super(token, "me/permissions");
    }

    public void execute(final PermissionsCallback callback) {
        execute(new RequestMapCallback() {
            @Override
            public void onSuccess(MRGSMap data) {
                callback.onSuccess(extractPermissionsFromResponse(data));
            }

            @Override
            public void onError(MRGSError error) {
                callback.onError(error);
            }
        }, MRGSRestClient.RequestMethod.GET);
    }

    private List<String> extractPermissionsFromResponse(MRGSMap response) {
        List<String> permissions = new ArrayList<>();
        // A missing 'data' key gives an empty list, never null.
        MRGSList permissionsList = (MRGSList) response.get("data");

        if (permissionsList != null) {
            for (MRGSMap entry : (Iterable<MRGSMap>) (Iterable) permissionsList) {
                String permission = (String) entry.get("permission");
                String status = (String) entry.get("status");

                // Entries with any status other than 'granted', or with no permission name, are
                // skipped. Example:
                // [{permission:'email',status:'granted'},{permission:'user_friends',status:'declined'}]
                // yields [email].
                if (!MRGSStringUtils.isEmpty(status) && status.equals("granted") && !MRGSStringUtils.isEmpty(permission)) {
                    permissions.add(permission);
                }
            }
        }

        // The granted list is logged on every call, including when it is empty.
        MRGSLog.vp("Facebook, permissions granted: " + permissions);

        return permissions;
    }

}
