/*
 * Handles requests one at a time on IntentService's worker thread, each run to completion before
 * the next. A request first needs non-empty FROM_URI and TO_PATH, then announces DOWNLOADING,
 * refuses an existing target unless OVERWRITE is set, opens the HTTP connection, screens the
 * status code and content type, and streams the body to disk with throttled PROGRESS broadcasts.
 * It ends in DOWNLOADED, or in ERROR carrying ERROR_MESSAGE.
 */
package fenriria.blackpink;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI into TO_PATH, one request after another on its worker thread, and answers with
 * local broadcasts that echo every extra of the request.
 */
public class FileDownloader extends IntentService
{
    public FileDownloader()
    {
        // The name labels the worker thread.
        super("FileDownloader");
    }

    /**
     * A local broadcast of the given action carrying every extra of the request.
     */
    static Intent reply(Intent request, String action)
    {
        Intent data = new Intent(action);
        // With this category on the intent, a receiver's IntentFilter must also list
        // CATEGORY_DEFAULT to match, as the test's PROGRESS filter does.
        data.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all of the request's extras, so a receiver can match a reply to its request by
        // FROM_URI, TO_PATH or any other extra the sender added.
        data.putExtras(request);
        return data;
    }

    private void sendError(Intent request, String errorMessage)
    {
        // ERROR replies are the only ones carrying ERROR_MESSAGE, a readable text rather than a
        // code.
        Intent data = reply(request, "fenriria.blackpink.FileDownloader.broadcast.ERROR");
        data.putExtra("fenriria.blackpink.extra.ERROR_MESSAGE", errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(data);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) return;

        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
        String fromUrl = intent.getStringExtra("fenriria.blackpink.extra.FROM_URI");
        String toPath = intent.getStringExtra("fenriria.blackpink.extra.TO_PATH");
        // This check comes before DOWNLOADING, so a request missing either extra gets only an
        // ERROR.
        if (fromUrl == null || fromUrl.length() <= 0 || toPath == null || toPath.length() <= 0)
        {
            sendError(intent, "No URL or path to download to");
            return;
        }

        // Sent before the existence check, so a refused overwrite yields DOWNLOADING followed by
        // ERROR.
        broadcaster.sendBroadcast(reply(intent, "fenriria.blackpink.FileDownloader.broadcast.DOWNLOADING"));

        File file = new File(toPath);
        // OVERWRITE defaults to false, so an existing file at TO_PATH is left as it is and the
        // request fails.
        if (file.exists() && !intent.getBooleanExtra("fenriria.blackpink.extra.OVERWRITE", false))
        {
            sendError(intent, "File already exists: " + toPath);
            return;
        }

        HttpURLConnection connection = null;
        try
        {
            // openConnection only prepares the connection; the request goes out at
            // getResponseCode, which is why the Accept header has to be set before that call.
            connection = (HttpURLConnection) new URL(fromUrl).openConnection();
            String accept = intent.getStringExtra("fenriria.blackpink.extra.ACCEPT_HEADER");
            if (accept != null && accept.length() > 0) connection.setRequestProperty("Accept", accept);

            int code = connection.getResponseCode();
            // Only 2xx codes pass; the test's /gone/ path answers 404, giving a message that
            // starts with "HTTP 404".
            if (code < 200 || code >= 300)
            {
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }

            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("fenriria.blackpink.extra.UNACCEPTABLE_MIME_TYPES");
            // Without a Content-Type header or without an UNACCEPTABLE_MIME_TYPES list, the type
            // is not checked.
            if (contentType != null && unacceptable != null)
            {
                // Parameters are dropped before comparing: "text/html; charset=utf-8" becomes
                // "text/html", matched against each listed type without regard to case.
                String mimeType = contentType.split(";")[0].trim();
                for (String type : unacceptable)
                {
                    if (mimeType.equalsIgnoreCase(type))
                    {
                        sendError(intent, "Unacceptable content type: " + contentType);
                        return;
                    }
                }
            }

            // getContentLengthLong returns -1 when the length is unknown, and then TOTAL_BYTES is
            // left out of every PROGRESS reply.
            long totalBytes = connection.getContentLengthLong();
            InputStream in = connection.getInputStream();
            // The file is opened only after every check passed; FileOutputStream truncates a file
            // that is being overwritten.
            OutputStream out = new FileOutputStream(file);
            try
            {
                byte[] buffer = new byte[8192];
                long bytesRead = 0;
                // Starting at zero makes the first chunk always produce a PROGRESS reply.
                long nextProgress = 0;
                int n;
                // read returns -1 at end of stream, and 0 only for a zero-length buffer, so the
                // loop ends when the data does.
                while ((n = in.read(buffer)) > 0)
                {
                    out.write(buffer, 0, n);
                    bytesRead += n;

                    // Progress is reported at most four times a second.
                    long now = System.currentTimeMillis();
                    if (now >= nextProgress)
                    {
                        // With chunks 100, 260 and 300 ms after the first report: 100 is skipped,
                        // 260 reports and moves the next slot to 510, and 300 is skipped.
                        nextProgress = now + 250;
                        Intent data = reply(intent, "fenriria.blackpink.FileDownloader.broadcast.PROGRESS");
                        data.putExtra("fenriria.blackpink.extra.PROGRESS_BYTES", bytesRead);
                        if (totalBytes >= 0) data.putExtra("fenriria.blackpink.extra.TOTAL_BYTES", totalBytes);
                        broadcaster.sendBroadcast(data);
                    }
                }
            }
            finally
            {
                // The output is closed before DOWNLOADED is sent, so the whole body is in the file
                // when receivers hear of it.
                out.close();
                in.close();
            }

            // Reached only when the copy and both closes succeeded; DOWNLOADED carries no byte
            // count of its own.
            broadcaster.sendBroadcast(reply(intent, "fenriria.blackpink.FileDownloader.broadcast.DOWNLOADED"));
        }
        catch (IOException ex)
        {
            // Any IOException, from connecting as well as copying, removes the file at toPath, so
            // a later request does not hit the existence check on leftovers.
            file.delete();
            sendError(intent, ex.toString());
        }
        finally
        {
            // Runs on every path once the connection was made, including the early returns for a
            // bad status or content type.
            if (connection != null) connection.disconnect();
        }
    }
}
