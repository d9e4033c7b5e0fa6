package reflect.model;

import reflect.model.a_2;
import reflect.model.d_2;
import reflect.model.e_2;

/**
 * A class description that can test whether a value is its instance.
 */
public interface ReflectClass extends e_2, a_2, d_2 {

    boolean isInstance(Object value);

    String getName();

    String getQualifiedName();
}
