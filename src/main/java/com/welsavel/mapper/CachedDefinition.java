package com.welsavel.mapper;

/**
 * A loaded definition kept by {@link Definition} with the modification time of
 * its file.
 */
class CachedDefinition {
    /** The definition's factory object. */
    Object value;
    /** Modification time of the definition file when it was loaded. */
    long stamp;
    /** Type of the definition. */
    int kind;
}
