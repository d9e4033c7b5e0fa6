package app.serialization;

import Y2.d_2;
import g3.p_2;

/**
 * transform takes a block and a continuation and returns an Object.
 */
public interface Transformer{
    public Object transform(p_2 block, d_2 continuation);
}
