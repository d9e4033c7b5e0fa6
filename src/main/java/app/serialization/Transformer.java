/*
 * Suspend-style transform that takes a two-argument Kotlin function and a Continuation.
 */
package app.serialization;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

public interface Transformer{
    public Object transform(Function2 block, Continuation continuation);
}
