/*
 * Builds a plain-text debug report and uploads it in the background. reportApplication gathers
 * device build fields, the package name and version, and the active user id, then appends the
 * caller's message. On a new thread it zips that text into a file in the app cache directory
 * through createZipFile and posts the zip as a multipart body to an HTTPS URL built from the three
 * constants, using a client from getHttpClient. Exceptions are caught on that thread, so the
 * caller gets no result or error back.
 */
package com.lorroza.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.lorroza.android.util.AppUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ErrorReport {

    public static final String APP_HOST = "reports.example/ux";
    public static final String action = "/appdebug/asdf";
    public static final String http = "https://";

    /**
     * Returns at once, because all work runs on the thread started at the end; the context is
     * captured and used from that thread.
     */
    public static void reportApplication(final Context context, final String message) {
        Runnable rn = new Runnable() {

            public void run() {
                try {
                    StringBuilder sb = new StringBuilder();
                    // Device and package details are gathered on a best-effort basis: if the
                    // package lookup throws, the error is logged and the report keeps the lines
                    // already appended, followed by the message.
                    try {
                        sb.append("Build.PRODUCT: " + Build.PRODUCT + "\n");
                        sb.append("Build.VERSION.RELEASE: " + Build.VERSION.RELEASE + "\n");
                        sb.append("Build.VERSION.CODENAME: " + Build.VERSION.CODENAME + "\n");
                        String packageName = context.getPackageName();
                        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
                        sb.append("packageName: " + packageName + "\n");
                        sb.append("packageInfo.versionName: " + packageInfo.versionName + "\n");
                        sb.append("activeUserId: " + ActiveAccountHelper.getActiveUserId(context) + "\n");
                    } catch (Exception e) {
                        AppUtils.logE("", e);
                    }
                    sb.append(message);

                    // The target is http, APP_HOST and action joined in that order, so changing
                    // any one of these constants changes where reports go.
                    final URI uri = URI.create(http + APP_HOST + action);
                    HttpRequestBase request = new HttpPost(uri);
                    request.addHeader("Accept", "application/xml");
                    // getBytes() without a charset uses the platform default encoding.
                    InputStream is = new ByteArrayInputStream(sb.toString().getBytes());

                    List<ZipPart> ins = new ArrayList<>();
                    ins.add(new ZipPart("debuginfo.txt", is));
                    // Despite its name, this is the zip file's path, and it is the same on every
                    // call, so each report overwrites the previous file.
                    File outputDir = new File(context.getCacheDir(), "outfile.zip");
                    // The zip must be fully written here, before the FileBody below is built,
                    // because the body reads the file when the request is sent.
                    createZipFile(ins, outputDir);
                    MultipartEntity myMultipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                    myMultipartEntity.addPart("debug.zip", new FileBody(outputDir, "application/zip"));
                    ((HttpEntityEnclosingRequestBase) request).setEntity(myMultipartEntity);
                    request.getParams().setParameter("filename", "debug.zip");
                    HttpClient myClient = getHttpClient();
                    try {
                        // The response is neither read nor checked, and an IOException is ignored.
                        myClient.execute(request);
                    } catch (IOException e) {
                        // Request fails
                    }

                } catch (Exception e) {
                    // Fails
                }
            }
        };
        new Thread(rn).start();
    }

    /**
     * Writes one zip entry per part, named by its name, copying the part's stream in 1024-byte
     * chunks until read returns -1, then closes that stream.
     */
    private static void createZipFile(List<ZipPart> ins, File outFile) {
        byte[] buf = new byte[1024];
        try {
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outFile));
            // Compress the files
            for (ZipPart zipPart : ins) {
                out.putNextEntry(new ZipEntry(zipPart.getName()));

                // Transfer bytes from the file to the ZIP file
                int len;
                while ((len = zipPart.getIs().read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                // Complete the entry
                out.closeEntry();
                zipPart.getIs().close();
            }
            // Complete the ZIP file
            out.close();
        } catch (IOException ie) {
        }
    }

    /**
     * Creates a new client for each call, with a 10-second connect timeout and a 60-second timeout
     * for waiting on data.
     */
    private static HttpClient getHttpClient() {
        HttpParams httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        int timeoutConnection = 10000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        int timeoutSocket = 60000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        HttpClient httpClient = new DefaultHttpClient(httpParameters);
        return httpClient;
    }

    /**
     * Pairs a zip entry name with the stream that supplies its bytes.
     */
    private static class ZipPart {

        InputStream is;
        String name;

        private ZipPart(String name, InputStream is) {
            this.is = is;
            this.name = name;
        }

        public InputStream getIs() {
            return is;
        }

        public String getName() {
            return name;
        }
    }
}
