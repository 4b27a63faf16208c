// Stand-in for the host program's module ru.garmebex.processor.
package ru.garmebex.processor.enumeration;

public enum OsType {
    LINUX, WINDOWS, MACOS;

    public boolean isCompatible(OsType other) {
        return this == other;
    }
}
