// Stand-in for the host program's module ru.garmebex.modulespi.
package ru.garmebex.spi;

import java.io.File;

import ru.garmebex.api.module.Module;
import ru.garmebex.processor.enumeration.ArchType;
import ru.garmebex.processor.enumeration.OsType;

public interface ModuleLoaderProvider {
    boolean init(File path, OsType os, ArchType arch, boolean lazy);

    boolean isSupported(String provider, OsType os, ArchType arch);

    void loadModule(String moduleName, String className, String provider, OsType os, ArchType arch, File mainFile) throws Exception;

    Module getInstance(String moduleName) throws Exception;

    void unloadModule(String moduleName);

    void stop();

    String getName();
}
