/*
 * Runs the products request for the billing client on a pool of three threads and reports the
 * outcome on the main thread. products builds a form body of repeated productIds[] entries plus
 * appVersion and posts it to the host's products URL for the app id. It expects JSON in which
 * response.products is an array, and each element becomes a Product. Success is reported with code
 * 0 and "OK". Any failure along the way, whether from HTTP, an empty body, missing keys or JSON
 * parsing, is caught and reported with code 6, the exception message and a null product list.
 */
package ru.pelraro.mrgservice.mygames;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.pelraro.mrgservice.MRGSApplication;
import ru.pelraro.mrgservice.MRGSHost;
import ru.pelraro.mrgservice.internal.api.HttpRequest;
import ru.pelraro.mrgservice.internal.api.HttpResponse;
import ru.pelraro.mrgservice.internal.api.MediaType;
import ru.pelraro.mrgservice.internal.api.RestClient;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

final class BillingApi {

    /**
     * Posting through a main-looper handler means the listener always runs on the UI thread,
     * whichever pool thread made the request.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Executor executor = Executors.newFixedThreadPool(3);

    private final RestClient client;
    private final MRGSHost host;

    BillingApi(RestClient client, MRGSHost host) {
        this.client = client;
        this.host = host;
    }

    void products(final ProductsParams params, final OnProductResponseListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuilder builder = new StringBuilder();
                    // The SKUs are joined with "&" and appended as given. For example, SKUs [a, b]
                    // give "productIds[]=a&productIds[]=b", and then "&appVersion=..." is added.
                    for (String sku : params.getSkus()) {
                        if (builder.length() != 0) {
                            builder.append("&");
                        }
                        builder
                                .append("productIds")
                                .append("[]=")
                                .append(sku)
                        ;
                    }

                    // add the params to the body
                    builder
                            .append("&")
                            .append("appVersion")
                            .append("=")
                            .append(MRGSApplication.instance().getApplicationVersion())
                    ;

                    // make the request
                    HttpRequest request = new HttpRequest.Builder()
                            .url(host.products(params.getAppId()))
                            .post(HttpRequest.Body.create(MediaType.APPLICATION_FORM, builder.toString()))
                            .build();

                    // execute the request and get the result
                    HttpResponse response = client.newCall(request).execute();

                    // check successful request
                    if (!response.isSuccessful()) {
                        // Every failure is thrown as an exception, so the single catch below
                        // reports all of them through one path.
                        int code = response.code();
                        String message = response.message();
                        throw new IllegalArgumentException("Http request failed, code: " + code + " message: " + message);
                    }

                    // check the body
                    String json = response.body();
                    if (MRGSStringUtils.isEmpty(json)) {
                        throw new IllegalArgumentException("Http body is empty");
                    }

                    // parse the response
                    JSONObject result = new JSONObject(json);

                    // check if we have the response object
                    if (!result.has("response")) {
                        // A body that is valid JSON but has no response object fails here, with
                        // the same code 6 as an HTTP failure.
                        throw new IllegalArgumentException("Response is null");
                    }
                    result = result.getJSONObject("response");

                    // check that the response has products
                    if (!result.has("products")) {
                        throw new IllegalArgumentException("Products is null");
                    }
                    // getJSONArray throws a JSONException if products is not an array, and that
                    // also ends in the catch.
                    JSONArray list = result.getJSONArray("products");

                    // convert the response to the list of products
                    final List<Product> products = new ArrayList<Product>(list.length());
                    for (int i=0; i<list.length(); i++) {
                        // Each element is read as a string and given to the Product constructor,
                        // so the list keeps the server's order.
                        products.add(new Product(list.getString(i)));
                    }

                    // notify listener
                    final OperationResult opResult = OperationResult.newBuilder()
                            .setResponseMessage("OK")
                            .setResponseCode(0)
                            .build();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onProductsResponse(opResult, products);
                        }
                    });
                }
                catch (Throwable th) {
                    // notify error

                    String msg = th.getMessage() == null ? "Unknown error" : th.getMessage();
                    // The catch takes every Throwable, including Errors. When the throwable has no
                    // message, for example a bare NullPointerException, "Unknown error" is
                    // reported instead.
                    final OperationResult result = OperationResult.newBuilder()
                            .setResponseMessage(msg)
                            .setResponseCode(6)
                            .build();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onProductsResponse(result, null);
                        }
                    });
                }
            }
        });
    }
}
