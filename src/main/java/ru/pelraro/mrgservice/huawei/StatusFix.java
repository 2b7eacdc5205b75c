/*
 * Copies a Huawei Status into a Parcelable so its resolution can travel in an Intent extra to
 * another activity and survive saved state. It captures the status code, the message, the Status's
 * private intent field read by reflection, and its PendingIntent resolution.
 * startResolutionForResult later launches whichever of the two is present.
 */
package ru.pelraro.mrgservice.huawei;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.hms.support.api.client.Result;
import com.huawei.hms.support.api.client.Status;

import ru.pelraro.mrgservice.MRGSReflection;

public final class StatusFix extends Result implements Parcelable {

    private int statusCode;
    private String statusMessage;
    private Intent intent;
    private PendingIntent pendingIntent;

    public StatusFix(Status status) {
        statusCode = status.getStatusCode();
        statusMessage = status.getStatusMessage();
        intent = (Intent) MRGSReflection.getField(status, "intent");
        pendingIntent = status.getResolution();
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one method without
     * the other corrupts unparceling.
     */
    protected StatusFix(Parcel in) {
        statusCode = in.readInt();
        statusMessage = in.readString();
        intent = in.readParcelable(Intent.class.getClassLoader());
        pendingIntent = in.readParcelable(PendingIntent.class.getClassLoader());
    }

    public boolean hasResolution() {
        return pendingIntent != null
                || intent != null;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (hasResolution()) {
            // The PendingIntent is preferred when both are set, and the plain intent is the
            // fallback.
            if (pendingIntent != null) {
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, null, 0, 0, 0);
            } else {
                activity.startActivityForResult(intent, requestCode);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(statusCode);
        dest.writeString(statusMessage);
        dest.writeParcelable(intent, flags);
        dest.writeParcelable(pendingIntent, flags);
    }

    /**
     * Required by Parcelable; getParcelable and getParcelableExtra use it to rebuild instances.
     */
    public static final Creator<StatusFix> CREATOR = new Creator<StatusFix>() {
        @Override
        public StatusFix createFromParcel(Parcel in) {
            return new StatusFix(in);
        }

        @Override
        public StatusFix[] newArray(int size) {
            return new StatusFix[size];
        }
    };
}
