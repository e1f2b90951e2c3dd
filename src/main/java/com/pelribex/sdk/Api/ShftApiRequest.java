/*
 * Runs one HTTP call on an AsyncTask background thread and hands the reply, parsed as a JSON
 * object, to a callback on the main thread. The constructor stores the body, headers and callback,
 * and execute takes the URL and then the method. doInBackground sends the headers, writes the body
 * as JSON for POST, PATCH and PUT, and returns the reply text, or a {error, type} JSON string when
 * a step throws. onPostExecute parses that string for the callback.
 */
package com.pelribex.sdk.Api;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ShftApiRequest extends AsyncTask<String, String, String> {

    private static final String TAG = ShftApiRequest.class.getSimpleName();
    private HashMap<String, Object> _postHashMap;
    private HashMap<String, String> _headersHashMap;
    private ShftApiRequestCallback _callback;

    public ShftApiRequest(HashMap<String, Object> postBody, HashMap<String, String> headers, ShftApiRequestCallback callback) {
        _postHashMap = postBody;
        _headersHashMap = headers;
        _callback = callback;
    }

    @Override
    protected String doInBackground(String... params) {

        // Both values are trimmed, so " GET " and "GET" act the same. The body check below is
        // case-sensitive, so only the exact uppercase names send a body.
        String urlString = params[0].trim(); // URL to call
        String method = params[1].trim(); // HTTP method (GET, POST, PATCH, PUT)

        // An empty response gives an empty object, so the callback still runs.
        String resultToDisplay = "{}";

        InputStream in = null;

        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;

        // Gson is used here only to turn the error maps into JSON text.
        Gson gson = new Gson();

        try {
            URL url = new URL(urlString);

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod(method);
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);

            // 1. Add request headers into urlConnection object

            Iterator iter = _headersHashMap.entrySet().iterator();

            while(iter.hasNext()) {
                // The raw Iterator needs this cast. Each entry becomes one request property, and
                // later keys replace earlier ones of the same name.
                Map.Entry<String, String> item = (Map.Entry<String, String>) iter.next();
                urlConnection.setRequestProperty(item.getKey(), item.getValue());
            }

            // 2. Add post body if method is POST, PATCH, or PUT

            if(method.equals("POST") || method.equals("PATCH") || method.equals("PUT")) {

                // This has to be set before getOutputStream so that the connection accepts a
                // request body.
                urlConnection.setDoOutput(true);

                // 2.1 Convert hashmap to JSONObject

                JSONObject postObject = new JSONObject(_postHashMap);
                // The body map, with any nested maps and lists, goes out as JSON text encoded in
                // UTF-8.
                String postJsonString = postObject.toString();

                // 2.2 Attach post body

                BufferedWriter bufferedWriter = new BufferedWriter(
                        new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));

                bufferedWriter.write(postJsonString);
                bufferedWriter.flush();
                // Closing the writer ends the body before getInputStream reads the reply.
                bufferedWriter.close();
            }

            // 3. Attempt to get response

            in = urlConnection.getInputStream();

            if (in == null) {
                // Nothing to do.
                return resultToDisplay;
            }

            StringBuffer buffer = new StringBuffer();
            reader = new BufferedReader(new InputStreamReader(in));

            String line;

            // readLine drops line breaks. The joined text still parses as JSON because breaks
            // between tokens are optional.
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }

            if (buffer.length() == 0) {
                // Stream was empty. No point in parsing.
                return resultToDisplay;
            }

            resultToDisplay = buffer.toString();
        } catch(final MalformedURLException e) {

            e.printStackTrace();
            HashMap<String, String> errorHash = new HashMap<String, String>();
            errorHash.put("error", e.getMessage());
            errorHash.put("type", e.getClass().getName());

            resultToDisplay = gson.toJson(errorHash);

        } catch(final IOException e) {

            // getInputStream throws for HTTP error statuses. For example, a 404 reply gives a
            // FileNotFoundException whose message is the URL, so the server's error body is
            // replaced by {error, type}.
            e.printStackTrace();
            HashMap<String, String> errorHash = new HashMap<String, String>();
            errorHash.put("error", e.getMessage());
            errorHash.put("type", e.getClass().getName());

            resultToDisplay = gson.toJson(errorHash);
        } catch (Exception e) {

            e.printStackTrace();

            HashMap<String, String> errorHash = new HashMap<String, String>();
            errorHash.put("error", e.getMessage());
            errorHash.put("type", e.getClass().getName());

            resultToDisplay = gson.toJson(errorHash);
        } finally {

            // This also runs after the early returns above, so the connection and reader are
            // closed on every path.
            if (null != urlConnection) {
                urlConnection.disconnect();
            }

            if (null != reader) {
                try {
                    reader.close();
                } catch (final IOException e) {
                    Log.e(TAG, "Error closing stream", e);
                }
            }
        }

        return resultToDisplay;
    }

    @Override
    protected void onPostExecute( String responseBody ) {

        try {
            // Non-object JSON such as arrays fails to parse, and the callback gets {error, type}.
            if ( null != _callback && null != responseBody ) {
                JSONObject json = new JSONObject( responseBody );
                _callback.onComplete( json );
            }
        } catch (JSONException e) {
            e.printStackTrace();

            HashMap<String, String> errorHash = new HashMap<String, String>();
            errorHash.put("error", e.getMessage());
            errorHash.put("type", e.getClass().getName());

            // This handler is reached only from parsing inside the null check, so _callback is
            // non-null here.
            _callback.onComplete(new JSONObject(errorHash));
        }
    }
}
