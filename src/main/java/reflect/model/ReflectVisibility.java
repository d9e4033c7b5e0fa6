package reflect.model;

public enum ReflectVisibility {
    PUBLIC,
    PROTECTED,
    INTERNAL,
    PRIVATE;


    /**
     * Computed once from values() when the enum class is initialized.
     */
    private static final a3.a_2 entries = a3.b_2.a(values());
}
