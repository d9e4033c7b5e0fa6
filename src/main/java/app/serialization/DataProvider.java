package app.serialization;

import kotlinx.coroutines.flow.Flow;

/**
 * Single accessor that returns the data as an f_2.
 */
public interface DataProvider{
    public Flow getData();
}
