package com.orion.mapper.rimu;

/**
 * Stand-in for the mapping library's MonikerImpl (an outside library of the program's
 * maker that no registry serves). Called members only.
 *
 * The name of a step along a path: a child's name, or the node itself.
 */
public class MonikerImpl {

    public static final int SELF = 1;
    public static final int NAME = 2;

    private final String name;
    private final int type;

    public MonikerImpl(String name, int type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }
}
