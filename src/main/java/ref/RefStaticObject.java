package ref;

import java.lang.reflect.Field;

/** A static field of a hidden framework class. */
public final class RefStaticObject<T> {
    private final Field field;

    RefStaticObject(Field field) {
        this.field = field;
    }

    @SuppressWarnings("unchecked")
    public T get() {
        try {
            return (T) field.get(null);
        } catch (Throwable e) {
            throw RefClass.rethrow(e);
        }
    }

    public void set(T value) {
        try {
            field.set(null, value);
        } catch (Throwable e) {
            throw RefClass.rethrow(e);
        }
    }
}
