/*
 * Keeps the latest remote project config and notifies the registered listeners each time a new one
 * is parsed. updateConfig only starts a request through the service API. A reply handled by
 * uploadFinished is parsed into an MRGSConfig, then stored by setConfig, which notifies the
 * listeners. Every failure path only logs, so the config stored before stays in place.
 */
package ru.pelraro.mrgservice.config;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSTransferManager;
import ru.pelraro.mrgservice.TransferManager;

public final class RemoteConfigImpl extends MRGSRemoteConfig implements MRGSTransferManager.MRGSTransferManagerDelegate {

    /**
     * Stays null until the first successful parse; hasConfig tests exactly this.
     */
    private MRGSConfig config = null;
    private final List<OnUpdateConfigListener> listeners = new ArrayList<OnUpdateConfigListener>();

    RemoteConfigImpl() {}

    @Override
    public boolean hasConfig() {
        return config != null;
    }

    @Override
    public MRGSConfig getConfig() {
        return config;
    }

    @Override
    public void addOnUpdateConfigListener(OnUpdateConfigListener listener) {
        // Null listeners are ignored; adding the same listener twice keeps both entries, so it is
        // notified twice.
        if (listener != null) {
            this.listeners.add(listener);
        }
    }

    @Override
    public boolean removeOnUpdateConfigListener(OnUpdateConfigListener listener) {
        return this.listeners.remove(listener);
    }

    @Override
    public void updateConfig() {
        TransferManager.serviceApi().config();
    }

    private void setConfig(MRGSConfig config) {
        this.config = config;
        notifyUpdate();
    }

    private void notifyUpdate() {
        if (this.config != null) {
            // Loops over a copy so a listener can add or remove listeners inside its callback
            // without a ConcurrentModificationException.
            for (OnUpdateConfigListener listener : new ArrayList<OnUpdateConfigListener>(listeners)) {
                listener.onConfigUpdated(config);
            }
        }
    }

    @Override
    public void uploadFinished(String data, MRGSMap params) {
        MRGSMap map = MRGSJson.mapWithString(data);
        // A reply that cannot be parsed, or has no action key, is dropped without being logged as
        // a failure.
        if (map == null || map.valueForKey("action") == null) {
            return;
        }

        if (!map.containsKey("response")) {
            uploadFailed(null, "response is null", params);
            return;
        }
        // The response value must be a map for this cast to work.
        MRGSMap response = (MRGSMap) map.get("response");
        // A response that is present but null or empty counts as a failure, just like a missing
        // one.
        if (response != null && !response.isEmpty()) {
            try {
                JSONObject jsonConfig = new JSONObject(response.asJsonString());
                MRGSConfig config = MRGSConfig.from(jsonConfig);
                setConfig(config);
                MRGSLog.vp(TAG + " update config, successful: " + config.getOriginalJson());
            } catch (JSONException e) {
                // setConfig is skipped here, so listeners are not notified and the earlier config
                // is kept.
                uploadFailed(null, e.getMessage(), params);
            }
        } else {
            uploadFailed(null, "response is null", params);
        }
    }

    @Override
    public void uploadFailed(MRGSMap data, String error, MRGSMap params) {
        MRGSLog.vp(TAG + " update config, failed: " + error);
    }

}
