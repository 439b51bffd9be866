package com.dorbefen.locationmanager.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import logging.Logger;

/**
 * Helper class for advanced reflection and field access.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class ReflectionHelper {

    // Keyed by "declaringOrQueriedClassName.member"; entries are never removed, so each lookup is
    // paid once per key for the process lifetime.
    public static final ConcurrentHashMap<String, Field> fieldCache = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<String, Constructor<?>> constructorCache = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<String, FieldAccessor> fieldAccessorCache = new ConcurrentHashMap<>();
    // One monitor object per key, never removed, so callers synchronizing on the same key always
    // share the same object.
    public static final ConcurrentHashMap<String, Object> locks = new ConcurrentHashMap<>();

    /**
     * Accessor interface for getting/setting field values.
     */
    @FunctionalInterface
    public interface FieldAccessor {
        Object get(Object target);
        /**
         * Accessors written as lambdas are read-only; only ReflectiveFieldAccessor overrides set.
         */
        default void set(Object target, Object value) {
            throw new UnsupportedOperationException("set not supported");
        }
    }

    /**
     * Invoker interface for calling constructors.
     */
    @FunctionalInterface
    public interface ConstructorInvoker {
        Object invoke(Object... args);
    }

    /**
     * Chained accessor for nested field access.
     */
    @FunctionalInterface
    public interface ChainedAccessor {
        Object invoke(Object target);
    }

    /**
     * Provider interface for constants.
     */
    @FunctionalInterface
    public interface ConstantProvider {
        Object invoke(Object... args);
    }

    /**
     * Creates a ChainedAccessor from a FieldAccessor.
     */
    public static ChainedAccessor lift(FieldAccessor accessor) {
        return target -> accessor.get(target);
    }

    /**
     * Creates a ChainedAccessor that composes two FieldAccessors.
     */
    public static ChainedAccessor createChainedAccessor(FieldAccessor first, FieldAccessor second) {
        return new FieldChainAccessor(first, second);
    }

    /**
     * Creates a ChainedAccessor that composes a ChainedAccessor with a FieldAccessor.
     */
    public static ChainedAccessor createChainedAccessor(ChainedAccessor first, FieldAccessor second) {
        return target -> {
            Object result = first.invoke(target);
            // A null intermediate value short-circuits to null instead of passing null to the
            // second accessor.
            return result == null ? null : second.get(result);
        };
    }

    /**
     * Returns a ChainedAccessor that always returns null.
     */
    public static ChainedAccessor nullChainedAccessor() {
        return target -> null;
    }

    /**
     * Gets or creates an object lock for the given key.
     */
    public static Object getOrCreateLock(String key) {
        // computeIfAbsent is atomic, so concurrent callers with the same key cannot end up holding
        // different lock objects.
        return locks.computeIfAbsent(key, k -> new Object());
    }

    /**
     * Creates a ConstructorInvoker for the given class and parameter types.
     */
    public static ConstructorInvoker createConstructorInvoker(Class<?> clazz, Class<?>... paramTypes) {
        // The key includes the parameter list so overloads stay distinct, e.g. "com.x.Foo.[int,
        // class java.lang.String]".
        String cacheKey = clazz.getName() + "." + Arrays.toString(paramTypes);
        // Only the Constructor is cached; a new invoker wrapper is built on every call.
        return createConstructorInvoker(getOrCompute(constructorCache, cacheKey, k -> {
            try {
                return clazz.getDeclaredConstructor(paramTypes);
            } catch (NoSuchMethodException e) {
                // Thrown inside computeIfAbsent, so nothing is cached and the next call retries
                // the lookup.
                throw new RuntimeException("Constructor not found in " + clazz.getName(), e);
            }
        }));
    }

    /**
     * Creates a ConstructorInvoker from an existing Constructor.
     */
    public static ConstructorInvoker createConstructorInvoker(Constructor<?> constructor) {
        return new ReflectiveConstructorInvoker(constructor);
    }

    /**
     * Creates a FieldAccessor for the given Field.
     */
    public static FieldAccessor createFieldAccessor(Field field) {
        // Keyed by the declaring class, whereas the name-based overload keys by the queried class;
        // both share fieldAccessorCache.
        String cacheKey = field.getDeclaringClass().getName() + "." + field.getName();
        return getOrCompute(fieldAccessorCache, cacheKey, k -> new ReflectiveFieldAccessor(field));
    }

    /**
     * Creates a ConstantProvider that always returns the given constant.
     */
    public static ConstantProvider createConstantProvider(Class<?> clazz, Object constant) {
        return new FixedConstantProvider(constant);
    }

    /**
     * Gets the value of a field from the given object by field name.
     */
    public static Object getFieldValue(Object obj, String fieldName) {
        return createFieldAccessor(obj.getClass(), fieldName).get(obj);
    }

    /**
     * Gets the value of a field from the given object by field name, checked against the given type.
     */
    public static <T> T getFieldValue(Object obj, String fieldName, Class<T> resultType) {
        Object result = getFieldValue(obj, fieldName);
        // Null passes through for any resultType, since there is no value whose type could be
        // checked.
        if (result == null) return null;
        // Checked explicitly because the unchecked (T) cast below is erased and would not fail
        // here.
        if (!resultType.isInstance(result)) {
            throw new ClassCastException("Field " + fieldName + " value is not of type " + resultType.getName());
        }
        return (T) result;
    }

    /**
     * Sets the value of a field on the given object.
     */
    public static void setFieldValue(Object obj, String fieldName, Object value) {
        createFieldAccessor(obj.getClass(), fieldName).set(obj, value);
    }

    /**
     * Creates a FieldAccessor for the given class and field name.
     */
    public static FieldAccessor createFieldAccessor(Class<?> clazz, String fieldName) {
        // A field inherited from a superclass gets a separate entry per subclass queried, since
        // the key uses the queried class name.
        String cacheKey = clazz.getName() + "." + fieldName;
        return getOrCompute(fieldAccessorCache, cacheKey, k -> {
            try {
                return new ReflectiveFieldAccessor(findField(clazz, fieldName));
            } catch (NoSuchFieldException e) {
                // Thrown inside computeIfAbsent, so nothing is cached and the lookup and this log
                // repeat on every call.
                Logger.error("Field not found: ", fieldName, " in ", clazz.getName(), e);
                throw new RuntimeException("Field not found in " + clazz.getName(), e);
            }
        });
    }

    public static <K, V> V getOrCompute(ConcurrentHashMap<K, V> map, K key, ValueFactory<K, V> factory) {
        // The factory runs at most once per absent key and must not modify the same map.
        return map.computeIfAbsent(key, factory::apply);
    }

    public interface ValueFactory<T, R> {
        R apply(T key);
    }

    public static class ReflectiveFieldAccessor implements FieldAccessor {
        public final Field field;

        public ReflectiveFieldAccessor(Field field) {
            this.field = field;
            // Done once at construction so every later get/set skips access checks; this can throw
            // if the runtime refuses access.
            field.setAccessible(true);
        }

        @Override
        public Object get(Object target) {
            try {
                // Field.get ignores target for static fields; for instance fields target must be
                // non-null and of the declaring type.
                return field.get(target);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Field get failed: " + field.getName(), e);
            }
        }

        @Override
        public void set(Object target, Object value) {
            try {
                field.set(target, value);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Field set failed: " + field.getName(), e);
            }
        }
    }

    public static class ReflectiveConstructorInvoker implements ConstructorInvoker {
        public final Constructor<?> constructor;

        public ReflectiveConstructorInvoker(Constructor<?> constructor) {
            this.constructor = constructor;
            constructor.setAccessible(true);
        }

        @Override
        public Object invoke(Object... args) {
            try {
                // Any failure is wrapped, including exceptions thrown by the constructor body
                // itself.
                return constructor.newInstance(args);
            } catch (Exception e) {
                // Reports 0 arguments when args is null.
                throw new RuntimeException("Constructor invocation failed: " + constructor + " with " + (args == null ? 0 : args.length) + " args", e);
            }
        }
    }

    public static class FixedConstantProvider implements ConstantProvider {
        public final Object value;

        public FixedConstantProvider(Object value) {
            this.value = value;
        }

        @Override
        public Object invoke(Object... args) {
            return value;
        }
    }

    public static class FieldChainAccessor implements ChainedAccessor {
        public final FieldAccessor first;
        public final FieldAccessor second;

        public FieldChainAccessor(FieldAccessor first, FieldAccessor second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public Object invoke(Object target) {
            Object result = first.get(target);
            return result == null ? null : second.get(result);
        }
    }

    public static class Replacements {}

    /**
     * Looks up a declared field on the class or any of its superclasses.
     */
    public static Field findField(Class<?> clazz, String fieldName) throws NoSuchFieldException {
        Class<?> current = clazz;
        // Walks from the most derived class upward, so a shadowing field in a subclass wins;
        // interfaces are not searched.
        while (current != null) {
            try {
                return current.getDeclaredField(fieldName);
            } catch (NoSuchFieldException e) {
                // getSuperclass returns null past Object, which ends the loop.
                current = current.getSuperclass();
            }
        }
        throw new NoSuchFieldException("Field " + fieldName + " not found in " + clazz.getName() + " hierarchy");
    }

}
