package org.androidannotations.api.b;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

public abstract class c {

    /**
     * Looked up once at class load; a missing method leaves the field null.
     */
    private static final Method a =
            a(SharedPreferences.Editor.class, "apply", new Class[0]);

    private static final Method c =
            a(SharedPreferences.Editor.class, "putStringSet", new Class[] { String.class, Set.class });

    private static final Method b =
            a(SharedPreferences.class, "getStringSet", new Class[] { String.class, Set.class });

    /**
     * Uses apply when it can be called. Any failure there, including a missing method, falls back
     * to commit.
     */
    public static void a(SharedPreferences.Editor editor) {
        try {
            a(a, editor);
        } catch (NoSuchMethodException e) {
            editor.commit();
        }
    }

    private static Method a(Class<?> target, String name, Class<?>[] paramTypes) {
        try {
            return target.getMethod(name, paramTypes);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * Turns a null method and every reflection failure into NoSuchMethodException, so callers have
     * one fallback path.
     */
    @SuppressWarnings("unchecked")
    public static <T> T a(Method cachedMethod, Object target, Object... args) throws NoSuchMethodException {
        if (cachedMethod == null) {
            throw new NoSuchMethodException();
        }
        try {
            return (T) cachedMethod.invoke(target, args);
        } catch (IllegalAccessException e) {
            throw new NoSuchMethodException(cachedMethod.getName());
        } catch (InvocationTargetException e) {
            throw new NoSuchMethodException(cachedMethod.getName());
        } catch (IllegalArgumentException e) {
            throw new NoSuchMethodException(cachedMethod.getName());
        }
    }
}
