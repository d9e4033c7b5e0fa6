/*
 * Callable model with modifier flags, visibility, type parameters, parameters and return type,
 * invoked by positional arguments or by an argument map.
 */
package reflect.model;

import java.util.List;
import java.util.Map;

public interface ReflectCallable extends ReflectAnnotatedElement {
    boolean isFinal();

    boolean isOpen();

    boolean isAbstract();

    ReflectVisibility getVisibility();

    List getTypeParameters();

    List getParameters();

    ReflectType getReturnType();

    Object call(Object... args);

    Object callBy(Map arguments);
}
