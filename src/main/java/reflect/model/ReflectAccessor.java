package reflect.model;

public interface ReflectAccessor extends ReflectMember, g3.a_2 {

    /**
     * Reads the value without a receiver, unlike ReflectReadableProperty.get.
     */
    Object get();
}
