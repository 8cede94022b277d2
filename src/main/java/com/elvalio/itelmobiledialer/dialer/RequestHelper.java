/*
 * Request pairs a URL with a RateCallback. RequestTask reads the whole reply body as UTF-8 in
 * doInBackground. onPostExecute then calls onSuccess with the body, or onFailure with the error
 * text, depending on whether the result is null. The request and error fields carry state from the
 * background step to the main-thread step.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.os.AsyncTask;

import com.elvalio.itelmobiledialer.rates.RateCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET requests to the operator's web API. A RequestTask fetches a Request's URL off the
 * main thread and hands the reply body to the request's callback on the main thread; a failed
 * connection or an error status (4xx, 5xx) goes to onFailure instead.
 */
public final class RequestHelper {

    /**
     * A URL to fetch and the callback that gets its reply.
     */
    public static final class Request {
        final String url;
        final RateCallback callback;

        public Request(String url, RateCallback callback) {
            this.url = url;
            this.callback = callback;
        }
    }

    /**
     * Runs one Request; execute() is called on the main thread, as for any AsyncTask.
     */
    public static final class RequestTask extends AsyncTask<Request, Void, String> {

        private Request request;
        private String error;

        @Override
        protected String doInBackground(Request... requests) {
            // Only the first Request is used and any others are ignored; it is kept in a field so
            // onPostExecute can reach its callback.
            request = requests[0];
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(request.url).openConnection();
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int read;
                // Copies the body in 1 KB chunks until read returns -1 at the end of the stream.
                while ((read = in.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                }
                in.close();
                // An empty body gives "", not null, so it still goes to onSuccess.
                return body.toString("UTF-8");
            } catch (IOException e) {
                // The text is the exception's class name and message; it is set only on this path.
                error = e.toString();
                return null;
            } finally {
                if (connection != null) {
                    // Runs on success and failure alike.
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Only the IOException path returns null, so null always means failure.
            if (result == null) {
                request.callback.onFailure(error);
            } else {
                request.callback.onSuccess(result);
            }
        }
    }
}
