// Stand-in for the host program's module ru.garmebex.processor.
package ru.garmebex.processor.enumeration;

public enum ArchType {
    X86, X64, ARM64;

    public boolean isCompatible(ArchType other) {
        return this == other;
    }
}
