package ref;

import java.lang.reflect.Field;

/** Ad-hoc field access on any object by name, walking the class hierarchy; failures yield null. */
public final class Ref {
    private final Object target;

    private Ref(Object target) {
        this.target = target;
    }

    public static Ref on(Object target) {
        return new Ref(target);
    }

    public Object safeGet(String name) {
        try {
            return field(name).get(target);
        } catch (Throwable e) {
            return null;
        }
    }

    public void safeSet(String name, Object value) {
        try {
            field(name).set(target, value);
        } catch (Throwable ignored) {
        }
    }

    private Field field(String name) throws NoSuchFieldException {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
