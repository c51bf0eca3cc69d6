package ref;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/** Fills a mirror class's static fields with handles bound to the same-named members of the target class. */
public final class RefClass {

    private RefClass() {
    }

    public static Class<?> load(Class<?> mirror, String targetName) {
        try {
            return load(mirror, Class.forName(targetName, false, RefClass.class.getClassLoader()));
        } catch (Throwable e) {
            return null;
        }
    }

    public static Class<?> load(Class<?> mirror, Class<?> target) {
        if (target == null) {
            return null;
        }
        for (Field f : mirror.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                continue;
            }
            try {
                Object value = bind(f, target);
                if (value != null) {
                    f.setAccessible(true);
                    f.set(null, value);
                }
            } catch (Throwable ignored) {
            }
        }
        return target;
    }

    private static Object bind(Field f, Class<?> target) throws Exception {
        Class<?> kind = f.getType();
        String name = f.getName();
        if (kind == Class.class) {
            return target;
        }
        if (kind == RefField.class) {
            Field field = findField(target, name);
            return fits(f, field) ? new RefField<Object>(field) : null;
        }
        if (kind == RefStaticObject.class) {
            Field field = findField(target, name);
            return fits(f, field) ? new RefStaticObject<Object>(field) : null;
        }
        if (kind == RefMethod.class) {
            return new RefMethod<Object>(findMethod(target, name, paramTypes(f)));
        }
        if (kind == RefStaticMethod.class) {
            return new RefStaticMethod<Object>(findMethod(target, name, paramTypes(f)));
        }
        if (kind == RefConstructor.class) {
            Class<?>[] params = paramTypes(f);
            Constructor<?> c = target.getDeclaredConstructor(params == null ? new Class<?>[0] : params);
            c.setAccessible(true);
            return new RefConstructor<Object>(c);
        }
        return null;
    }

    // a field of the same name whose type changed in this Android (a reference type the mirror doesn't name) stays unbound
    private static boolean fits(Field mirror, Field field) {
        Type type = mirror.getGenericType();
        if (!(type instanceof ParameterizedType) || field.getType().isPrimitive()) {
            return true;
        }
        Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
        return !(arg instanceof Class) || ((Class<?>) arg).isAssignableFrom(field.getType());
    }

    private static Class<?>[] paramTypes(Field f) throws ClassNotFoundException {
        MethodParams mp = f.getAnnotation(MethodParams.class);
        if (mp != null) {
            return mp.value();
        }
        MethodReflectParams mrp = f.getAnnotation(MethodReflectParams.class);
        if (mrp == null) {
            return null;
        }
        String[] names = mrp.value();
        Class<?>[] types = new Class<?>[names.length];
        for (int i = 0; i < names.length; i++) {
            types[i] = classForName(names[i]);
        }
        return types;
    }

    private static Class<?> classForName(String name) throws ClassNotFoundException {
        if (name.endsWith("[]")) {
            Class<?> component = classForName(name.substring(0, name.length() - 2));
            return java.lang.reflect.Array.newInstance(component, 0).getClass();
        }
        switch (name) {
            case "int": return int.class;
            case "long": return long.class;
            case "boolean": return boolean.class;
            case "byte": return byte.class;
            case "short": return short.class;
            case "char": return char.class;
            case "float": return float.class;
            case "double": return double.class;
            default: return Class.forName(name, false, RefClass.class.getClassLoader());
        }
    }

    private static Field findField(Class<?> target, String name) throws NoSuchFieldException {
        for (Class<?> c = target; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static Method findMethod(Class<?> target, String name, Class<?>[] params) throws NoSuchMethodException {
        for (Class<?> c = target; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && (params == null || compatible(m.getParameterTypes(), params))) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static boolean compatible(Class<?>[] declared, Class<?>[] wanted) {
        if (declared.length != wanted.length) {
            return false;
        }
        for (int i = 0; i < declared.length; i++) {
            if (!declared[i].isAssignableFrom(wanted[i]) && !wanted[i].isAssignableFrom(declared[i])) {
                return false;
            }
        }
        return true;
    }

    static RuntimeException rethrow(Throwable e) {
        if (e instanceof java.lang.reflect.InvocationTargetException && e.getCause() != null) {
            e = e.getCause();
        }
        if (e instanceof RuntimeException) {
            return (RuntimeException) e;
        }
        if (e instanceof Error) {
            throw (Error) e;
        }
        return new RuntimeException(e);
    }
}
