/*
 * Class loader whose findClass, reached once parent delegation has failed, first returns a class
 * registered under the requested name in the map given to the constructor, and otherwise defers to
 * the inherited lookup.
 */
package ru.garmebex.spi.java;

import java.security.SecureClassLoader;
import java.util.Map;

public class ModuleClassLoader extends SecureClassLoader {
    private Map<String, Class> godfatherClassMap;

    public ModuleClassLoader(ClassLoader parent, Map<String, Class> godfatherClassMap) {
        super(parent);
        this.godfatherClassMap = godfatherClassMap;
    }

    private Class getClassFromGodfather(String name) {
        if (name == null || name.isBlank() || godfatherClassMap == null || godfatherClassMap.isEmpty()) {
            return null;
        }
        return godfatherClassMap.get(name);
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        Class c = getClassFromGodfather(name);
        // Without a map entry the inherited findClass throws ClassNotFoundException.
        return (c == null) ? super.findClass(name) : c;
    }
}
