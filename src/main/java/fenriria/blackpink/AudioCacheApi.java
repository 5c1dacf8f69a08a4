/*
 * Declares the calls a bound client makes on the cache: per-URL cached flag, tracking, file path,
 * status, progress and entry lookup, a single status listener, and requests to download or delete
 * a URL.
 */
package fenriria.blackpink;

/**
 * The cache calls that AudioCacheService offers to its bound, in-process clients.
 */
public interface AudioCacheApi
{
    interface StatusListener
    {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void setStatusListener(StatusListener listener);

    void setCached(String key, boolean cached);

    boolean isCached(String key);

    boolean isTracked(String key);

    String getFilePath(String key);

    void setStatus(String key, CacheItem.Status status);

    void setProgress2(String key, int progress);

    CacheItem getCacheItem(String key);

    boolean download(String url);

    boolean delete(String fullUrl);
}
