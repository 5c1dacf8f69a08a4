/*
 * Reads the list and intents system properties, optionally switches the service to a named list,
 * then sends one intent per token and lets the host run until activity stops after each. Every new
 * broadcast is printed once as it arrives. At the end it prints the current list name and, for
 * each URL sent, whether it is cached and its path.
 */
package fenriria.blackpink;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * Runs AudioCacheService under Robolectric on the command line's input (see README):
 * -Dlist=NAME switches to that list, -Dintents="DOWNLOAD=url DELETE=url SAVE_CACHE=name
 * LOAD_CACHE=name" are sent in order. Prints every AudioCache broadcast and, at the end, each URL
 * with its cached flag and file path.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
    private Host host;
    /**
     * Index of the next broadcast to print; it persists across runUntilQuiet calls, so each
     * broadcast prints once.
     */
    private int printed;

    @Test
    public void run() throws Exception
    {
        host = new Host();
        // Insertion-ordered and without duplicates, so a URL sent twice is reported once, in
        // first-seen order.
        Set<String> urls = new LinkedHashSet<String>();
        String list = System.getProperty("list", "");
        if (list.length() > 0)
        {
            System.out.println("> switchCache " + list);
            host.service.switchCache(list, true);
            runUntilQuiet(urls);
        }

        // An empty property splits into one empty token, which the check below skips.
        for (String step : System.getProperty("intents", "").trim().split("\\s+"))
        {
            int equals = step.indexOf('=');
            if (equals <= 0) continue;

            String action = step.substring(0, equals);
            String value = step.substring(equals + 1);
            Intent intent = new Intent("fenriria.blackpink.AudioCache.action." + action);
            if (action.equals("SAVE_CACHE") || action.equals("LOAD_CACHE"))
            {
                intent.putExtra("fenriria.blackpink.extra.FILENAME", value);
            }
            else
            {
                intent.putExtra("fenriria.blackpink.extra.FROM_URI", value);
                urls.add(value);
            }
            System.out.println("> " + action + " " + value);
            host.send(intent);
            runUntilQuiet(urls);
        }

        System.out.println("list '" + host.service.currentFilename + "':");
        for (String url : urls)
        {
            System.out.println("  " + url + " cached=" + host.service.isCached(url) + " path=" + host.service.getFilePath(url));
        }
        host.close();
    }

    private void runUntilQuiet(Set<String> urls) throws Exception
    {
        // Ends after roughly 50 rounds with no started service, no pending URL and no new
        // broadcast; any of these resets the count.
        for (int quiet = 0; quiet < 50; ++quiet)
        {
            if (host.step()) quiet = 0;
            for (String url : urls)
            {
                if (host.service.isPending(url)) quiet = 0;
            }
            for (; printed < host.broadcasts.size(); ++printed, quiet = 0)
            {
                Intent intent = host.broadcasts.get(printed);
                // The broadcast prefix becomes two spaces of indentation, and extras follow sorted
                // by key with their extra prefix removed.
                StringBuilder line = new StringBuilder(intent.getAction().replace("fenriria.blackpink.AudioCache.broadcast.", "  "));
                Bundle extras = intent.getExtras();
                for (String key : new TreeSet<String>(extras.keySet()))
                {
                    line.append(' ').append(key.replace("fenriria.blackpink.extra.", "")).append('=').append(extras.get(key));
                }
                System.out.println(line);
            }
        }
    }
}
