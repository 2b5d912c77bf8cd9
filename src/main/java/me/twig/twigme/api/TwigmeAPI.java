/*
 * fetch strips the workflow markers from the URL and records them in an APILocalHelper, then calls
 * request on a new thread. A good answer is stored in the offline cache; a network failure may
 * instead be answered from that cache. The outcome is posted back as success or failure with a
 * CallResult. request percent-quotes the URL, sends JSON for non-GET calls, and turns any status
 * of 400 and up into HttpStatusException. Other code also uses resolveUrl to turn server-relative
 * paths into full URLs.
 */
package me.twig.twigme.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import me.twig.twigme.R;
import me.twig.twigme.global.TwigMe;
import me.twig.twigme.helpers.APILocalHelper;
import me.twig.twigme.helpers.OfflineDbHelper;
import me.twig.twigme.logger.Log;
import me.twig.twigme.util.Utils;

import org.apache.commons.io.IOUtils;

/**
 * The app's HTTP client: runs requests off the main thread, keeps answers in the offline cache and
 * calls back on the main thread.
 */
public class TwigmeAPI {
    /**
     * Used for both connect and read timeouts; a timeout surfaces as SocketTimeoutException and
     * gets the slow-connection message.
     */
    private static final int TIMEOUT_MS = 15000;
    /**
     * Query parameters that only mark the kind of view; fetch removes them before the request and
     * records them on the helper.
     */
    private static final String MARKER_TASKS_VIEW = "isWorkFlowTasksView=true";
    private static final String MARKER_SUBMISSION_VIEW = "isWorkFlowTasksFormSubmissionFromAppView=true";
    private static final String MARKER_SUBMISSION_WITHOUT_ACTION = "isWorkFlowTasksFormSubmissionWithoutActionFromAppView=true";

    public interface IAPICallback {
        void success(CallResult result);

        void failure(CallResult result);
    }

    /**
     * The answer of one request: the response text, or the failure message, and the request's helper.
     */
    public static class CallResult {
        /**
         * When a failed request is answered from the offline cache, both the response text and the
         * failure message are set.
         */
        private String responseText;
        private String failureMessage;
        private APILocalHelper apiLocalHelper;

        public String getResponseText() {
            return responseText;
        }

        public void setResponseText(String responseText) {
            this.responseText = responseText;
        }

        public String getFailureMessage() {
            return failureMessage;
        }

        public void setFailureMessage(String failureMessage) {
            this.failureMessage = failureMessage;
        }

        public APILocalHelper getApiLocalHelper() {
            return apiLocalHelper;
        }

        public void setApiLocalHelper(APILocalHelper apiLocalHelper) {
            this.apiLocalHelper = apiLocalHelper;
        }
    }

    /**
     * An answer with an HTTP error status; the message is the server's error text.
     */
    public static class HttpStatusException extends IOException {
        public HttpStatusException(String message) {
            super(message);
        }
    }

    public static void fetch(Context context, String url, String method, String jsonData, boolean useLocalProcessedOfflineData, IAPICallback callback) {
        // The short form uses unique id 0 and a fresh helper.
        fetch(context, 0, url, method, jsonData, useLocalProcessedOfflineData, new APILocalHelper(), callback);
    }

    public static void fetch(Context context, long uniqueId, String url, String method, String jsonData, final boolean useLocalProcessedOfflineData, APILocalHelper apiLocalHelper, final IAPICallback callback) {
        final APILocalHelper helper = apiLocalHelper != null ? apiLocalHelper : new APILocalHelper();
        helper.setUniqueId(uniqueId);

        String cleanUrl = url != null ? url : "";
        // Each marker is removed wherever it sits and its flag is set; no marker is a substring of
        // another, so the order of these checks does not change the result.
        if (cleanUrl.contains(MARKER_SUBMISSION_WITHOUT_ACTION)) {
            cleanUrl = cleanUrl.replace(MARKER_SUBMISSION_WITHOUT_ACTION, "");
            helper.setWorkflowTaskSubmissionViewAndShowEditAction(false);
        }
        if (cleanUrl.contains(MARKER_SUBMISSION_VIEW)) {
            cleanUrl = cleanUrl.replace(MARKER_SUBMISSION_VIEW, "");
            helper.setWorkflowTaskSubmissionView(true);
        }
        if (cleanUrl.contains(MARKER_TASKS_VIEW)) {
            cleanUrl = cleanUrl.replace(MARKER_TASKS_VIEW, "");
            helper.setWorkflowTaskView(true);
        }
        // Trailing ? and & left by a removed marker are trimmed only when something was removed:
        // "/api/x?isWorkFlowTasksView=true" becomes "/api/x", while a caller's own trailing ?
        // stays.
        if (!cleanUrl.equals(url)) {
            while (cleanUrl.endsWith("?") || cleanUrl.endsWith("&")) {
                cleanUrl = cleanUrl.substring(0, cleanUrl.length() - 1);
            }
        }
        // The offline cache keeps the marker-free URL as the caller gave it, which is how pages look it up
        final String offlineUrl = cleanUrl;
        final String requestUrl = resolveUrl(cleanUrl);
        final String requestMethod = method != null ? method : "GET";
        final String requestData = jsonData;
        // The worker thread keeps only the application context; with a null context it falls back
        // to TwigMe.getAppContext.
        final Context appContext = context != null ? context.getApplicationContext() : TwigMe.getAppContext();
        Log.e("TwigMe", "API request " + requestMethod + " " + requestUrl + " data=" + requestData);

        new Thread(new Runnable() {
            @Override
            public void run() {
                final CallResult result = new CallResult();
                result.setApiLocalHelper(helper);
                boolean succeeded = false;
                try {
                    result.setResponseText(request(requestUrl, requestMethod, requestData));
                    // Success is set before caching, and storeOfflineEntry catches its own errors,
                    // so a cache failure never turns a good answer into a failure.
                    succeeded = true;
                    storeOfflineEntry(appContext, offlineUrl, requestMethod, requestData, result.getResponseText());
                } catch (HttpStatusException e) {
                    result.setFailureMessage(e.getMessage());
                } catch (IOException e) {
                    Log.e("TwigMe", "API request failed: " + e);
                    // Timeouts and other I/O errors get different messages; without a context, the
                    // exception text is used.
                    int messageId = e instanceof SocketTimeoutException ? R.string.not_connect_to_internet_or_slow : R.string.no_internet_connection_message;
                    result.setFailureMessage(appContext != null ? appContext.getString(messageId) : e.toString());
                    // The cached answer for the same URL, method and body is used unless the
                    // caller asked for locally processed offline data; the failure message stays
                    // set.
                    if (!useLocalProcessedOfflineData) {
                        String offlineText = getOfflineEntry(appContext, offlineUrl, requestMethod, requestData);
                        if (offlineText != null) {
                            result.setResponseText(offlineText);
                            succeeded = true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    result.setFailureMessage(e.toString());
                }

                final boolean success = succeeded;
                // A new Handler on the main looper is made for each call; with a null callback the
                // result is dropped.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback == null) {
                            return;
                        }
                        if (success) {
                            callback.success(result);
                        } else {
                            callback.failure(result);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * A URL starting with "/" taken against the server's base URL; others as they are.
     */
    public static String resolveUrl(String url) {
        // A null url returns null; only a leading slash gets BASE_URL in front.
        if (url != null && url.startsWith("/")) {
            return Constants.BASE_URL + url;
        }
        return url;
    }

    /**
     * The blocking request: the response text, or HttpStatusException for an HTTP error status.
     */
    public static String request(String url, String method, String jsonData) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(quoteIllegalCharacters(url)).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // The method is upper-cased for HttpURLConnection; fetch passes GET when the caller
            // gave null.
            connection.setRequestMethod(method.toUpperCase());
            connection.setRequestProperty("Content-Type", "application/json");
            // A body is written only for non-GET calls with data, and always as UTF-8.
            if (!"GET".equalsIgnoreCase(method) && jsonData != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(jsonData.getBytes("UTF-8"));
                out.close();
            }
            int status = connection.getResponseCode();
            if (status >= 400) {
                // An empty error body gives a message such as "HTTP 404".
                String errorText = readAll(connection.getErrorStream());
                throw new HttpStatusException(errorText.length() > 0 ? errorText : "HTTP " + status);
            }
            return readAll(connection.getInputStream());
        } finally {
            // The connection is dropped in every case, including after an HttpStatusException.
            connection.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        // A missing stream reads as an empty result rather than failing.
        if (in == null) {
            return "";
        }
        try {
            return IOUtils.toString(in, "UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Percent-encodes the characters a URL may not hold as they are (spaces, quotes, braces, non-ASCII).
     */
    private static String quoteIllegalCharacters(String url) throws IOException {
        StringBuilder quoted = new StringBuilder();
        // Works on UTF-8 bytes: printable ASCII outside the listed characters stays as it is,
        // while space, control and non-ASCII bytes become %XX. So "a b" gives "a%20b", and é,
        // bytes C3 A9, gives "%C3%A9". A % is kept as it is, so parts already encoded pass through
        // unchanged.
        for (byte b : url.getBytes("UTF-8")) {
            int c = b & 0xff;
            if (c > 0x20 && c < 0x7f && "\"<>\\^`{|}".indexOf(c) < 0) {
                quoted.append((char) c);
            } else {
                quoted.append(String.format("%%%02X", c));
            }
        }
        return quoted.toString();
    }

    private static void storeOfflineEntry(Context context, String url, String method, String jsonData, String text) {
        OfflineDbHelper offlineDbHelper = new OfflineDbHelper(context);
        try {
            offlineDbHelper.open();
            // The stored body goes through Utils.removeNotRequiredFieldFromPayload first, while
            // the lookup below passes the body as given, with a flag that is true for non-GET
            // calls.
            offlineDbHelper.createEntry(url, method, Utils.removeNotRequiredFieldFromPayload(jsonData), text);
            offlineDbHelper.close();
        } catch (Exception e) {
            // Any error while storing is only logged, so the caller's success stands.
            e.printStackTrace();
        }
    }

    private static String getOfflineEntry(Context context, String url, String method, String jsonData) {
        OfflineDbHelper offlineDbHelper = new OfflineDbHelper(context);
        try {
            offlineDbHelper.open();
            // A thrown error returns null, which fetch treats as no cached answer.
            String text = offlineDbHelper.getOfflineEntry(url, method, jsonData, !"GET".equalsIgnoreCase(method));
            offlineDbHelper.close();
            return text;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
