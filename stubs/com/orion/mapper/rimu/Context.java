package com.orion.mapper.rimu;

/**
 * Stand-in for the mapping library's Context (an outside library of the program's
 * maker that no registry serves). Called members only.
 *
 * A node holding named children.
 */
public abstract class Context extends Referent {

    public int getType() {
        return CONTEXT;
    }

    /**
     * Returns the child that the moniker names (or this node for a moniker of
     * type {@link MonikerImpl#SELF}).
     *
     * @throws RimuError if there is no such child
     */
    public abstract Referent getReferent(MonikerImpl moniker) throws RimuError;
}
