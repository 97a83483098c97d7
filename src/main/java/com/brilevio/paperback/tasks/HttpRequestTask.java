/*
 * Sends one form-encoded HTTP request to the sync server and gives the parsed JSON object reply to
 * a callback. HttpRequest builds the full URL from a configurable base pattern and the path. It
 * puts the encoded parameters in the query string for GET and in the body for any other method.
 * doInBackground sends the request and stores the parsed reply on the same object, and
 * onPostExecute passes that reply, or null after any failure, to the callback on the UI thread.
 */
package com.brilevio.paperback.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.brilevio.paperback.Paperback;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HttpRequestTask extends AsyncTask<HttpRequestTask.HttpRequest, Void, HttpRequestTask.HttpRequest> {

    public interface JsonResponseCallback {
        public void onResponse(JSONObject result);
    }

    public static class HttpRequest {
        private String url;
        private String body = null;
        private String method;
        private JsonResponseCallback callback;
        private JSONObject result = null;

        public HttpRequest(String method, String path, HashMap<String, String> params, JsonResponseCallback callback) {
            this.method = method;
            this.callback = callback;
            // The setting is a format pattern whose %s is replaced by the path.
            this.url = String.format(Paperback.getInstance().getSharedPreferences("settings", Context.MODE_PRIVATE)
                    .getString("SYNC_SERVER_URL", "https://notes-api.example/%s"), path);

            if (params != null) {
                String paramString = "";
                try {
                    for (String key : params.keySet()) {
                        // Pairs are joined as key=value& in HashMap iteration order, which is
                        // unspecified; {q: "a b"} becomes "q=a+b&" before the last & is trimmed.
                        paramString += key + "=" + URLEncoder.encode(params.get(key), "UTF-8") + "&";
                    }
                    // An empty map leaves an empty string, so there is nothing to trim.
                    if (!paramString.isEmpty()) {
                        paramString = paramString.substring(0, paramString.length() - 1);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // A GET with an empty map still gets a bare "?" appended.
                if (method.equals("GET")) {
                    url += "?" + paramString;
                } else {
                    this.body = paramString;
                }
            }
        }
    }

    @Override
    protected HttpRequest doInBackground(HttpRequest... items) {
        HttpRequest req = items[0];

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) (new URL(req.url)).openConnection();
            conn.setRequestMethod(req.method);
            // The five-second limit covers only connecting; no read timeout is set.
            conn.setConnectTimeout(5000);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            // body stays null for GET and when params is null, so no output stream is opened and
            // no body is sent.
            if (req.body != null) {
                conn.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.writeBytes(req.body);
                wr.flush();
                wr.close();
            }

            // HttpURLConnection throws IOException here for error status codes, so such replies
            // end as a null result.
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line = null;
            StringBuilder builder = new StringBuilder();
            // readLine drops line breaks, which JSON does not need between tokens.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            reader.close();

            // An empty reply leaves result null.
            if (!builder.toString().isEmpty()) {
                // A body that parses to something other than an object, such as an array, throws
                // JSONException, so the result stays null.
                req.result = new JSONObject(new JSONTokener(builder.toString()));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return req;
    }

    @Override
    protected void onPostExecute(HttpRequest result) {
        super.onPostExecute(result);

        if (result.callback != null) {
            result.callback.onResponse(result.result);
        }
    }
}
