package com.orion.mapper.rimu;

/**
 * Stand-in for the mapping library's Referent (an outside library of the program's
 * maker that no registry serves). Called members only.
 *
 * A node of a document as the mapper sees it; its type is one of VALUE (a
 * {@link Ref}), CONTEXT (a {@link Context}) or COLLECTION (a {@link Collection}).
 */
public abstract class Referent {

    public static final int VALUE = 1;
    public static final int CONTEXT = 2;
    public static final int COLLECTION = 3;

    public abstract int getType();

    public abstract String getName();

    /** The node's text as it stands in its document. */
    public abstract String getEncodedValue();

    public static String getEncodedValue(Referent referent) {
        return referent.getEncodedValue();
    }
}
