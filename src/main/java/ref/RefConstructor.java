package ref;

import java.lang.reflect.Constructor;

/** A constructor of a hidden framework class. */
public final class RefConstructor<T> {
    private final Constructor<?> ctor;

    RefConstructor(Constructor<?> ctor) {
        this.ctor = ctor;
    }

    @SuppressWarnings("unchecked")
    public T newInstance(Object... args) {
        try {
            return (T) ctor.newInstance(args);
        } catch (Throwable e) {
            throw RefClass.rethrow(e);
        }
    }
}
