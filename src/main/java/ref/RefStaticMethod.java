package ref;

import java.lang.reflect.Method;

/** A static method of a hidden framework class. */
public final class RefStaticMethod<T> {
    private final Method method;

    RefStaticMethod(Method method) {
        this.method = method;
    }

    @SuppressWarnings("unchecked")
    public T invoke(Object... args) {
        try {
            return (T) method.invoke(null, args);
        } catch (Throwable e) {
            throw RefClass.rethrow(e);
        }
    }
}
