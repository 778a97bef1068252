package com.orion.mapper.rimu;

/**
 * Stand-in for the mapping library's Ref (an outside library of the program's
 * maker that no registry serves). Called members only.
 *
 * A node holding a value.
 */
public abstract class Ref extends Referent {

    public int getType() {
        return VALUE;
    }

    public abstract ValueObject getReferentValue();

    public abstract void setReferentValue(String value) throws RimuError;
}
