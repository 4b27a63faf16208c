/*
 * Loads a module's entry class from the jar files directly inside a folder, giving each load its
 * own class loader, and records it in a concurrent map by module name once one instance can be
 * created and cast to Module. init must run first, since it stores the host OS and architecture
 * that isSupported, and so loadModule, compares requests against. getInstance builds a new
 * instance from the stored class on every call. unloadModule drops an entry and closes its loader;
 * loadModule does the same to any earlier entry of that name, and stop does it for all.
 */
package ru.garmebex.spi.java;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.garmebex.api.module.Module;
import ru.garmebex.processor.enumeration.ArchType;
import ru.garmebex.processor.enumeration.OsType;
import ru.garmebex.spi.ModuleLoaderProvider;

public class ModuleLoaderProviderImpl implements ModuleLoaderProvider {
    private final Logger logger = LogManager.getLogger(this.getClass());
    public static final String MODULE = "java";
    public static final String EXTERNAL = MODULE + "External";
    public static final String INTERNAL = MODULE + "Internal";
    public static final String FLOW_CONTROLLER = MODULE + "FlowController";
    public static final String CONFIGURATION_CONTROLLER = MODULE + "ConfigurationController";

    private Map<String, Class> mapApi;
    /**
     * Concurrent because getInstance and unloadModule read and change it without the lock that
     * loadModule holds.
     */
    private final Map<String, ModuleDefinition> moduleDefinitionMap;
    private OsType os;
    private ArchType arch;

    public ModuleLoaderProviderImpl() throws Exception {

        // Takes the resource URL of Module's package and drops every "module/" from it; the result
        // is only logged, and a failure here fails construction.
        URL urlApi = new URL(Module.class.getResource("").toString().replaceAll("module/", ""));

        mapApi = new HashMap<>();

        logger.debug(urlApi.toString());

        moduleDefinitionMap = new ConcurrentHashMap<>();

    }

    @Override
    public boolean init(File path, OsType os, ArchType arch, boolean lazy) {
        // Only stores the host platform; path and lazy are unused and the result is always true.
        this.os = os;
        this.arch = arch;
        return true;
    }

    @Override
    public boolean isSupported(String provider, OsType os, ArchType arch) {
        // Example: provider "JAVA" with os null passes the OS test whatever the host; provider
        // "java" fails, as the prefix check is case-sensitive.
        return provider.startsWith("JAVA") && (os == null || os.isCompatible(this.os)) && (arch == null || arch.isCompatible(this.arch));
    }

    @Override
    public synchronized void loadModule(String moduleName, String className, String provider, OsType os, ArchType arch, File mainFile) throws Exception {
        if (moduleName == null || moduleName.isBlank())
            throw new IllegalArgumentException("moduleName");
        if (className == null || className.isBlank())
            throw new IllegalArgumentException("className");
        // Null is rejected here because isSupported would throw on it.
        if (provider == null || !isSupported(provider, os, arch))
            throw new IllegalArgumentException("provider");
        Objects.requireNonNull(mainFile);

        logger.debug("start loadModule");

        // listFiles gives null for a non-directory or unreadable path, which fails the same way as
        // an empty folder.
        File[] children = mainFile.listFiles();
        if (children == null || children.length == 0) {
            String error = String.format("folder %s is empty", mainFile.getName());
            throw new Exception(error);
        }

        // With no jar present classLoader is null; loadModuleJava then catches the
        // NullPointerException and returns null, and check fails on the null class.
        ClassLoader classLoader = createClassLoader(children);

        Class<?> cls = loadModuleJava(classLoader, className);

        boolean checked;
        try {
            // On failure the new loader is closed before rethrowing, so the jars of a rejected
            // load are not left open.
            checked = check(moduleName, cls);
        } catch (Throwable e) {
            if (classLoader != null) ((URLClassLoader) classLoader).close();
            throw e;
        }
        if (checked) {

            // A module of the same name is unloaded first, closing its loader, so a reload
            // replaces it.
            unloadModule(moduleName);
            moduleDefinitionMap.put(moduleName, new ModuleDefinition(
                moduleName,
                cls,
                provider,
                os,
                arch,
                classLoader,
                mainFile)
            );

            logger.debug("stop loadModule");
        } else {
            throw new Exception(String.format("module %s class %s check error", moduleName, className));
        }
    }

    private ClassLoader createClassLoader(File[] files) {
        logger.debug("start createClassLoader");

        ClassLoader result = null;
        List<URL> urls = new ArrayList<>();

        for (File file : files) {
            // Subfolders are not searched; only non-directory entries ending in ".jar" count.
            if (!file.isDirectory() && file.getName().endsWith(".jar")) {
                try {
                    urls.add(file.toURL());
                } catch (MalformedURLException e) {
                    logger.warn("error module load {}", e.getMessage(), e);
                }
            }
        }

        if (urls.isEmpty()) return result;

        result = createClassLoaderForModule(urls.toArray(new URL[1]));

        logger.debug("stop createClassLoader");

        return result;
    }

    private ClassLoader createClassLoaderForModule(URL[] urls) {
        // Parent is the platform class loader, not the loader of this class.
        return new ModuleJarClassLoader(urls, ClassLoader.getPlatformClassLoader());
    }

    private Class<?> loadModuleJava(ClassLoader classLoader, String className) {
        Class<?> result = null;

        try {
            // Throwable is caught so errors such as NoClassDefFoundError also end in a null
            // result.
            result = classLoader.loadClass(className);
        } catch (Throwable e) {
            logger.warn("error {} not load {}", className, e);
        }

        return result;
    }

    private boolean check(String moduleName, Class<?> cls) throws Exception {
        // The instance is created only as a test and discarded; this returns true or throws.
        getInstance(moduleName, cls);
        return true;
    }

    private Module getInstance(String moduleName, Class<?> cls) throws Exception {
        Module module = null;

        try {
            // Needs an accessible no-argument constructor; any Exception here, including "wrong
            // type", is rewrapped, e.g. "error when load Module foo: wrong type".
            Object obj = cls.newInstance();
            // A class that does not implement Module leaves module null and is reported as "wrong
            // type".
            if (obj instanceof Module) module = (Module) obj;

            if (obj == null || module == null) {
                throw new Exception("wrong type");
            }
        } catch (Exception e) {
            throw new Exception(String.format("error when load Module %s: %s", moduleName, e.getMessage()), e);
        }
        return module;
    }

    @Override
    public Module getInstance(String moduleName) throws Exception {
        if (moduleName == null || moduleName.isBlank())
            throw new IllegalArgumentException("moduleName");

        ModuleDefinition moduleDefinition = moduleDefinitionMap.get(moduleName);
        if (moduleDefinition == null) {
            throw new Exception(String.format("module %s not exist", moduleName));
        }

        return getInstance(moduleDefinition.getName(), moduleDefinition.getCls());
    }

    @Override
    public void unloadModule(String moduleName) {
        if (moduleName == null || moduleName.isBlank()) {
            throw new IllegalArgumentException("moduleName");
        }

        // Removing first means the entry is gone even if closing fails; an unknown name just
        // returns, and an IOException is only printed.
        ModuleDefinition moduleDefinition = moduleDefinitionMap.remove(moduleName);
        if (moduleDefinition == null)
            return;

        try {
            ((URLClassLoader) moduleDefinition.getCl()).close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stop() {
        // unloadModule removes from this map while it is being iterated, which the weakly
        // consistent iterators of ConcurrentHashMap allow without ConcurrentModificationException.
        moduleDefinitionMap.values().forEach(md -> unloadModule(md.getName()));
        moduleDefinitionMap.clear();
    }

    @Override
    public String getName() {
        return MODULE;
    }
}
