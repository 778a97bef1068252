package com.welsavel.rhapsody.core;

import com.welsavel.rhapsody.core.exception.RhapsodyException;
import com.welsavel.rhapsody.filter.Collector;
import com.welsavel.rhapsody.filter.Filter;
import com.welsavel.rhapsody.filter.FilterInfo;
import com.welsavel.rhapsody.persistence.Message;
import com.welsavel.rhapsody.persistence.ParseFailureException;

import java.util.Collection;
import java.util.List;

public interface RoutePropertiesHolder
{
    public Object getRouteObjectProperty(String routeName, String propertyName)
        throws RhapsodyException;

    public List getFirstFiltersOnRoute(String routeName, String propertyName);

    public Collection getRouteIDs();

    public Collector getCollector(String collectorName, String outputFormat)
        throws RhapsodyException;

    public FilterInfo getFI(String filterID);

   /**
     * Obtains a reference to a filter instance with the given ID. When the filter finishes executing, it can be
     * returned using the {@link #releaseFilter(String, Filter)} method.
     *
     * @param ID The ID of the filter to obtain.
     * @return A filter instance.
     */
    public Filter getFilter(String ID)
        throws RhapsodyException, InterruptedException;

    /**
     * Returns the filter instance after the filter has completed execution.
     *
     * @param ID     The ID of the filter.
     * @param filter The filter that has finished executing.
     */
    public void releaseFilter(String ID, Filter filter);

    public boolean getRoutePersistenceMode(String strRouteName);

    public void doPropertyExtraction(Message msg)
        throws ParseFailureException;

    public String getParentRouteName(String routeName);
}
