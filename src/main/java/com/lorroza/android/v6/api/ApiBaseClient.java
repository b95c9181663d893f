/*
 * Base for API clients that POST either a form list or a file with Apache HttpClient, add a
 * "crumb" query parameter and a token cookie, and turn the reply into JSON. restCall asks getCrumb
 * for the crumb, doPost builds and sends the request, follows at most one same-host redirect,
 * saves any crumb cookie to preferences and returns the body, and restCall then checks for
 * login-required, crumb-failure and generic-error replies and may retry. A static cookie store is
 * shared by all instances; result, error, account and the login-failed flag are per instance. When
 * doPost fails it records a message in error, which restCall turns into an {"error": ...} reply.
 */
package com.lorroza.android.v6.api;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.lorroza.android.SquareSpaceContext;
import com.lorroza.android.data.WebAccount;
import com.lorroza.android.util.AppUtils;
import com.lorroza.android.v6.Constants;
import com.lorroza.android.v6.util.Preferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApiBaseClient {
    protected Context context;
    protected WebAccount account;
    /**
     * Holds the last reply; restCall overwrites it with an {"error": ...} object when a transport
     * error was recorded.
     */
    protected JSONObject result;
    protected String crumb;
    protected long crumb_exp;
    /**
     * Set by doPost when a request or read fails, and cleared at the start of every doPost.
     */
    String error;
    /**
     * When true, restCall appends the crumb and doPost saves crumb cookies from responses.
     */
    private boolean needsCrumb;

    public class MySSLSocketFactory extends SSLSocketFactory {
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            // The platform's default trust managers verify the server certificate
            sslContext.init(null, null, null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException,
                UnknownHostException {
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }

    /**
     * Shared by every client and created lazily in getCookie, so cookies set by one response
     * travel with later requests from any client.
     */
    public static CookieStore cookieStore;

    /**
     * Leaves context null and needsCrumb false.
     */
    protected ApiBaseClient() {

    }

    public ApiBaseClient(Context context) {
        super();
        this.context = context;
        this.needsCrumb = true;
    }

    public void setNeedsCrumb(boolean needsCrumb) {
        this.needsCrumb = needsCrumb;
    }

    /**
     * Takes the active user as the account, so every request carries that user's token cookie.
     */
    public ApiBaseClient(SquareSpaceContext ssContext) {
        this.context = ssContext.getContext();
        this.account = ssContext.getActiveUser();
        this.needsCrumb = true;
    }

    public String getError() {
        return error;
    }

    public JSONObject getResult() {
        return result;
    }

    public JSONObject restCall(String url, Object form_data, String identifier, String file_name) {
        JSONObject r = null;
        try {
            // The domain comes from the identifier; when the URL targets the alternate host, the
            // same substitution is applied so crumb lookup matches that host's cookies.
            String domain = Constants.Endpoint.getDomain(identifier);
            if (url.contains("sqsp.com")) {
                domain = domain.replace("lorroza.com", "sqsp.com");
            }

            // Example: url ".../x" gives ".../x?&crumb=C" and ".../x?a=1" gives
            // ".../x?a=1&crumb=C"; with needsCrumb false the URL is sent unchanged.
            String call = url + (this.needsCrumb ? (url.contains("?") ? "" : "?") + "&crumb=" + getCrumb(domain) : "");
            // A body that is not a JSON object, including a null body from a failed post, throws
            // and lands in the outer catch.
            r = new JSONObject(doPost(call, domain, form_data, file_name));
            try {
                // A loginRequired reply becomes null, so callers see a failure and can ask
                // isLoginFailed().
                if (isLoginFailed(r)) {
                    r = null;
                } else if (r.optBoolean("crumbFail", false)) {
                    r = new JSONObject(doPost(url + (url.contains("?") ? "" : "?") + "&crumb=" + getCrumb(domain),
                            domain, form_data, file_name));
                } else if (r.optString("error", "").equals("Something went wrong.") && url.contains("lorroza.com")) {
                    // A generic failure is retried against the sqsp.com host. Only a url that
                    // names lorroza.com is rewritten, so the retries end.
                    r = restCall(url.replaceFirst("lorroza.com", "sqsp.com"), form_data, identifier, file_name);
                }
            } catch (JSONException e) {
            }

        } catch (Exception e) {
            // If doPost recorded a message it is returned as {"error": message} and also stored in
            // result so getError sees it; otherwise the call yields null.
            e.printStackTrace();
            if (error != null) {
                r = new JSONObject();
                try {
                    r.put("error", error);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    return null;
                }
                result = r;
            } else {
                r = null;
            }
        }
        return r;
    }

    /**
     * Like restCall but expects a JSON array and always appends the crumb. The body is first
     * parsed as an object; an array body fails that parse, and so does an object without a boolean
     * crumbFail, so the request is posted again and the second body is parsed as the array.
     */
    public JSONArray restCallArray(String url, List<NameValuePair> form_data, String identifier) {
        JSONArray r = null;
        try {
            String domain = Constants.Endpoint.getDomain(identifier);
            if (url.contains("sqsp.com")) {
                domain = domain.replace("lorroza.com", "sqsp.com");
            }
            String d = doPost(url + (url.contains("?") ? "" : "?") + "&crumb=" + getCrumb(domain), domain, form_data,
                    null);
            if (d != null) {
                try {
                    JSONObject o = new JSONObject(d);
                    if (!isLoginFailed(o)) {
                        if (o.optString("error", "").equals("Something went wrong.") && url.contains("lorroza.com")) {
                            r = restCallArray(url.replaceFirst("lorroza.com", "sqsp.com"), form_data, identifier);
                        } else if (o.getBoolean("crumbFail")) {
                            d = doPost(url + (url.contains("?") ? "" : "?") + "&crumb=" + getCrumb(domain),
                                    domain, form_data, null);
                            r = d == null ? null : new JSONArray(d);
                        }
                    }
                } catch (JSONException e) {
                    // a second post that fails has no body
                    d = doPost(url + (url.contains("?") ? "" : "?") + "&crumb=" + getCrumb(domain),
                            domain, form_data, null);
                    r = d == null ? null : new JSONArray(d);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (error != null) {
                JSONObject r_obj = new JSONObject();
                try {
                    r_obj.put("error", error);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    return r;
                }
                result = r_obj;
            }
        }
        return r;
    }

    public JSONObject restCall(String url) {
        return restCall(url, null, null, null);
    }

    public JSONObject restCall(String url, Object form_data) {
        return restCall(url, form_data, null, null);
    }

    public JSONObject restCall(String url, Object form_data, String identifier) {
        return restCall(url, form_data, identifier, null);
    }

    /**
     * Returns the value of the first crumb cookie whose domain equals the given one exactly; with
     * no shared store, or no match in it, the value saved in preferences for that domain is used.
     */
    public String getCrumb(String domain) {
        if (cookieStore != null) {
            Iterator<Cookie> it = cookieStore.getCookies().iterator();
            Cookie c;
            while (it.hasNext()) {
                c = it.next();
                if (c.getName().equals("crumb") && c.getDomain().equals(domain)) {
                    return c.getValue();
                }
            }
        } else {
            AppUtils.logI("Getting crumb from Preference");
            return Preferences.getCrumb(context, domain);
        }
        return Preferences.getCrumb(context, domain);
    }

    @SuppressWarnings("unchecked")
    public String doPost(String url, final String domain, Object form_data, String file_name) {
        HttpPost httppost = new HttpPost(url);
        httppost.addHeader("User-Agent", "com.lorroza.android");
        AppUtils.logI(url);
        error = null;

        try {
            if (form_data == null) {
                // A null form becomes an empty list, so the request still goes out as an empty
                // URL-encoded body.
                form_data = new ArrayList<NameValuePair>(5);
            }
            if (form_data instanceof List<?>) {
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity((List<NameValuePair>) form_data, "UTF-8");
                httppost.setEntity(entity);
                httppost.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                httppost.addHeader(entity.getContentEncoding());
                AppUtils.logI("Raw Request: " + url);
            } else {
                if (file_name == null) {
                    AppUtils.logD("File name not supplied.");
                    return null;
                }

                // A form object that is neither a List nor a File throws ClassCastException here,
                // which reaches restCall's catch.
                File f = (File) form_data;
                httppost.addHeader("X-File-Name", file_name);
                httppost.addHeader("X-File-Size", String.valueOf(f.length()));
                FileEntity entity = new FileEntity(f, file_name);
                httppost.setEntity(entity);
            }
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            return null;
        }

        HttpResponse resp = null;
        try {
            HttpParams http_params = new BasicHttpParams();
            // 4000 ms to connect, 600000 ms (ten minutes) waiting for data.
            HttpConnectionParams.setConnectionTimeout(http_params, 4000);
            HttpConnectionParams.setSoTimeout(http_params, 600000);
            DefaultHttpClient client = new DefaultHttpClient(http_params);
            client.getParams().setParameter("http.protocol.cookie-policy", "rfc2109");

            // Below API level 9 the client is rebuilt on MySSLSocketFactory; its params carry only
            // protocol version and charset, not the timeouts set above.
            if (android.os.Build.VERSION.SDK_INT < 9) {
                try {
                    KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    trustStore.load(null, null);

                    SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
                    sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

                    HttpParams params = new BasicHttpParams();
                    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
                    HttpProtocolParams.setContentCharset(params, "UTF-8");

                    SchemeRegistry registry = new SchemeRegistry();
                    registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                    registry.register(new Scheme("https", sf, 443));

                    ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

                    client = new DefaultHttpClient(ccm, params);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            client.setCookieStore(getCookie(url));
            resp = client.execute(httppost);
            AppUtils.logI("Calling: " + url);
            // At most one redirect is followed. The Location is resolved against the request URI,
            // and the same POST is sent again only to the same host without dropping from https to
            // http.
            Header h = resp.getFirstHeader("Location");
            if (h != null) {
                URI target = httppost.getURI().resolve(h.getValue());
                if (isSameHost(httppost.getURI(), target)) {
                    httppost.setURI(target);
                    client.setCookieStore(getCookie(target.toString()));
                    resp = client.execute(httppost);
                } else {
                    AppUtils.logI("Redirect to other host not followed: " + target.getHost());
                }
            }
            List<Cookie> cookies = client.getCookieStore().getCookies();
            if (cookies.isEmpty()) {
                AppUtils.logI("No cookie found. Error Perhaps?");
            } else if (this.needsCrumb) {
                // Crumb cookies are saved to preferences under the request domain, so getCrumb can
                // still find them while the shared store is empty.
                for (int i = 0; i < cookies.size(); i++) {
                    Cookie c = cookies.get(i);
                    if (c.getName().equals("crumb")) {
                        boolean same_domain = false;
                        if (domain != null) {
                            same_domain = domain.equals(domain);
                        }

                        if (same_domain) {
                            Preferences.setCrumb(context, domain, c.getValue());
                            AppUtils.logI("crumb set: " + Preferences.getCrumb(context, domain) + " .... "
                                    + c.getValue() + " for " + c.getDomain());
                        } else {
                            AppUtils.logI("crumb ignored: " + Preferences.getCrumb(context, domain) + " .... "
                                    + c.getValue() + " for " + c.getDomain());
                        }
                    }
                }
            }

        } catch (ClientProtocolException e) {
            Log.e(this.getClass().getSimpleName(), "HTTP protocol error", e);
            error = e.getMessage();
        } catch (IOException e) {
            Log.e(this.getClass().getSimpleName(), "Communication error", e);
            error = e.getMessage();

        }
        // resp is null only when execute threw, and in that case error already holds the message.
        if (resp == null) {
            return null;
        }

        try {
            StringBuilder result = new StringBuilder();
            // Each line gets a newline appended, so the body ends with one; InputStreamReader
            // decodes with the platform default charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(resp.getEntity().getContent()));

            String line = null;
            while ((line = reader.readLine()) != null) {
                result.append(line + "\n");
            }

            AppUtils.logI("Raw response length: " + result.length());
            return result.toString();
        } catch (IllegalStateException e) {
            Log.e(this.getClass().getSimpleName(), "Communication error 2", e);
            error = e.getMessage();
        } catch (IOException e) {
            Log.e(this.getClass().getSimpleName(), "Communication error 3", e);
            error = e.getMessage();
        }

        return null;
    }

    private static boolean isSameHost(URI origin, URI target) {
        if (origin.getHost() == null || target.getHost() == null) {
            return false;
        }
        if (!origin.getHost().equalsIgnoreCase(target.getHost())) {
            return false;
        }
        return !"https".equalsIgnoreCase(origin.getScheme()) || "https".equalsIgnoreCase(target.getScheme());
    }

    public CookieStore getCookie(String url) {
        if (cookieStore == null) {
            cookieStore = new BasicCookieStore();
        }
        // With an account set, its token goes in as a secureauthtoken cookie scoped to the URL's
        // host, path "/" and expiring in 600000 ms (ten minutes).
        if (account != null) {
            AppUtils.logI("Cookie added");
            BasicClientCookie cookie = new BasicClientCookie("secureauthtoken", account.getToken());
            int dashdash = 7;
            if (url.charAt(4) == 's') {
                dashdash = 8;
            }
            int firstslash = url.indexOf("/", dashdash);
            String domain;
            if (firstslash == -1) {
                domain = url.substring(dashdash);
            } else {
                domain = url.substring(dashdash, firstslash);
            }
            cookie.setDomain(domain);
            cookie.setPath("/");
            cookie.setExpiryDate(new Date(System.currentTimeMillis() + 600000));
            cookieStore.addCookie(cookie);
        }
        return cookieStore;
    }

    /**
     * Reinterprets the string's ISO-8859-1 bytes as UTF-8, undoing text decoded with the wrong
     * charset; for example "Ã©" (bytes C3 A9) becomes "é". Null and empty strings are returned
     * unchanged.
     */
    public static String toUTF8(String iso_string) {
        String utf8_string = iso_string;
        if (iso_string != null && iso_string.length() > 0) {
            try {
                byte[] ISOBytes = iso_string.getBytes("ISO-8859-1");
                utf8_string = new String(ISOBytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new Error("Error Converting: toUTF8(" + iso_string + "): " + e);
            }
        }
        return utf8_string;
    }

    private boolean login_failed;

    /**
     * Sets the flag when loginRequired is true; a missing or non-boolean key leaves it unchanged.
     * Nothing here clears the flag, so once it is set every later reply on this client counts as
     * login failed in restCall.
     */
    private boolean isLoginFailed(JSONObject r) {
        try {
            if (r.getBoolean("loginRequired")) {
                login_failed = true;
            }
        } catch (JSONException e) {
        }

        return login_failed;
    }

    public boolean isLoginFailed() {
        return login_failed;
    }
}
