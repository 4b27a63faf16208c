/*
 * Checks that ModuleClassLoader serves a class from its name map when the parent cannot find it,
 * and throws ClassNotFoundException for a name that is in neither. The platform loader cannot see
 * test classes, so mapped.Name can only come from the map.
 */
package ru.garmebex.spi.java;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ModuleClassLoaderTest {

    @Test
    void servesMappedClassOnceParentFails() throws Exception {
        ModuleClassLoader loader = new ModuleClassLoader(ClassLoader.getPlatformClassLoader(), Map.of("mapped.Name", getClass()));
        assertSame(getClass(), loader.loadClass("mapped.Name"));
        assertThrows(ClassNotFoundException.class, () -> loader.loadClass("other.Name"));
    }
}
