// Stand-in for the host program's module ru.garmebex.modulespi.
module ru.garmebex.modulespi {
    requires transitive ru.garmebex.api;
    requires transitive ru.garmebex.processor;

    exports ru.garmebex.spi;
}
