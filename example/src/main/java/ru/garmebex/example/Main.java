/*
 * Drives one ModuleLoaderProvider through init, loadModule, getInstance, unloadModule and stop, in
 * that order. The folder's parent is the root passed to init, and the folder's name is the single
 * key shared by the load, lookup and unload calls. Any exception from that sequence prints only
 * its message and exits with status 1.
 */
package ru.garmebex.example;

import java.io.File;
import java.util.ServiceLoader;

import ru.garmebex.api.module.Module;
import ru.garmebex.processor.enumeration.ArchType;
import ru.garmebex.processor.enumeration.OsType;
import ru.garmebex.spi.ModuleLoaderProvider;

/**
 * Does the host's part: takes a module folder and a class name, finds the "java" provider, loads
 * the folder as the module named after it, prints a new instance, then unloads it and stops.
 */
public class Main {

    public static void main(String[] args) {
        // Making the path absolute matters because a bare argument such as hello would otherwise
        // give getParentFile a null result for init.
        File folder = new File(args[0]).getAbsoluteFile();
        // This lookup sits outside the try, so if no provider is named java, orElseThrow's
        // NoSuchElementException ends main with a stack trace, not exit status 1.
        ModuleLoaderProvider provider = ServiceLoader.load(ModuleLoaderProvider.class).stream()
                .map(ServiceLoader.Provider::get)
                .filter(p -> "java".equals(p.getName()))
                .findFirst()
                .orElseThrow();
        try {
            provider.init(folder.getParentFile(), OsType.LINUX, ArchType.X64, false);
            provider.loadModule(folder.getName(), args[1], "JAVA", null, null, folder);
            Module module = provider.getInstance(folder.getName());
            System.out.println(module.getClass().getName() + " loaded by " + module.getClass().getClassLoader());
            provider.unloadModule(folder.getName());
            provider.stop();
        } catch (Exception e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }
}
