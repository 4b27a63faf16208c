// Stand-in for the host program's module ru.garmebex.api.
module ru.garmebex.api {
    exports ru.garmebex.api.module;
}
