/*
 * Drives AudioCacheService inside a Robolectric test as Android would: the constructor creates the
 * service, takes its instance through onBind and registers a local receiver that appends every
 * matching broadcast to a shared list. Tests send commands with send(), then call step() or
 * await() to advance the main looper and start any services the code asked for. received() and
 * await() read the broadcast list. close() unregisters the receiver and destroys every service
 * controller.
 */
package fenriria.blackpink;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the Android host's part under Robolectric: creates and binds AudioCacheService, starts
 * every service that it asks for, runs the main looper and records the service's broadcasts.
 */
class Host
{
    final Application application = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<Intent>();
    final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
    final AudioCacheService service;
    /**
     * Service controllers keyed by component class name, so a service that is asked for again
     * reuses its controller and is created only once.
     */
    private final Map<String, ServiceController<? extends Service>> started = new HashMap<String, ServiceController<? extends Service>>();
    /**
     * One counter for send() and start(), so every startCommand call gets a new, rising start id.
     */
    private int startId;

    private final BroadcastReceiver recorder = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            broadcasts.add(intent);
        }
    };

    @SuppressWarnings("unchecked")
    Host()
    {
        // The binder is cast to LocalBinder so tests call the service's methods directly instead
        // of through intents.
        service = ((LocalBinder<AudioCacheService>) controller.get().onBind(new Intent(application, AudioCacheService.class))).getService();

        IntentFilter filter = new IntentFilter();
        // Nine broadcast names, each prefixed into a full action; received() and await() compare
        // against the same prefix.
        for (String name : new String[] { "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR" })
        {
            filter.addAction("fenriria.blackpink.AudioCache.broadcast." + name);
        }
        // A filter with no categories rejects any intent that carries one, so this lets broadcasts
        // tagged CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(recorder, filter);
    }

    void send(Intent intent)
    {
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    @SuppressWarnings("unchecked")
    void start(Intent intent) throws ClassNotFoundException
    {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> other = started.get(name);
        if (other == null)
        {
            // The intent given to buildService becomes the service's creation intent; later
            // commands reuse this controller.
            other = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            started.put(name, other);
        }
        other.withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * One round of the host: the main looper runs 10 ms, and each service asked for starts.
     * Returns whether any service was started.
     */
    boolean step() throws Exception
    {
        // idleFor advances only the looper's clock and runs whatever falls due within those 10 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        boolean startedAny = false;
        // Drains every startService request queued since the last round; starting one may queue
        // more, which the same loop also picks up.
        for (Intent next = shadowOf(application).getNextStartedService(); next != null; next = shadowOf(application).getNextStartedService())
        {
            start(next);
            startedAny = true;
        }
        // Gives work outside the looper 10 ms of real time.
        Thread.sleep(10);
        return startedAny;
    }

    List<Intent> received(String name)
    {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent intent : broadcasts)
        {
            // Keeps arrival order, so index count-1 in await() is the count-th broadcast of that
            // name.
            if (intent.getAction().equals("fenriria.blackpink.AudioCache.broadcast." + name)) found.add(intent);
        }
        return found;
    }

    /**
     * Runs the host until the service has sent count broadcasts of the given name.
     */
    Intent await(String name, int count) throws Exception
    {
        for (int round = 0; round < 1000; ++round)
        {
            List<Intent> found = received(name);
            // Checked before stepping, so broadcasts already recorded count; for example count 2
            // returns the second one of that name even if a third has arrived.
            if (found.size() >= count) return found.get(count - 1);
            step();
        }
        throw new AssertionError("no broadcast " + name + " after 20 s: " + broadcasts);
    }

    void close()
    {
        // Unregistered first, so broadcasts sent while the services are destroyed are not
        // recorded.
        LocalBroadcastManager.getInstance(application).unregisterReceiver(recorder);
        controller.destroy();
        for (ServiceController<? extends Service> other : started.values())
        {
            other.destroy();
        }
    }
}
