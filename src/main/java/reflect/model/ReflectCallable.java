package reflect.model;

import java.util.List;
import java.util.Map;

import reflect.model.a_2;

/**
 * Invocable members. call takes positional arguments, and callBy takes a map.
 */
public interface ReflectCallable extends a_2 {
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
