// Stand-in for the host program's module ru.garmebex.utils: this plug-in requires it and uses
// nothing of it.
module ru.garmebex.utils {
}
