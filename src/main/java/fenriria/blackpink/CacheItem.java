package fenriria.blackpink;

/**
 * One URL's entry in an audio list: the name of its file in the cache folder, whether that file
 * is complete, and the state and progress of its download.
 */
public class CacheItem
{
    public enum Status
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    String fileName = "";
    boolean cached;
    Status status = Status.READY;
    int progress;

    /**
     * The entry of a URL that no list tracks.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
