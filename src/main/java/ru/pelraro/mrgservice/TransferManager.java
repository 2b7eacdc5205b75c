/*
 * Queues HTTP requests and sends them from one low-priority worker thread, persisting unsent ones
 * so they survive a restart. Producers add requests to the locked sending buffer. Each pass moves
 * the whole buffer into the running queue and sends its entries in order through the shared
 * RestClient, then reports each result to the delegate. The worker wakes every five seconds or
 * when sendNow signals it. run must be called before onPause, because run initialises the metrics,
 * tracker and lock. While paused, passes only send for a short grace period after the pause.
 */
package ru.pelraro.mrgservice;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import ru.pelraro.mrgservice.internal.api.HttpRequest;
import ru.pelraro.mrgservice.internal.api.HttpResponse;
import ru.pelraro.mrgservice.internal.api.MRGServiceApi;
import ru.pelraro.mrgservice.internal.api.MRGServiceApiImpl;
import ru.pelraro.mrgservice.internal.api.RequestStorage;
import ru.pelraro.mrgservice.internal.api.RestClient;
import ru.pelraro.mrgservice.internal.api.RetryRequestInterceptor;
import ru.pelraro.mrgservice.internal.auth.AuthCenterImpl;
import ru.pelraro.mrgservice.internal.auth.AuthHeaderProvider;
import ru.pelraro.mrgservice.metrics.MetricsCenter;
import ru.pelraro.mrgservice.tracker.Tracker;
import ru.pelraro.mrgservice.utils.TransferUtils;

public final class TransferManager {
    /**
     * Grace period in seconds after onPause during which passes still send requests.
     */
    private static final int BACKGROUND_SENDING_TIME_S = 15;
    private static final int SEND_INTERVAL_S = 5;

    private static final int DEFAULT_CONNECT_TIMEOUT = 30;
    private static final int DEFAULT_READ_TIMEOUT = 30;

    /**
     * Requests waiting for the next pass, guarded by its own monitor; index 0 is sent first.
     */
    private static final List<HttpRequest> _sendingBuffer = new ArrayList<>();
    /**
     * Requests taken by the current pass. Each callback removes its request, and the saver may
     * read the queue from another thread.
     */
    private static final LinkedBlockingQueue<HttpRequest> runningRequests = new LinkedBlockingQueue<>();
    private static final RequestStorage storage = new RequestStorage();

    // Данные о паузе
    private static volatile boolean _isPause;
    private static long _pauseStartTimestamp;

    private static Thread thread;
    private static MRGSTransferManager.MRGSTransferManagerDelegate _delegate;

    private static RestClient client;
    private static MRGServiceApi serviceApi;
    private static MetricsCenter metrics;
    private static Tracker tracker;
    private static ReentrantLock lock;
    private static Condition sendNowCondition;

    /**
     * Builds the client once, with double-checked locking, from the app id, secret and host. The
     * retry interceptor is added before the auth header provider.
     */
    public static RestClient getClient() {
        if (client == null) {

            synchronized (TransferManager.class) {
                if (client == null) {
                    String appId = MRGSApplication.instance().getAppId();
                    String appSecret = MRGSApplication.instance().getAppSecret();
                    MRGSHost mrgsHost = MRGService.getMRGSHost();

                    AuthCenterImpl authCenter = new AuthCenterImpl(appId, appSecret, mrgsHost);

                    client = new RestClient.Builder()
                                            .connectTimeout(DEFAULT_CONNECT_TIMEOUT, TimeUnit.SECONDS)
                                            .readTimeout(DEFAULT_READ_TIMEOUT, TimeUnit.SECONDS)
                                            .addInterceptor(new RetryRequestInterceptor())
                                            .addInterceptor(new AuthHeaderProvider(authCenter))
                                            .build();
                }
            }
        }
        return client;
    }

    /**
     * Each call replaces the API, metrics and tracker references, but it reuses any client that
     * already exists.
     */
    private static void init() {
        String appId = MRGSApplication.instance().getAppId();
        MRGSHost mrgsHost = MRGService.getMRGSHost();
        client = getClient();

        serviceApi = new MRGServiceApiImpl(appId, mrgsHost);
        metrics = MetricsCenter.getInstance();
        tracker = Tracker.getInstance();
    }

    /**
     * The delegate and init are refreshed on every call, but only the first call creates the
     * thread.
     */
    synchronized static void run(MRGSTransferManager.MRGSTransferManagerDelegate delegate) {
        // TODO: давать ошибку, если повторно вызывается run
        _delegate = delegate;
        init();

        if (thread != null)
            return;

        Runnable target = new Runnable() {
            @Override
            public void run() {
                // Stored requests are loaded onto the front of the buffer before the first pass,
                // so they go ahead of requests queued since start.
                openSendingBuffer();

                while (true) {
                    lock.lock();
                    try {
                        metrics.flushIfNeed();
                        tracker.flushIfNeed();
                        tryToSendData();
                        // Releases the lock while waiting, so sendNow can signal. The wait ends
                        // after five seconds or on a signal.
                        sendNowCondition.await(SEND_INTERVAL_S, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // An interrupt forces a pass that ignores the pause window, and then the
                        // loop continues.
                        sendData();
                    } finally {
                        lock.unlock();
                    }
                }
            }
        };

        thread = new Thread(target, "MRGSTransferManagerThreadV2");
        // The lock and condition are created before start, so the worker never sees them as null.
        lock = new ReentrantLock();
        sendNowCondition = lock.newCondition();
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();

        if (MRGService.instance()._isCrashReports) {
            MRGSCrashReports.subscribe(thread);
        }
    }

    private static void tryToSendData() {
        // Sends when not paused, or when the pause began less than 15 time units ago. For example,
        // with a pause at 100 a pass at 110 sends (10 < 15), but a pass at 116 skips.
        if (!_isPause || _isPause && MRGS.timeUnix() - _pauseStartTimestamp < BACKGROUND_SENDING_TIME_S) {
            sendData();
        }
    }

    public static MRGServiceApi serviceApi() {
        return serviceApi;
    }

    /**
     * Appends to the end of the buffer, so the request goes out after the ones already queued. A
     * null request is ignored.
     */
    public static void addRequestToBuffer(final HttpRequest requestObj) {
        if (requestObj == null) {
            return;
        }

        synchronized (_sendingBuffer) {
            _sendingBuffer.add(requestObj);
            MRGSLog.d("addToSendingBufferReadyObject: " + _sendingBuffer.size());
        }
    }

    /**
     * Puts the request at index 0 so the next pass sends it first.
     */
    public static void addRequestFirst(HttpRequest requestObj) {
        if (requestObj == null) {
            return;
        }

        synchronized (_sendingBuffer) {
            _sendingBuffer.add(0, requestObj);
            MRGSLog.d("addToSendingBufferReadyObject: " + _sendingBuffer.size());
        }
    }

    public static void sendNow(final HttpRequest request) {
        synchronized (_sendingBuffer) {
            _sendingBuffer.add(0, request);
            MRGSLog.d("addToSendingBufferReadyObject: " + _sendingBuffer.size());
        }

        // Signals from a background thread, because the worker holds the lock for a whole pass and
        // the caller would otherwise block. If a pass is running, the signal waits for the lock
        // and then wakes the next await at once.
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                // Both are null until run has started the worker.
                if (lock != null && sendNowCondition != null) {
                    lock.lock();
                    sendNowCondition.signal();
                    lock.unlock();
                }
            }
        });
    }


    private static void sendData() {
        MRGSApplication.instance().dateChange();

        final SendCallback sendCallback = new SendCallback() {
            @Override
            public void succeeded(HttpRequest request, String responseContent) {
                // Each callback must remove its request from runningRequests. Otherwise the peek
                // loop below would keep resending the same head.
                runningRequests.remove(request);
                MRGSMap reqMap = TransferUtils.toMRGSMap(request);
                handleLoadData(responseContent, (MRGSMap) reqMap.get("params"));
            }

            @Override
            public void failed(HttpRequest request, int responseCode, Exception ex) {
                MRGSLog.vp("exception = " + ex.getLocalizedMessage());
                runningRequests.remove(request);
                // если запрос помечен persistent (нужно повторить в любом случае):
                // Если пришла одна из этих ошибок, то запрос отправлять не нужно
                // 400 (bad request)
                // 404 (not found)
                if (request.persistent()) {
                    // Persistent requests go back to the end of the buffer for the next pass
                    // unless the code is 400 or 404. A network failure reports -1, so it is
                    // retried.
                    if (responseCode != 400 && responseCode != 404) {
                        synchronized (_sendingBuffer) {
                            _sendingBuffer.add(request);
                        }
                    }
                }

                MRGSMap fullReqMap = TransferUtils.toMRGSMap(request);
                MRGSMap reqMap = (MRGSMap) fullReqMap.get("params");
                _delegate.uploadFailed(fullReqMap, ex.getMessage(), reqMap);
            }
        };
        boolean emptySendingBuffer;
        synchronized (_sendingBuffer) {
            emptySendingBuffer = _sendingBuffer.isEmpty();
        }
        // When the buffer is empty or the device is unreachable, nothing is moved, and the
        // requests stay buffered for a later pass.
        if (!emptySendingBuffer) {
            if (MRGSDevice.instance().getReachability() <= MRGSDevice.NOT_REACHABLE) {
                MRGSLog.function();
                MRGSLog.vp("can`t send, no internet connection");
            } else {
                synchronized (_sendingBuffer) {
                      // The buffer is drained atomically, so requests added after this point wait
                      // for the next pass.
                      runningRequests.addAll(_sendingBuffer);
                      _sendingBuffer.clear();
                }

                HttpRequest requestObject;
                // Sends one request at a time in queue order. Each call ends in a callback that
                // removes the head.
                while ((requestObject = runningRequests.peek()) != null) {
                    requestRestClient(requestObject, sendCallback);
                }
            }
        }

        // While paused, anything not sent is written to storage after every pass, so it survives
        // if the process is killed in the background. A pass that sent requests rewrites it too,
        // so a request saved in the background and delivered later is not loaded by the next start.
        if (_isPause || !emptySendingBuffer) {
            saveSendingBuffer();
        }
    }

    /**
     * Turns any code other than 200, or an IOException, into failed with an MRGSTransferException.
     * The callback decides whether to retry.
     */
    private static void requestRestClient(HttpRequest request, SendCallback sendCallback) {
        HttpResponse response = null;
        int responseCode = -1;

        try {
            response = client.newCall(request).execute();
            responseCode = response.code();
        } catch (IOException e) {
            MRGSTransferManager.MRGSTransferException exception = new MRGSTransferManager.MRGSTransferException("IOException url = " + request.url() + " message = " + e.getMessage());
            sendCallback.failed(request, responseCode, exception);
            return;
        }

        String stringResponse = response.body();
        if (responseCode == 200) {
            sendCallback.succeeded(request, stringResponse);
        } else {
            MRGSLog.vp("request url = " + request.url());
            MRGSLog.vp("responseCode = " + responseCode);
            MRGSLog.vp("response = " + stringResponse);
            MRGSTransferManager.MRGSTransferException exception = new MRGSTransferManager.MRGSTransferException("ResponseCode = " +
                                        responseCode + " url = " + request.url() + " response = " + response.message());
            sendCallback.failed(request, responseCode, exception);
        }
    }

    /**
     * An empty or null body on a 200 is still reported to the delegate as a failure, with no full
     * request map.
     */
    static private void handleLoadData(String data, MRGSMap request) {
        if (data == null || data.length() == 0) {
            _delegate.uploadFailed(null, "Load Data is null", request);
        } else {
            _delegate.uploadFinished(data, request);
        }
    }

    static void openSendingBuffer() {
        synchronized (_sendingBuffer) {
            _sendingBuffer.addAll(0, storage.read());
        }
    }

    /**
     * Skipped until MRGService is initialised. The write runs in the background, so callers are
     * not delayed by file I/O.
     */
    private static void saveSendingBuffer() {
        if (MRGService.isInitialized()) {
            MRGSThreadUtil.invokeInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The snapshot is taken under the buffer monitor, with running requests
                        // first so the stored order matches send order. Write errors are only
                        // logged.
                        synchronized (_sendingBuffer) {
                            int count = _sendingBuffer.size() + runningRequests.size();
                            List<HttpRequest> out = new ArrayList<>(count);
                            out.addAll(runningRequests);
                            out.addAll(_sendingBuffer);
                            storage.write(out);
                        }
                    } catch (Throwable e) {
                        Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
                    }
                }
            });
        }
    }

    static void onResume() {
        _isPause = false;
        _pauseStartTimestamp = 0;
    }

    /**
     * Flushes metrics and tracker and saves the queue right away, because the process may be
     * killed once paused.
     */
    static void  onPause() {
        _isPause = true;
        _pauseStartTimestamp = MRGS.timeUnix();
        metrics.flush();
        tracker.flush();
        saveSendingBuffer();
    }

    /**
     * The worker sends requests synchronously, so both methods run on the worker thread.
     */
    interface SendCallback {
        void succeeded(HttpRequest request, String resposneData);

        void failed(HttpRequest request, int responseCode, Exception ex);
    }
}
