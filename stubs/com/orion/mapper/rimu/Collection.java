package com.orion.mapper.rimu;

/**
 * Stand-in for the mapping library's Collection (an outside library of the program's
 * maker that no registry serves). Called members only.
 *
 * A node holding repeats, addressed by index.
 */
public abstract class Collection extends Referent {

    public int getType() {
        return COLLECTION;
    }

    public abstract int getSize();

    /**
     * @throws RimuError if the index is out of range
     */
    public abstract Referent getReferent(int index) throws RimuError;
}
