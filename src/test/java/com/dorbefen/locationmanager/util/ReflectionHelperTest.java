/*
 * Pins ReflectionHelper's behaviour through small nested classes: reading and writing private and
 * inherited fields by name, invokers for private constructors and how their failures are wrapped,
 * chained field accessors that give null on a null link, locks shared per key, and constant
 * providers.
 */
package com.dorbefen.locationmanager.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.dorbefen.locationmanager.util.ReflectionHelper.ChainedAccessor;
import com.dorbefen.locationmanager.util.ReflectionHelper.ConstructorInvoker;
import com.dorbefen.locationmanager.util.ReflectionHelper.FieldAccessor;

import java.lang.reflect.InvocationTargetException;

import org.junit.Test;

public class ReflectionHelperTest {

    /**
     * Base and Child give a private field declared only on the superclass, so a lookup by name is
     * tested on an inherited field.
     */
    static class Base {
        private String name = "base";
    }

    static class Child extends Base {
        private int count;

        /**
         * The private constructor and its check let the invoker test cover both a successful call
         * and a constructor that throws.
         */
        private Child(int count) {
            if (count < 0) throw new IllegalArgumentException("negative");
            this.count = count;
        }
    }

    /**
     * Holder supplies the first link of the chained accessor test; its child starts as Child(3),
     * so the chain reads 3.
     */
    static class Holder {
        private Child child = new Child(3);
    }

    @Test
    public void readsAndWritesFieldsByName() throws Exception {
        Child child = new Child(2);
        // name is declared on Base but read through a Child, so the lookup has to reach the
        // superclass.
        assertEquals("base", ReflectionHelper.getFieldValue(child, "name"));
        ReflectionHelper.setFieldValue(child, "name", "renamed");
        assertEquals("renamed", ReflectionHelper.getFieldValue(child, "name", String.class));
        assertEquals(2, ReflectionHelper.createFieldAccessor(Child.class.getDeclaredField("count")).get(child));

        // With a type given, a stored value of another type (an Integer here) fails with
        // ClassCastException, while null passes as any type.
        assertThrows(ClassCastException.class, () -> ReflectionHelper.getFieldValue(child, "count", String.class));
        ReflectionHelper.setFieldValue(child, "name", null);
        assertNull(ReflectionHelper.getFieldValue(child, "name", Integer.class));
        // A missing field surfaces as an unchecked RuntimeException whose cause is the
        // NoSuchFieldException.
        RuntimeException missing = assertThrows(RuntimeException.class, () -> ReflectionHelper.getFieldValue(child, "missing"));
        assertEquals(NoSuchFieldException.class, missing.getCause().getClass());
    }

    @Test
    public void createsObjectsThroughConstructorInvokers() {
        ConstructorInvoker invoker = ReflectionHelper.createConstructorInvoker(Child.class, int.class);
        assertEquals(7, ((Child) invoker.invoke(7)).count);

        // A constructor that throws surfaces as a RuntimeException wrapping
        // InvocationTargetException, not as the IllegalArgumentException itself.
        RuntimeException failed = assertThrows(RuntimeException.class, () -> invoker.invoke(-1));
        assertEquals(InvocationTargetException.class, failed.getCause().getClass());
        // An unknown signature fails when the invoker is created, not when it is called, and the
        // message names the class.
        RuntimeException missing = assertThrows(RuntimeException.class,
            () -> ReflectionHelper.createConstructorInvoker(Child.class, String.class));
        assertEquals("Constructor not found in " + Child.class.getName(), missing.getMessage());
    }

    @Test
    public void chainedAccessorsReadNestedFieldsAndStopAtNull() {
        FieldAccessor child = ReflectionHelper.createFieldAccessor(Holder.class, "child");
        FieldAccessor count = ReflectionHelper.createFieldAccessor(Child.class, "count");
        // Both chains read holder.child.count. direct uses the child accessor as it is, while
        // lifted passes it through lift first.
        ChainedAccessor direct = ReflectionHelper.createChainedAccessor(child, count);
        ChainedAccessor lifted = ReflectionHelper.createChainedAccessor(ReflectionHelper.lift(child), count);
        Holder holder = new Holder();
        assertEquals(3, direct.invoke(holder));
        assertEquals(3, lifted.invoke(holder));

        // With the first link null, both chains give null instead of throwing.
        holder.child = null;
        assertNull(direct.invoke(holder));
        assertNull(lifted.invoke(holder));
        assertNull(ReflectionHelper.nullChainedAccessor().invoke(holder));
    }

    @Test
    public void locksAreSharedPerKey() {
        // The same key gives the same lock object, and different keys give different ones.
        assertSame(ReflectionHelper.getOrCreateLock("a"), ReflectionHelper.getOrCreateLock("a"));
        assertNotSame(ReflectionHelper.getOrCreateLock("a"), ReflectionHelper.getOrCreateLock("b"));
    }

    @Test
    public void constantProvidersGiveTheirValue() {
        // The constant comes back whatever arguments invoke gets.
        assertEquals("v", ReflectionHelper.createConstantProvider(String.class, "v").invoke(1, 2));
    }
}
