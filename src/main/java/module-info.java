/**
 * Declares the plugin module that exports its package and registers ModuleLoaderProviderImpl as
 * the ModuleLoaderProvider service implementation.
 */
module ru.garmebex.modulespi.java {
    requires ru.garmebex.modulespi;
    requires ru.garmebex.api;
    requires ru.garmebex.utils;
    requires ru.garmebex.processor;
    requires org.apache.logging.log4j;

    exports ru.garmebex.spi.java;
    provides ru.garmebex.spi.ModuleLoaderProvider
            with ru.garmebex.spi.java.ModuleLoaderProviderImpl;
}
