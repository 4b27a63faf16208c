// Stand-in for the host program's module ru.garmebex.api.
package ru.garmebex.api.module;

public interface Module {
}
