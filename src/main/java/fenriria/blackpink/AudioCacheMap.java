package fenriria.blackpink;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The entries of one audio list, keyed by URL. The saver, loader and updater read and write it on
 * their own threads, so every access to the entries holds the map's lock. The list's file format
 * (writeTo and readFrom) lives here, shared by all three.
 */
public class AudioCacheMap
{
    public interface DeleteCallback
    {
        void onDelete(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    AudioCacheApi.StatusListener statusListener;
    DeleteCallback deleteCallback;

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(DeleteCallback deleteCallback)
    {
        this.deleteCallback = deleteCallback;
    }

    private CacheItem obtain(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setCached(String key, boolean cached)
    {
        obtain(key).cached = cached;
    }

    public synchronized boolean isCached(String key)
    {
        CacheItem item = items.get(key);
        return (item != null && item.cached);
    }

    public synchronized boolean contains(String key)
    {
        return items.containsKey(key);
    }

    public synchronized String getFilePath(String key)
    {
        CacheItem item = items.get(key);
        if (item == null || item.fileName.length() <= 0) return "";

        return new File(getDirectory(), item.fileName).getPath();
    }

    /**
     * Tells statusListener when the URL's status changes.
     */
    public void setStatus(String key, CacheItem.Status status)
    {
        boolean changed;
        synchronized (this)
        {
            CacheItem item = obtain(key);
            changed = (item.status != status);
            item.status = status;
        }

        AudioCacheApi.StatusListener listener = statusListener;
        if (changed && listener != null) listener.onStatusChanged(key, status);
    }

    public synchronized void setProgress(String key, int progress)
    {
        obtain(key).progress = progress;
    }

    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        if (item == null) return CacheItem.empty();
        return item;
    }

    /**
     * The one folder that downloads go to.
     */
    public String getDirectory()
    {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "fenriria.blackpink").getPath();
    }

    /**
     * A file name for the URL's download: its last path segment, numbered when a file or another
     * entry of this list already has that name.
     */
    public synchronized String createFileName(String url)
    {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || name.length() <= 0) name = "audio";

        String base = name;
        String extension = "";
        int dot = name.lastIndexOf('.');
        if (dot > 0)
        {
            base = name.substring(0, dot);
            extension = name.substring(dot);
        }

        for (int n = 1; isNameTaken(url, name); ++n)
        {
            name = base + "-" + n + extension;
        }
        return name;
    }

    private boolean isNameTaken(String url, String name)
    {
        if (new File(getDirectory(), name).exists()) return true;

        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            if (!entry.getKey().equals(url) && name.equals(entry.getValue().fileName)) return true;
        }
        return false;
    }

    public synchronized void setFileName(String url, String name)
    {
        obtain(url).fileName = (name != null ? name : "");
    }

    /**
     * Adds the other list's entries. Where both hold a URL, a cached entry wins over one that is
     * not.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        if (other == null || other == this) return;

        Map<String, CacheItem> entries;
        synchronized (other)
        {
            entries = new HashMap<String, CacheItem>(other.items);
        }

        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet())
            {
                CacheItem mine = items.get(entry.getKey());
                if (mine == null || (!mine.cached && entry.getValue().cached))
                {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Writes each URL with its file name and cached flag.
     */
    synchronized void writeTo(File file) throws IOException
    {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try
        {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue().fileName);
                out.writeBoolean(entry.getValue().cached);
            }
        }
        finally
        {
            out.close();
        }
    }

    static AudioCacheMap readFrom(File file) throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try
        {
            for (int n = in.readInt(); n > 0; --n)
            {
                String key = in.readUTF();
                map.setFileName(key, in.readUTF());
                map.setCached(key, in.readBoolean());
            }
        }
        finally
        {
            in.close();
        }
        return map;
    }
}
