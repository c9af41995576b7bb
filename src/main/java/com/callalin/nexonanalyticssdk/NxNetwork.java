/*
 * Enum singleton that runs HTTP calls through NxRequest on a single-thread executor and blocks the
 * caller until each finishes. getInfo sends a GET with an optional API-key header and extra header
 * and returns the body only on status 200, otherwise null; postNxLog sends a POST and returns true
 * only on 200. Failures are logged, never thrown. initialize must run before either call, since it
 * creates the executor; with one thread, requests from different callers run one after another.
 */
package com.callalin.nexonanalyticssdk;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

enum NxNetwork {
    INSTANCE;

    public static final int TIME_OUT = 30000; // 30 seconds

    private ExecutorService executorService;

    public static NxNetwork getInstance() {
        return INSTANCE;
    }

    public void initialize() {
        // Each call creates a new single-thread pool and replaces the reference to the previous
        // one.
        this.executorService = Executors.newFixedThreadPool(1);
    }

    public String getInfo(String urlPath, String apiKey, String apiValue) {
        return this.getInfo(urlPath, apiKey, apiValue, null, null);
    }

    public String getInfo(String urlPath, String apiKey, String apiValue, String extraKey, String extraValue) {
        String info = null;

        try {
            NxRequest nxRequest = new NxRequest.Builder()
                    .connectionTimeout(TIME_OUT)
                    .readTimeout(TIME_OUT)
                    .url(urlPath)
                    .apiKey(apiKey, apiValue)
                    .extraHeader(extraKey, extraValue)
                    .build();

            Future<NxResponse> response = this.executorService.submit(nxRequest);
            // Blocks until the request completes; NxRequest.call returns null after an I/O error,
            // and getStatusCode on it then throws, which the catch below turns into a null result.
            NxResponse nxResponse = response.get();
            int responseCode = nxResponse.getStatusCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                info = nxResponse.getBody();

                NxLogcat.d("Info data received Successfully! >> " + info);
            } else {
                String error = nxResponse.getBody();

                NxLogcat.e("Failed to receive Info, StatusCode : " + responseCode + ", Error : " + error);
            }
        } catch (Exception e) {
            NxLogcat.e("Failure! " + e.getMessage() + ", timeOut : " + TIME_OUT);
        }

        return info;
    }

    public boolean postNxLog(String data, String domain) {
        boolean result = false;
        NxRequest nxRequest = null;
        try {
            try {
                // No read timeout is set here, so the builder's 30000 ms default applies.
                nxRequest = new NxRequest.Builder().url(domain)
                        .connectionTimeout(TIME_OUT)
                        .post(data)
                        .build();
            } catch (MalformedURLException e) {
                NxLogcat.e("NxNetwork.postNxLog(), MalformedURL Exception : " + e.getMessage());
            }

            // If the URL was malformed, nxRequest is still null and submit throws
            // NullPointerException, caught below, so the method returns false.
            Future<NxResponse> response = executorService.submit(nxRequest);
            NxResponse nxResponse = response.get();
            int responseCode = nxResponse.getStatusCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                NxLogcat.d("NxLog was sent Successfully!");
                result = true;
            } else {
                String error = nxResponse.getBody();
                NxLogcat.d("Failed to send NxLogCreator, StatusCode : " + responseCode + "Error : " + error);
            }
        } catch (NullPointerException exp) {
            NxLogcat.e("NxNetwork.postNxLog(), NullPointException : " + exp.getMessage());
        } catch (Exception e) {
            NxLogcat.e("NxNetwork.postNxLog(), Exception : " + e.getMessage());
        }

        return result;
    }
}
