// Stand-in for the host program's module ru.garmebex.processor.
module ru.garmebex.processor {
    exports ru.garmebex.processor.enumeration;
}
