package fenriria.blackpink;

import android.os.Binder;

/**
 * Binder that hands the service it was made with to clients in the same process.
 */
public class LocalBinder<T> extends Binder
{
    private final T service;

    public LocalBinder(T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return service;
    }
}
