/*
 * Mutable record of one loaded module: its name, entry class, provider string, requested platform,
 * the class loader that defined the class, and the folder it came from; setters do no validation.
 */
package ru.garmebex.spi.java;

import java.io.File;

import ru.garmebex.processor.enumeration.ArchType;
import ru.garmebex.processor.enumeration.OsType;

public class ModuleDefinition {
    private String name;
    private Class cls;
    /**
     * Provider string as passed to loadModule, which requires it to start with "JAVA".
     */
    private String provider;
    /**
     * Requested OS, with arch below; null matches any host in isSupported.
     */
    private OsType os;
    private ArchType arch;
    /**
     * Loader that defined cls; unloadModule closes it, after which it cannot load further classes
     * or resources from the jars.
     */
    private ClassLoader cl;
    private File mainFile;

    public ModuleDefinition(String name, Class cls, String provider, OsType os, ArchType arch, ClassLoader cl, File mainFile) {
        this.name = name;
        this.cls = cls;
        this.provider = provider;
        this.os = os;
        this.arch = arch;
        this.cl = cl;
        this.mainFile = mainFile;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Class getCls() {
        return cls;
    }

    public void setCls(Class cls) {
        this.cls = cls;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public OsType getOs() {
        return os;
    }

    public void setOs(OsType os) {
        this.os = os;
    }

    public ArchType getArch() {
        return arch;
    }

    public void setArch(ArchType arch) {
        this.arch = arch;
    }

    public ClassLoader getCl() {
        return cl;
    }

    public void setCl(ClassLoader cl) {
        this.cl = cl;
    }

    public File getMainFile() {
        return mainFile;
    }

    public void setMainFile(File mainFile) {
        this.mainFile = mainFile;
    }
}
