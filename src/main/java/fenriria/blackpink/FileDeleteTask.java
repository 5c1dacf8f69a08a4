package fenriria.blackpink;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths in the background and reports on the main thread whether all of them
 * are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteListener
    {
        void onDeleteResult(boolean result);
    }

    private final DeleteListener listener;

    public FileDeleteTask(DeleteListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean result = true;
        for (String path : paths)
        {
            if (path == null || path.length() <= 0) continue;

            File file = new File(path);
            if (file.exists() && !file.delete()) result = false;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        if (listener != null) listener.onDeleteResult(result);
    }
}
