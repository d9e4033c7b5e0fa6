package reflect.model;

public interface ReflectReadableProperty extends ReflectMember, g3.l_2 {

    /**
     * Reads this property's value from the given receiver object.
     */
    Object get(Object receiver);

    Getter getGetter();

    interface Getter extends ReflectFunction, g3.l_2 {

    }

}
