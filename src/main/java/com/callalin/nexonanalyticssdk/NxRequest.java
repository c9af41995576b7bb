/*
 * Describes one HTTP request built through Builder and carries it out when an executor invokes
 * call, returning the status code and at most the first line of the response body. call opens the
 * connection, sets a JSON content type, the method, both timeouts and up to two optional headers,
 * then hands off to requestPost or requestGet. On ProtocolException or IOException it logs and
 * returns null, and the connection is disconnected in every case.
 */
package com.callalin.nexonanalyticssdk;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.concurrent.Callable;

class NxRequest implements Callable<NxResponse> {

    private String method;
    private String postData;
    private URL url;
    private int connectionTimeout;
    private int readTimeout;

    private String apiKey;
    private String apiValue;
    private String extraKey;
    private String extraValue;

    @Override
    public NxResponse call() {
        NxResponse nxResponse = null;
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) this.url.openConnection();
            connection.setRequestProperty("Content-type", "application/json; charset=utf-8");
            connection.setRequestMethod(this.method);
            connection.setReadTimeout(this.readTimeout);
            connection.setConnectTimeout(this.connectionTimeout);

            // The reference comparison matches because method is only ever assigned one of the
            // Type constants.
            if (this.method == Type.POST) {
                connection.setDoOutput(true);
                // A chunk length of 0 tells HttpURLConnection to stream the body with its default
                // chunk size instead of buffering it to compute a length.
                connection.setChunkedStreamingMode(0);
            }

            // apiKey
            if (this.apiKey != null) {
                // Added only when a key was given; its value may be null.
                connection.setRequestProperty(this.apiKey, this.apiValue);
            }

            // extra
            if (this.extraKey != null) {
                connection.setRequestProperty(this.extraKey, this.extraValue);
            }

            connection.connect();

            if (this.method == Type.POST) {
                nxResponse = this.requestPost(connection);
            } else if (this.method == Type.GET) {
                nxResponse = this.requestGet(connection);
            }
        } catch (ProtocolException pe) {
            NxLogcat.e("NxRequest.call(), Protocol error : " + pe.getMessage());
        } catch (IOException e) {
            NxLogcat.e("NxRequest.call(), IOException : " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return nxResponse;
    }

    private NxResponse requestPost(HttpURLConnection connection) throws IOException {
        InputStream inputStream = null;
        BufferedReader bufferedReader = null;
        BufferedWriter bufferedWriter = null;

        String body = null;

        int statusCode;
        try {
            // The body is written before getResponseCode, which completes the request and reads
            // the status line.
            OutputStream outputStream = connection.getOutputStream();
            bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream));
            bufferedWriter.write(this.postData);
            bufferedWriter.flush();

            statusCode = connection.getResponseCode();
            NxLogcat.i("Status code : " + statusCode);

            // On 200 the response body is not read, so a successful POST returns a null body.
            if (statusCode != HttpURLConnection.HTTP_OK) {
                inputStream = connection.getErrorStream();
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                // Only the first line of the error body is kept.
                body = bufferedReader.readLine();
            }
        } finally {
            NxUtils.close(inputStream);
            NxUtils.close(bufferedReader);
            NxUtils.close(bufferedWriter);
        }

        return new NxResponse(statusCode, body);
    }

    private NxResponse requestGet(HttpURLConnection connection) throws IOException {
        InputStream inputStream = null;
        BufferedReader bufferedReader = null;
        String body = null;

        int statusCode = connection.getResponseCode();
        NxLogcat.i("Status code : " + statusCode);

        // Unlike POST, a GET reads the body for both success and error statuses.
        if (statusCode == HttpURLConnection.HTTP_OK) {
            inputStream = connection.getInputStream();

        } else {
            inputStream = connection.getErrorStream();
        }

        try {
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            // Only the first line is kept; an empty body gives null.
            body = bufferedReader.readLine();
        } finally {
            NxUtils.close(inputStream);
            NxUtils.close(bufferedReader);
        }

        return new NxResponse(statusCode, body);
    }

    private NxRequest(Builder builder) {
        this.url = builder.url;
        this.postData = builder.postData;
        this.method = builder.method;
        this.readTimeout = builder.readTimeout;
        this.connectionTimeout = builder.connectionTimeout;

        this.apiKey = builder.apiKey;
        this.apiValue = builder.apiValue;

        this.extraKey = builder.extraKey;
        this.extraValue = builder.extraValue;
    }

    public static class Builder {

        /**
         * Defaults: GET with 30000 ms connect and read timeouts until post or the timeout setters
         * change them.
         */
        private String method = Type.GET;
        private String postData;
        private URL url;
        private int readTimeout = 30000;
        private int connectionTimeout = 30000;

        private String apiKey;
        private String apiValue;
        private String extraKey;
        private String extraValue;

        /**
         * The URL is parsed here, so a malformed string fails when the builder is filled, before
         * build.
         */
        public Builder url(String url) throws MalformedURLException {
            this.url = new URL(url);
            return this;
        }

        public Builder connectionTimeout(int timeout) {
            this.connectionTimeout = timeout;
            return this;
        }

        public Builder readTimeout(int timeout) {
            this.readTimeout = timeout;
            return this;
        }

        /**
         * Supplying data is what switches the request to POST; there is no separate method setter.
         */
        public Builder post(String data) {
            this.postData = data;
            this.method = Type.POST;
            return this;
        }

        public Builder apiKey(String apiKey, String apiValue) {
            this.apiKey = apiKey;
            this.apiValue = apiValue;
            return this;
        }

        public Builder extraHeader(String key, String value) {
            this.extraKey = key;
            this.extraValue = value;
            return this;
        }

        /**
         * build does no checks: a builder without url produces a request without a URL.
         */
        public NxRequest build() {
            return new NxRequest(this);
        }
    }

    public interface Type {
        String POST = "POST";
        String GET = "GET";
    }
}
