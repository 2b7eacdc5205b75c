package ru.pelraro.mrgservice;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * Reflection helpers for optional classes.
 */
public final class MRGSReflection {

    private MRGSReflection() {
    }

    public static boolean isClassExists(String className) {
        try {
            // forName also initializes the class. LinkageError covers a class that is present but
            // whose dependencies are missing or whose static initializer fails.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /**
     * Builds className through its no-arg constructor, private ones included. The wrapper holds
     * null when that fails.
     */
    public static ReflectionInstance createDeclaredInstance(String className) {
        try {
            Constructor<?> constructor = Class.forName(className).getDeclaredConstructor();
            // Lets private constructors be used, as for singletons.
            constructor.setAccessible(true);
            return new ReflectionInstance(constructor.newInstance());
        } catch (Exception | LinkageError e) {
            MRGSLog.error("MRGSReflection cannot create " + className, e);
            // Callers must check getOriginalInstance() for null.
            return new ReflectionInstance(null);
        }
    }

    /**
     * The value of a field declared by obj's class or a superclass, or null.
     */
    public static Object getField(Object obj, String name) {
        // obj must not be null. The search runs from the class up to Object, and the first field
        // with the name wins, so a subclass field hides a superclass one.
        for (Class<?> type = obj.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(obj);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (Exception e) {
                // Any failure other than a missing field stops the search. The null result cannot
                // be told apart from a field holding null.
                return null;
            }
        }
        return null;
    }

    public static final class ReflectionInstance {
        private final Object instance;

        ReflectionInstance(Object instance) {
            this.instance = instance;
        }

        public Object getOriginalInstance() {
            return instance;
        }
    }
}
