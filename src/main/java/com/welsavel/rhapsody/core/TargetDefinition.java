/*
 * Wraps a Definition as a target: its name, version, GUID and files are copied into the
 * superclass, while obsolete state is read and set on the wrapped definition, so both stay in
 * step.
 */
package com.welsavel.rhapsody.core;

public class TargetDefinition extends Definition
{
    private Definition definition;

    public TargetDefinition(Definition definition)
    {
        super(definition.getDefinitionName(), definition.getVersion(), definition.getGUID(),
            definition.getDefinitionFile(), definition.getSecondaryFiles(), definition.getWorkingFile());

        this.definition = definition;
    }

    protected void setObsolete()
    {
        definition.setObsolete();
    }

    public boolean isObsolete()
    {
        return definition.isObsolete();
    }

    public boolean isTarget()
    {
        return true;
    }
}
