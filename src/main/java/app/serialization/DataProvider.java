package app.serialization;

import t3.f_2;

/**
 * Single accessor that returns the data as an f_2.
 */
public interface DataProvider{
    public f_2 getData();
}
