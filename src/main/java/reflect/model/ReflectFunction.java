/*
 * Callable that adds operator, infix, inline, external and suspend flags.
 */
package reflect.model;

public interface ReflectFunction extends ReflectCallable, kotlin.Function {

    boolean isOperator();

    boolean isInfix();

    boolean isInline();

    boolean isExternal();

    boolean isSuspend();

}
