/*
 * Keeps one shared record of setup flags and reported problems, guarded by the instance's own
 * lock. Each flag method passes a fixed name to the synchronized flag helper. addProblems logs the
 * text at error level and also stores it as "tag: problem". The getters hand out copies so callers
 * can read them without holding the lock.
 */
package ru.pelraro.mrgservice;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Records what the modules set up and the problems they report, so a game can check its integration.
 */
public final class MRGSIntegrationCheck {
    private static final MRGSIntegrationCheck INSTANCE = new MRGSIntegrationCheck();

    /**
     * A LinkedHashSet, so calling the same flag method again leaves one entry, kept in order of
     * first call.
     */
    private final Set<String> flags = new LinkedHashSet<>();
    /**
     * Problems are never deduplicated or removed, so each call adds one line.
     */
    private final List<String> problems = new ArrayList<>();

    private MRGSIntegrationCheck() {
    }

    public static MRGSIntegrationCheck getInstance() {
        return INSTANCE;
    }

    public synchronized void addProblems(String tag, String problem) {
        MRGSLog.error(tag + ": " + problem);
        problems.add(tag + ": " + problem);
    }

    public synchronized List<String> getProblems() {
        // The copy is taken under the lock, so later additions don't show in it and changes to it
        // don't reach this record.
        return new ArrayList<>(problems);
    }

    public synchronized Set<String> getFlags() {
        return new LinkedHashSet<>(flags);
    }

    private synchronized void flag(String name) {
        flags.add(name);
    }

    public void authEnabled() {
        flag("authEnabled");
    }

    public void authFacebookInitialized() {
        flag("authFacebookInitialized");
    }

    public void authGoogleGamesInitialized() {
        flag("authGoogleGamesInitialized");
    }

    public void authAmazonInitialized() {
        flag("authAmazonInitialized");
    }

    public void authVKInitialized() {
        flag("authVKInitialized");
    }

    public void authMyGamesInitialized() {
        flag("authMyGamesInitialized");
    }

    /**
     * Each distinct id adds its own entry: ids "a" then "b" give "authMyGamesClientId=a" and
     * "authMyGamesClientId=b".
     */
    public void authMyGamesClientId(String clientId) {
        flag("authMyGamesClientId=" + clientId);
    }

    public void bankEnabled() {
        flag("bankEnabled");
    }

    public void loadBankProductsCalled() {
        flag("loadBankProductsCalled");
    }

    public void bankBuyProductCalled() {
        flag("bankBuyProductCalled");
    }

    public void bankRestoreProductsCalled() {
        flag("bankRestoreProductsCalled");
    }
}
