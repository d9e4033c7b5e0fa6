package app.serialization;

import kotlinx.coroutines.flow.Flow;

/**
 * Single accessor that returns the data as a Flow.
 */
public interface DataProvider{
    public Flow getData();
}
