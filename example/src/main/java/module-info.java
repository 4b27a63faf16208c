/**
 * Reads the SPI module and declares ServiceLoader lookups of loader providers.
 */
module ru.garmebex.example {
    requires ru.garmebex.modulespi;

    uses ru.garmebex.spi.ModuleLoaderProvider;
}
