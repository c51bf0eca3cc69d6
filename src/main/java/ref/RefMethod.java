package ref;

import java.lang.reflect.Method;

/** A method of a hidden framework class, invoked on a receiver (ignored for static targets). */
public final class RefMethod<T> {
    private final Method method;

    RefMethod(Method method) {
        this.method = method;
    }

    @SuppressWarnings("unchecked")
    public T invoke(Object receiver, Object... args) {
        try {
            return (T) method.invoke(receiver, args);
        } catch (Throwable e) {
            throw RefClass.rethrow(e);
        }
    }
}
