package reflect.model;

/**
 * A callable that adds modifiers such as operator, infix and suspend.
 */
public interface ReflectFunction extends ReflectCallable, T2.g_2 {

    boolean isOperator();

    boolean isInfix();

    boolean isInline();

    boolean isExternal();

    boolean isSuspend();

}
