/*
 * Sends one device registration to the backend as a form-encoded POST to the configured server URL
 * plus "/device", and turns the answer into a boolean. addDeviceProject takes the base URL from
 * PushUtils.getMetaData, builds the body from param pairs, writes it, then reads the status. Every
 * IOException ends as false, including the encoding exception that param may throw.
 */
package eu.selralia.pushlibrary.requests;

import android.content.Context;

import eu.selralia.pushlibrary.utils.PushUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Blocking requests to the SelraLia backend at the app's meta-data "selralia_server_url".
 */
public class SelraLiaRequest {

    /**
     * @return true on a 2xx answer; false on any other answer, an unreachable server or no URL set
     */
    public static boolean addDeviceProject(Context c, String projectToken, String deviceId, String registrationId, String applicationName, boolean production) {
        try {
            // With no URL set this is "null/device", a MalformedURLException.
            URL url = new URL(PushUtils.getMetaData(c, "selralia_server_url") + "/device");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // param puts "&" before each pair, so the body starts with one, e.g.
            // "&projectToken=t&deviceId=d&...&production=true"; a null field is left out entirely
            // rather than sent empty.
            String body = param("projectToken", projectToken) + param("deviceId", deviceId)
                    + param("registrationId", registrationId) + param("applicationName", applicationName)
                    + param("production", production);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
            // Reading the status sends the request and waits for the answer; a refused connection
            // throws here and ends in the catch.
            int status = connection.getResponseCode();
            connection.disconnect();
            return status >= 200 && status < 300;
        } catch (IOException e) {
            return false;
        }
    }

    private static String param(String name, Object value) throws UnsupportedEncodingException {
        return value == null ? "" : "&" + name + "=" + URLEncoder.encode(String.valueOf(value), "UTF-8");
    }
}
