package fenriria.blackpink;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil
{
    private static Context context;

    /**
     * AudioCacheService hands over its application context once, in onCreate.
     */
    static void setContext(Context appContext)
    {
        context = appContext;
    }

    /**
     * True when the device has a connected network.
     */
    public static boolean isAvailable()
    {
        if (context == null) return false;

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return false;

        NetworkInfo info = manager.getActiveNetworkInfo();
        return (info != null && info.isConnected());
    }
}
