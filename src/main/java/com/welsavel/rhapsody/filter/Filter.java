package com.welsavel.rhapsody.filter;

import com.welsavel.rhapsody.core.exception.RhapsodyException;
import com.welsavel.rhapsody.persistence.Message;
import com.welsavel.rhapsody.persistence.PersistenceException;
import com.welsavel.rhapsody.util.Configuration;

/**
 * Filter ist die oberste Filter-Schnittstelle.
 * 
 */
public interface Filter {
	
	/**
	 * Filter mit dieser Konstante erlauben unbegrenzt viele gleichzeitige
	 * Aufrufe von 'processMessage'.
	 * 
	 */
	public static final int UNLIMITED_CONCURRENCY_KIND = 3;

	/**
	 * Filter mit dieser Konstante werden nur als limitiert parallel betrachtet.
	 * 
	 */
	public static final int LIMITED_CONCURRENCY_KIND = 4;

	/**
	 * Ein Shared Limited Concurrency Filter wird nur als limitiert parallel betrachtet, 
	 * wobei sich mehrere Filter die Begrenzung teilen koennen.
	 */
	public static final int SHARED_LIMITED_CONCURRENCY_KIND = 5;


	/**
	 * konfiguriere
	 *
	 *
	 * @param    config              a  Configuration
	 *
	 * @exception    RhapsodyException
	 */
	public void configure(Configuration config) throws RhapsodyException;


	/**
	 * starte
	 *
	 *
	 * @exception    RhapsodyException
	 */
	public void start() throws RhapsodyException;


	/**
	 * stoppe
	 *
	 *
	 * @exception    RhapsodyException
	 */
	public void stop() throws RhapsodyException;


	/**
	 * loesche
	 *
	 *
	 * @exception    RhapsodyException
	 */
	public void delete() throws RhapsodyException;


	/**
	 * prozessiere Nachricht(en).
	 * Dieses Filter-API ermoeglicht zusammengehoerige Nachrichten effektiv zu behandeln.
	 *
	 * @param    m_ins               a  Message[]
	 *
	 * @return       Zurueck Message[]
	 *
	 * @exception  RhapsodyException
	 *                  Fehler bei der Behandlung der Nachrichten.
	 */
	public Message[] processMessage(Message[] m_ins) throws RhapsodyException, PersistenceException;


	/**
	 *  Gibt die Parallelitaet Art des Filters zurueck.  
	 *
	 * @return    int
	 */
	public int getKind();

	/**
	 * Gibt die Liste der Properties dieses Filters zurueck.
	 * 
	 *
	 * @return    String[]
	 */
	public String[] getPropertyList();

}
