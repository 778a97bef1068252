package com.welsavel.rhapsody.filter;

import com.welsavel.rhapsody.core.exception.RhapsodyException;
import com.welsavel.rhapsody.util.Configuration;
import com.welsavel.rhapsody.util.ConfigurationContext;

public interface FilterFactory {
   /**
    *	Klasse des Filters, der instanziert werden soll
    *
    *  @param  filterClass  Klasse des Filters, der instanziert werden soll
    */
   void setFilterClass(Class filterClass);

   /**
    * Gibt die Klasse des Filters zurück.
    *
    * @return Klasse des Filters.
    */
   Class getFilterClass();

   /**
    * Liefert einen Filter der vorgesehenen Klasse.
    *
    * @param  filterID  eindeutige ID eines Filters
    * @return  Filter  passender Filter zur filterID
    */
   Filter getFilter(String filterID)
      throws RhapsodyException, InterruptedException;

   /**
    * Der Filter wird wieder freigegeben.
    *
    * @param  filterID  eindeutige ID eines Filters
    * @param  filter    freizugebender Filter
    */
   void releaseFilter(String filterID, Filter filter);

   /**
    * Erstelle einen Filter
    *
    *
    * @param    filterID            eindeutige ID eines Filters
    *
    * @exception   RhapsodyException
    */
   void createFilter(String filterID) throws RhapsodyException;

   /**
    * Konfiguriert einen Filter
    *
    *
    * @param    filterID            eindeutige ID eines Filters
    * @param    config              Konfigurationsobjekt fuer den Filter
    * @param    configContext       Einheit, die sich um die
    *                               Filterkonfiguration kuemmert
    *
    * @exception   RhapsodyException
    */
   void configureFilter(String filterID, Configuration config, ConfigurationContext configContext)
      throws RhapsodyException, InterruptedException;

   /**
    * Starte einen Filter
    *
    *
    * @param    filterID            eindeutige ID eines Filters
    *
    * @exception   RhapsodyException
    */
   void startFilter(String filterID) throws RhapsodyException;

   /**
    * Stoppe einen Filter
    *
    *
    * @param    filterID            eindeutige ID eines Filters
    *
    * @exception   RhapsodyException
    */
   void stopFilter(String filterID) throws RhapsodyException;

   /**
    * Loesche einen Filter
    *
    *
    * @param    filterID            eindeutige ID eines Filters
    *
    * @exception   RhapsodyException
    */
   void deleteFilter(String filterID) throws RhapsodyException;

   /**
    * Gebe die Anzahl Filter zurueck, die verwaltet werden.
    *
    *
    * @return    Anzahl Filter
    *
    * @exception   RhapsodyException
    */
   int getNumberFilters() throws RhapsodyException;

   /**
    * Gebe die Parallelitaets-Art des gewaehlten Filters zurueck.
    *
    *
    * @return    int
    *
    * @exception   RhapsodyException
    */
   int getFilterKind(String filterID) throws RhapsodyException;
}
