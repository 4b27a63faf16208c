package ru.garmebex.spi.java;

import java.net.URL;
import java.net.URLClassLoader;

public class ModuleClassLoader2 extends URLClassLoader {

    public ModuleClassLoader2(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }
}
