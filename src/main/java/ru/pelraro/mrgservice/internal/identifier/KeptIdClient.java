package ru.pelraro.mrgservice.internal.identifier;

import android.content.Context;

/**
 * An id client over a platform library: each read keeps the id for getId.
 */
public abstract class KeptIdClient implements IdClient {
    /**
     * Null until the first getInfo. It is volatile because getInfo and getId may run on different
     * threads.
     */
    private volatile String id;

    /** Reads the id from the platform library. */
    protected abstract Info read(Context context) throws Exception;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean hasId() {
        // INVALID_ID counts as having no id.
        return id != null && !INVALID_ID.equals(id);
    }

    @Override
    public Info getInfo(Context context) throws Exception {
        // If read throws, the id kept from an earlier read stays.
        Info info = read(context);
        id = info.getId();
        return info;
    }

    /** The Info of a vendor id, which has no ad tracking setting. */
    protected static Info vendorInfo(final String vendorId) {
        return new Info() {
            @Override
            public String getId() {
                return vendorId;
            }

            @Override
            public boolean isLimitAdTrackingEnabled() {
                // A vendor id always reports that ad tracking is not limited.
                return false;
            }
        };
    }
}
