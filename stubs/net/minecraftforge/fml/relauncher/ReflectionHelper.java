// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.fml.relauncher;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Finds fields and methods by the first of their names (deobfuscated or SRG) that exists. */
public class ReflectionHelper {
    public static class UnableToFindFieldException extends RuntimeException {
        public UnableToFindFieldException(String[] names, Exception e) { super(String.join(",", names), e); }
    }
    public static class UnableToAccessFieldException extends RuntimeException {
        public UnableToAccessFieldException(String[] names, Exception e) { super(String.join(",", names), e); }
    }
    public static class UnableToFindMethodException extends RuntimeException {
        public UnableToFindMethodException(String[] names, Exception e) { super(String.join(",", names), e); }
    }

    public static Field findField(Class<?> clazz, String... fieldNames) {
        Exception failed = null;
        for (String name : fieldNames) {
            try {
                Field f = clazz.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (Exception e) { failed = e; }
        }
        throw new UnableToFindFieldException(fieldNames, failed);
    }

    @SuppressWarnings("unchecked")
    public static <T, E> E getPrivateValue(Class<? super T> classToAccess, T instance, String... fieldNames) {
        try { return (E) findField(classToAccess, fieldNames).get(instance); }
        catch (IllegalAccessException e) { throw new UnableToAccessFieldException(fieldNames, e); }
    }

    @SuppressWarnings("unchecked")
    public static <T, E> E getPrivateValue(Class<? super T> classToAccess, T instance, int fieldIndex) {
        try {
            Field f = classToAccess.getDeclaredFields()[fieldIndex];
            f.setAccessible(true);
            return (E) f.get(instance);
        } catch (Exception e) { throw new UnableToAccessFieldException(new String[0], e); }
    }

    public static <T, E> void setPrivateValue(Class<? super T> classToAccess, T instance, E value, String... fieldNames) {
        try { findField(classToAccess, fieldNames).set(instance, value); }
        catch (IllegalAccessException e) { throw new UnableToAccessFieldException(fieldNames, e); }
    }

    public static <T, E> void setPrivateValue(Class<? super T> classToAccess, T instance, E value, int fieldIndex) {
        try {
            Field f = classToAccess.getDeclaredFields()[fieldIndex];
            f.setAccessible(true);
            f.set(instance, value);
        } catch (Exception e) { throw new UnableToAccessFieldException(new String[0], e); }
    }

    public static Method findMethod(Class<?> clazz, String methodName, String methodObfName, Class<?>... parameterTypes) {
        Exception failed = null;
        for (String name : new String[] { methodName, methodObfName }) {
            if (name == null) continue;
            try {
                Method m = clazz.getDeclaredMethod(name, parameterTypes);
                m.setAccessible(true);
                return m;
            } catch (Exception e) { failed = e; }
        }
        throw new UnableToFindMethodException(new String[] { methodName, methodObfName }, failed);
    }
}
