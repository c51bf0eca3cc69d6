package ref;

import java.lang.reflect.Field;

/** An instance field of a hidden framework class. */
public final class RefField<T> {
    private final Field field;

    RefField(Field field) {
        this.field = field;
    }

    @SuppressWarnings("unchecked")
    public T get(Object receiver) {
        try {
            return (T) field.get(receiver);
        } catch (Throwable e) {
            throw RefClass.rethrow(e);
        }
    }

    public void set(Object receiver, T value) {
        try {
            field.set(receiver, value);
        } catch (Throwable e) {
            throw RefClass.rethrow(e);
        }
    }
}
