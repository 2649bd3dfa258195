/*
 * Downloads a URL to a local file on a background thread and reports the outcome through a Bolts
 * task. download() creates a fresh TaskCompletionSource and starts a DownloadTask with the path
 * and URL. The worker streams the response into the file and publishes progress as whole
 * percentages. The callback receives them as fractions. The shared tcs field is then completed
 * with the file path, or failed with the caught exception, from onPostExecute or onCancelled.
 */
package com.braneto.android.storage;

import android.os.AsyncTask;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.braneto.android.util.BublUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BublDownloader {

    String path;
    String url;
    BublUtil.Method1<Float> progressCallback;
    TaskCompletionSource tcs;

    public BublDownloader(String path, String url, BublUtil.Method1<Float> progressCallback){
        this.path = path;
        this.url = url;
        this.progressCallback = progressCallback;
    }

    public Task<String> download(){
        // The source is created before the task starts, so the background callbacks always have a
        // task to complete.
        tcs = new TaskCompletionSource<String>();
        DownloadTask task = new DownloadTask();

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{path, url});

        return tcs.getTask();
    }

    private class DownloadTask extends AsyncTask<String, Integer, String>{

        private String filePath;
        private Exception e;

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            // Argument order follows download(): index 0 is the destination path and index 1 is
            // the URL.
            filePath = sUrl[0];

            try {
                URL url = new URL(sUrl[1]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // only accept HTTP 200; otherwise fail with the server's status
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage());

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();
                output = new FileOutputStream(filePath);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                // Reads in 4096-byte chunks until end of stream; total counts all bytes so far.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // The exception is kept for the main-thread callbacks, and cancelling routes
                // completion to onCancelled instead of onPostExecute.
                this.e = e;
                cancel(true);
            } finally {
                // Ensures a final 100 percent is published, which matters when the length was
                // unknown and no percentages were sent.
                publishProgress(100);
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            // The path is returned even after a failure; onPostExecute checks e, not this value,
            // to pick result or error.
            return filePath;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Converts the percentage to a fraction, so 2048 of 8192 bytes gives 25 and then
            // 0.25f.
            progressCallback.invoke((values[0] / 100.0f));
        }

        @Override
        protected void onPostExecute(String filePath) {
            super.onPostExecute(filePath);

            if(e != null){
                tcs.setError(e);
            } else {
                tcs.setResult(filePath);
            }
        }

        // A cancelled task skips onPostExecute, so the error is delivered here.
        @Override
        protected void onCancelled(String filePath) {
            super.onCancelled(filePath);

            if(e != null){
                tcs.setError(e);
            }
        }
    }
}
