/*
 * Exercises ModuleLoaderProviderImpl against a real jar built once for the whole class. Setup
 * compiles Hello, which implements Module, and Plain, which does not, and packs both into
 * hello/hello.jar under a shared temp folder. Each test gets a fresh provider set up on that
 * folder for LINUX and X64. The tests then cover ServiceLoader lookup, platform matching, loading
 * and reloading, refused arguments and folders, and unloading.
 */
package ru.garmebex.spi.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ServiceLoader;
import java.util.spi.ToolProvider;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.garmebex.api.module.Module;
import ru.garmebex.processor.enumeration.ArchType;
import ru.garmebex.processor.enumeration.OsType;
import ru.garmebex.spi.ModuleLoaderProvider;

class ModuleLoaderProviderImplTest {
    @TempDir
    static Path dir;
    static File moduleDir;
    ModuleLoaderProviderImpl provider;

    @BeforeAll
    static void packModuleJar() throws Exception {
        // Both sources are in the default package, so the class name given to loadModule is just
        // Hello or Plain.
        Path hello = Files.writeString(dir.resolve("Hello.java"), "public class Hello implements ru.garmebex.api.module.Module {}");
        Path plain = Files.writeString(dir.resolve("Plain.java"), "public class Plain {}");
        // Finds the jar or folder the Module interface was loaded from, so that javac can compile
        // Hello against it.
        String api = Path.of(Module.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        String classes = dir.resolve("classes").toString();
        assertEquals(0, run("javac", "-cp", api, "-d", classes, hello.toString(), plain.toString()));
        moduleDir = Files.createDirectory(dir.resolve("hello")).toFile();
        // -C classes . packs the whole classes folder, so hello.jar holds both Hello.class and
        // Plain.class at its root.
        assertEquals(0, run("jar", "cf", new File(moduleDir, "hello.jar").toString(), "-C", classes, "."));
    }

    /**
     * Runs a JDK tool inside this process and returns its exit code, where 0 means success; on a
     * runtime without the tool, orElseThrow fails the setup.
     */
    static int run(String tool, String... args) {
        return ToolProvider.findFirst(tool).orElseThrow().run(System.out, System.err, args);
    }

    @BeforeEach
    void init() throws Exception {
        provider = new ModuleLoaderProviderImpl();
        provider.init(dir.toFile(), OsType.LINUX, ArchType.X64, false);
    }

    @Test
    void serviceLoaderFindsProviderNamedJava() {
        // ServiceLoader.load requires the calling module to declare that it uses the service;
        // addUses adds that at run time, and does nothing when the tests run unnamed on the class
        // path.
        getClass().getModule().addUses(ModuleLoaderProvider.class);
        ModuleLoaderProvider found = ServiceLoader.load(ModuleLoaderProvider.class).findFirst().orElseThrow();
        assertInstanceOf(ModuleLoaderProviderImpl.class, found);
        assertEquals("java", found.getName());
    }

    @Test
    void isSupportedComparesWithInit() {
        // A null os or arch adds no constraint, but a given one must match the LINUX and X64
        // passed to init. The provider string JAVA17 is accepted, and lowercase java is not.
        assertTrue(provider.isSupported("JAVA", null, null));
        assertTrue(provider.isSupported("JAVA17", OsType.LINUX, ArchType.X64));
        assertFalse(provider.isSupported("java", null, null));
        assertFalse(provider.isSupported("JAVA", OsType.WINDOWS, null));
        assertFalse(provider.isSupported("JAVA", null, ArchType.ARM64));
    }

    @Test
    void loadModuleAndGetInstance() throws Exception {
        provider.loadModule("hello", "Hello", "JAVA", null, null, moduleDir);
        Module first = provider.getInstance("hello");
        assertEquals("Hello", first.getClass().getName());
        assertInstanceOf(ModuleJarClassLoader.class, first.getClass().getClassLoader());
        // Every getInstance call must yield a new object rather than a cached one.
        assertNotSame(first, provider.getInstance("hello"));

        // Loading the same name again replaces the module with a new loader, so Hello becomes a
        // different Class object.
        provider.loadModule("hello", "Hello", "JAVA", null, null, moduleDir);
        assertNotSame(first.getClass(), provider.getInstance("hello").getClass());
        // The loader of the first load is closed after the reload, so even Plain from the same jar
        // can no longer be found through it.
        assertThrows(ClassNotFoundException.class, () -> first.getClass().getClassLoader().loadClass("Plain"));
    }

    @Test
    void loadModuleRefusesBadArguments() {
        // A blank module name, an empty class name and an os other than the LINUX given to init
        // are each refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> provider.loadModule(" ", "Hello", "JAVA", null, null, moduleDir));
        assertThrows(IllegalArgumentException.class, () -> provider.loadModule("hello", "", "JAVA", null, null, moduleDir));
        assertThrows(IllegalArgumentException.class, () -> provider.loadModule("hello", "Hello", "JAVA", OsType.MACOS, null, moduleDir));
    }

    @Test
    void loadModuleRefusesFoldersAndClassesWithoutModule() throws Exception {
        // A missing folder and an empty one both give the "folder ... is empty" message.
        assertLoadFails("folder missing is empty", "Hello", dir.resolve("missing").toFile());
        assertLoadFails("folder empty is empty", "Hello", Files.createDirectory(dir.resolve("empty")).toFile());
        Path noJar = Files.createDirectory(dir.resolve("nojar"));
        Files.writeString(noJar.resolve("Hello.class"), "");
        assertLoadFails("error when load Module x: ", "Hello", noJar.toFile());
        assertLoadFails("error when load Module x: ", "Missing", moduleDir);
        Path plainJar = Files.copy(moduleDir.toPath().resolve("hello.jar"), Files.createDirectory(dir.resolve("plain")).resolve("plain.jar"));
        // Plain loads but does not implement Module, so the load fails as wrong type. The check
        // that follows confirms the jar is no longer held open after that failure.
        assertLoadFails("error when load Module x: wrong type", "Plain", plainJar.getParent().toFile());
        // isOpen reads /proc/self/fd, so this check only works on Linux.
        assertFalse(isOpen(plainJar));
    }

    /**
     * Besides the message prefix, every failed load must leave no module x behind, which
     * getInstance reports as "module x not exist".
     */
    void assertLoadFails(String messageStart, String className, File folder) {
        Exception e = assertThrows(Exception.class, () -> provider.loadModule("x", className, "JAVA", null, null, folder));
        assertTrue(e.getMessage().startsWith(messageStart), e.getMessage());
        assertEquals("module x not exist", assertThrows(Exception.class, () -> provider.getInstance("x")).getMessage());
    }

    /**
     * Reports whether any open descriptor of this process refers to the file. Descriptors that
     * vanish or cannot be resolved during the listing, including the listing's own, count as not
     * matching.
     */
    static boolean isOpen(Path file) throws IOException {
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            return fds.anyMatch(fd -> {
                try {
                    return Files.isSameFile(fd, file);
                } catch (IOException e) {
                    return false;
                }
            });
        }
    }

    @Test
    void unloadModuleClosesLoaderAndStopUnloadsAll() throws Exception {
        provider.loadModule("a", "Hello", "JAVA", null, null, moduleDir);
        provider.loadModule("b", "Hello", "JAVA", null, null, moduleDir);
        ClassLoader loader = provider.getInstance("a").getClass().getClassLoader();
        provider.unloadModule("a");
        // A second unload of the same name must not throw.
        provider.unloadModule("a");
        // The unload closed this loader, so Plain, never loaded before, cannot be found through
        // it.
        assertThrows(ClassNotFoundException.class, () -> loader.loadClass("Plain"));
        assertThrows(Exception.class, () -> provider.getInstance("a"));

        // stop must also unload b, the only module still loaded.
        provider.stop();
        assertThrows(Exception.class, () -> provider.getInstance("b"));
    }
}
