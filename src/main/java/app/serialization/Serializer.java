/*
 * Reads and writes values on byte streams as Kotlin suspend functions, each taking a Continuation,
 * with a default value.
 */
package app.serialization;

import java.io.InputStream;
import java.io.OutputStream;

import kotlin.coroutines.Continuation;

public interface Serializer{
    public Object getDefaultValue();
    public Object readFrom(InputStream input, Continuation continuation);
    public Object writeTo(Object value, OutputStream output, Continuation continuation);
}
