package ru.pelraro.mrgservice;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * The game's current user. Billing, metrics and the tracker send this id with their data.
 */
public final class MRGSUsers {

    private static final MRGSUsers INSTANCE = new MRGSUsers();

    private volatile String currentUserId;

    private MRGSUsers() {
    }

    public static MRGSUsers instance() {
        return INSTANCE;
    }

    /**
     * The game calls this when its user signs in or changes; null clears it.
     */
    public void setCurrentUserId(String userId) {
        currentUserId = userId;
    }

    public String getCurrentUserId() {
        return currentUserId;
    }

    /**
     * Empty when no user id, or an empty one, is set.
     */
    public Optional<String> getCurrentUserIdOptional() {
        // Read the volatile field once, so the empty check and the returned value see the same id
        // even if another thread sets it in between.
        String userId = currentUserId;
        return MRGSStringUtils.isEmpty(userId) ? Optional.<String>empty() : Optional.of(userId);
    }
}
