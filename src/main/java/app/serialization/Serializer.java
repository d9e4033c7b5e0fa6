package app.serialization;

import java.io.InputStream;
import java.io.OutputStream;

import Y2.d_2;

/**
 * Reading and writing take a continuation and return Object. getDefaultValue needs no stream.
 */
public interface Serializer{
    public Object getDefaultValue();
    public Object readFrom(InputStream input, d_2 continuation);
    public Object writeTo(Object value, OutputStream output, d_2 continuation);
}
