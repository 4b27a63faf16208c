/*
 * Gives module jar classes their own URLClassLoader type, which the provider tests check for.
 */
package ru.garmebex.spi.java;

import java.net.URL;
import java.net.URLClassLoader;

public class ModuleJarClassLoader extends URLClassLoader {

    public ModuleJarClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }
}
