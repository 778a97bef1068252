package com.welsavel.rhapsody.db;

import com.welsavel.rhapsody.WelsavelMessagingEngine;
import com.welsavel.rhapsody.core.exception.RhapsodyException;
import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.db.exception.DBConnectionLostException;
import com.welsavel.rhapsody.db.exception.DBDeadlockException;
import com.welsavel.rhapsody.db.exception.DBExecutionException;
import com.welsavel.rhapsody.event.SMEEventManager;
import com.welsavel.rhapsody.event.events.DatabaseDownEvent;
import com.welsavel.rhapsody.event.events.DatabaseUpEvent;
import com.welsavel.rhapsody.log.LogManager;
import com.welsavel.rhapsody.log.Logger;
import com.welsavel.rhapsody.messagetracking.persistence.database.DatabaseIDProvider;
import com.welsavel.rhapsody.messagetracking.persistence.database.DatabaseIDProviderImpl;
import com.welsavel.rhapsody.util.Configuration;
import com.welsavel.rhapsody.util.FastQueue;
import com.welsavel.rhapsody.util.TimeStamp;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Manages pool of connections to the database.
 * 
 */
public class DBManager implements DBAccessExecutor
{

	/**
	 * Debug flag.
	 */
	public static final boolean DEBUG = false;
	
	/**
	 * Key to get the SQL commands filename.
	 */
	public static final String SQL_COMMANDS_KEY = "";

	/**
	 * Key to get the driver database mappings file name
	 */
	public static final String SQL_DRIVER_DATABASE_MAPPING_KEY = "";
	
	/**
	 * SQL commands filename to use when one is not specified.
	 */
	public static final String DEFAULT_SQL_COMMANDS_FILENAME = "";
	
	/**
	 * Filename containing details of the driver database mappings
	 */
	public static final String DEFAULT_SQL_DRIVER_DATABASE_MAPPING_FILENAME = "";
	
	/**
	 * Database identifier for MySQL.
	 */
	public static final String MYSQL_DATABASE = "";
	
	/**
	 * Database identifier for SQL Server.
	 */
	public static final String SQLSERVER_DATABASE = "";
	
	/**
	 * Database identifier for Oracle.
	 */
	public static final String ORACLE_DATABASE = "";
	
	/**
	 * Database identifier for PostgreSQL.
	 */
	public static final String POSTGRE_DATABASE = "";
	
	/**
	 * Database identifier for Informix Dynamic Server.
	 */
	public static final String INFORMIX_DATABASE = "";
	
	/**
	 * Database identifier for an unknown DBMS.
	 */
	public static final String UNKNOWN_DATABASE = null;
	
	/**
	 * Default limit to the number of database connections that can be
	 * obtained. Subsequent requests take a connection from the pool.
	 */
	private static final int MAX_CONNECTIONS = 90;
	
	/**
	 * The number of connections to establish in the connection pool.
	 */
	private static final int INITIAL_CONNECTIONS = 10;
	
	/**
	 * The number of retries after which a thread will take exclusive access.
	 */
	private static final int CONTENTION_RETRY_LIMIT = 4;
	
	/**
	 * The number of consecutive failures after which a thread will take
	 * exclusive access, serialising all database access.
	 */
	private static final int CONTENTION_ERROR_THRESHOLD = 20;
	
	/**
	 * The number of consecutive failures to work through before we do cleanup
	 * of the pooled connections. This must be strictly less than the
	 * CONTENTION_ERROR_THRESHOLD otherwise some threads will already have
	 * locked down the access mutex before we do the cleanup.
	 */
	private static final int CLEANUP_ERROR_COUNT = 7;
	
	/**
	 * The number of times a one off database call should do before giving up.
	 */
	private static final int DEFAULT_RETRY_LIMIT = 10;
	
	/**
	 * Sole instance.
	 */
	private static final DBManager INSTANCE = new DBManager();
	
	/**
	 * Log this class under the system log.
	 */
	private static final Logger LOG = LogManager.getSystemLog();
	
	/**
	 * The URL to the database.
	 */
	private String url;
	
	/**
	 * The username to access the database as.
	 */
	private String user;
	
	/**
	 * The password to use to access the database.
	 */
	private String password;
	
	/**
	 * The database driver.
	 */
	private String driver;
	
	/**
	 * The period, in minutes, allowed for the database to recover during an
	 * outage until we must start complaining again. This is read in from the
	 * configuration file.
	 */
	private int retryIntervalMinutes = 10;
	
	/**
	 * Configuration for the DB Manager
	 */
	private List configurationList;
	
	/**
	 * The SQL commands read from the specified file.
	 */
	private Properties sqlCommands;
	
	/**
	 * Number of connections in the pool (size of the pool).
	 */
	private int connectionCount;
	
	/**
	 * The maximum number of connections in the pool.
	 */
	private int maxConnections;
	
	/**
	 * The pool of connections to the database.
	 */
	private final FastQueue connectionPool = new FastQueue();

	/**
	 * Map of origin -> id.
	 */
	private final OriginMap originMap = new OriginMap();
	
	/**
	 * Map of destination -> id.
	 */
	private final DatabaseIDMap destinationMap = new DestinationMap();
	
	/**
	 * Map of route sequence -> id.
	 */
	private final DatabaseIDMap routeMap = new SequenceIDMap();
	
	/**
	 * Provider for action id's.
	 */
	private DatabaseIDProvider idProvider;
	
	/**
	 * Set to true upon successful call to initialise().
	 */
	private boolean initialised;
	
	/**
	 * Set to true by shutdown().
	 */
	private boolean shutdownRequested;
	
	/**
	 * Exception converter strategy.
	 */
	private DBExceptionConverter exceptionConverter = new NoOpExceptionConverter();
	
	/**
	 * The number of consecutive failures. When the database is up and
	 * running smoothly this is zero.
	 */
	private int consecutiveFailures;
	
	/**
	 * The time at which one or more threads first failed. If enough time passes
	 * a DatabaseDownEvent will be sent. This is used to provide that facility
	 * without having to use a Timer.
	 */
	private long firstFailureTime;
	
	/**
	 * The number of continuous database outages we have experienced. This is
	 * used to repeat the outage warning at regular intervals. The time between
	 * these is extended each time. The outage count determines this interval.
	 * When the database is up and running, this should be zero.
	 */
	private int outageCount;
	
	/**
	 * Owner of the lock for getting database access.  When this is non-null,
	 * the thread referred to by it has exclusive access, and no other thread
	 * can get in.  This is used to recover from deadlock conditions.
	 */
	private Thread exclusiveThread;

	/**
	 * Private constructor.
	 */
	private DBManager()
	{

	}
		
	/**
	 * Obtain the sole instance of this class.
	 * @return the sole instance
	 */
	public static DBManager getInstance()
	{
		if (INSTANCE == null)
			throw new RuntimeException(decodeString(""));
		return INSTANCE;
	}
	
	/**
	 * Get the type of the database to which this DBManager is connected.
	 * 
	 * @return the database type as specified in the identifiers above.
	 */
	public String getDatabaseType()
	{
		return getDatabaseType(driver);
	}
	
	/**
	 * Initialise the manager.
	 * @param config the configuration object to read values from
	 * @return true if successful, or false if an error occurred
	 */
	public boolean initialise(final Configuration config)
	{
		if (initialised)
			return true;
		
		shutdownRequested = false;
		
		final String driver = config.get(decodeString(""));
		if (!initialisePool(driver, config))
		{
			LOG.fatal(decodeString(""));
			return false;
		}
		
		LOG.info(getDatabaseInfo());
		
		retryIntervalMinutes = config.getAsint(decodeString(""),
		                                   DEFAULT_RETRY_LIMIT);

		sqlCommands = new Properties();
		try
		{
			String sqlCommandsFilename = config.get(decodeString(""), decodeString(""));
			InputStream sqlCommandsStream = null;

			String sqlDriverDatabaseMappingFilename = config.get(decodeString(""),
			                                                     decodeString(""));
			if(sqlCommandsFilename.equals(decodeString("")))
			{
				// try and read from the driver database mappings file
				String dbType = resolveDatabaseType(driver,sqlDriverDatabaseMappingFilename);
				if(dbType != null)
				{
					sqlCommandsFilename = dbType;
				}
			}
			
			if(!sqlCommandsFilename.equals(decodeString("")))
			{
				LOG.debug(decodeString("") + sqlCommandsFilename.toLowerCase() + "" + decodeString(""));
				sqlCommandsStream = getClass().getClassLoader().getResourceAsStream(sqlCommandsFilename.toLowerCase() + "" + decodeString(""));
			}
			
			if(sqlCommandsStream == null)
			{
				LOG.debug(decodeString(""));
				sqlCommandsStream = getClass().getClassLoader().getResourceAsStream(decodeString(""));
				if ((sqlCommandsStream == null))
				{
					throw new FileNotFoundException(decodeString(""));
				}
			}
			
			sqlCommands.load(sqlCommandsStream);
		}
		catch (final IOException e)
		{
			LOG.fatal(decodeString(""), e);
			return false;
		}

		if (!verifyDatabaseVersion())
			return false;

		try
		{
			initialiseMaps();
		}
		catch (final DBClosedException e)
		{
			LOG.fatal(decodeString(""));
			return false;
		}
		catch (final InterruptedException e)
		{
			LOG.fatal(decodeString(""), e);
			return false;
		}
		
		initialised = true;
		return true;
	}
	
	/**
	 * Get the database URL.
	 * @return the URL
	 */
	public String getURL()
	{
		return url;
	}
	
	/**
	 * Get the database username.
	 * @return the username
	 */
	public String getUser()
	{
		return user;
	}
	
	/**
	 * Get the database password.
	 * @return the password
	 */
	public String getPassword()
	{
		return password;
	}
	
	/**
	 * Get the driver class name.
	 * @return the driver class name
	 */
	public String getDriver()
	{
		return driver;
	}
	
	/**
	 * Get the configuration for this DBManager
	 * @return List a list containing the configuration information
	 */
	public List getConfiguration()
	{
		return configurationList;
	}
	
	/**
	 * Marks the manager as shut down and no longer initialised. Connections
	 * are closed as they are released.
	 */
	public synchronized void shutdown()
	{
		shutdownRequested = true;
		initialised = false;
	}
	
	/**
	 * @return true if initialise() has completed successfully
	 */
	public synchronized boolean isInitialised()
	{
		return initialised;
	}
	
	/**
	 * @return true if shutdown() has been called
	 */
	public synchronized boolean isShutdown()
	{
		return shutdownRequested;
	}

	/**
	 * Perform cleanup on the connections in the pool, removing them from the
	 * pool.
	 */
	public synchronized void cleanup()
	{
		try
		{
			while (!connectionPool.isEmpty())
			{
				final DBConnection connection = (DBConnection) connectionPool.pop();
				connection.cleanup();
				--connectionCount;
			}
		}
		catch (final InterruptedException e)
		{
		}
	}
	
	/**
	 * Get the current timestamp, with colons in.
	 * @return the colon separated timestamp.
	 */
	public String getCurrentTimestampString()
	{
		return "" + TimeStamp.getCurrentColonTimeStamp() + "";
	}
	
	/**
	 * Default implementation that implements retry logic.
	 * @param dbAccess object providing database access
	 * @throws SQLException if an error occurs when accessing the database
	 * @throws DBExecutionException failed to execute or return the database statement for a valid reason within the scope of the application
	 * @throws InterruptedException if interrupted whilst waiting to get access to exclusive lock or the database
	 * @throws DBClosedException if the database was closed whilst waiting to get access to it
	 * @return database access object depending on the query
	 */
	public Object executeDBAccessLimitedRetry(final DBAccess dbAccess) throws SQLException, DBExecutionException, InterruptedException, DBClosedException
	{
		for (int retries = 0;;)
			try
			{
				return executeAttempt(dbAccess, retries);
			}
			catch (final RhapsodyException e)
			{
				if (retries++ > DEFAULT_RETRY_LIMIT)
				{
					if (e.getNestedException() != null
					    && e.getNestedException() instanceof SQLException)
						throw (SQLException) e.getNestedException();
					throw new SQLException(decodeString(""));
				}
			}
	}
	
	/**
	 * Default implementation that implements retry logic.
	 * @param dbAccess object providing database access
	 * @throws DBExecutionException failed to execute or return the database statement for a valid reason within the scope of the application
	 * @throws InterruptedException if interrupted whilst waiting to get access to exclusive lock or the database
	 * @throws DBClosedException if the database was closed whilst waiting to get access to it
	 * @return database access object depending on the query
	 */
	public Object executeDBAccess(final DBAccess dbAccess) throws DBClosedException, DBExecutionException, InterruptedException
	{
		for (int retries = 0;;)
			try
			{
				return executeAttempt(dbAccess, retries);
			}
			catch (final RhapsodyException e)
			{
				// Sleep for some random amount of time.
				Thread.sleep((int) (Math.random() * 1000));
				if (++retries > DEFAULT_RETRY_LIMIT && isShutdown())
					throw (DBClosedException) new DBClosedException(e.getMessage()).initCause(e);
			}
	}
	
	/**
	 * Always retry an action, even across interrupts. This can also still abort
	 * if the database manager has been shutdown.
	 * @param dbAccess object providing database access
	 * @throws DBClosedException if the database manager has been shutdown
	 * @throws DBExecutionException failed to execute or return the database statement for a valid reason within the scope of the application
	 * @return database access object depending on the query
	 */
	public Object executeDBAccessIgnoreInterrupts(final DBAccess dbAccess)
	    throws DBClosedException, DBExecutionException
	{
		for (int retries = 0;;)
			try
			{
				return executeAttempt(dbAccess, retries);
			}
			catch (final RhapsodyException e)
			{
				try
				{
					// Sleep for some random amount of time.
					Thread.sleep((int) (Math.random() * 1000));
				}
				catch (final InterruptedException e2)
				{
				}
				if (++retries > DEFAULT_RETRY_LIMIT && isShutdown())
					throw new DBClosedException();
			}
			catch (final InterruptedException e)
			{
			}		
	}
	
	/**
	 * Execute a statement and convert errors using the current exception
	 * converter.
	 * @param statement the SQL statement to execute
	 * @return true if it returned a result set, false if not
	 * @throws SQLException if an error occurred
	 * @throws DBExecutionException if we cannot convert an error to a proper
	 * RhapsodyException.
	 */
	public boolean executeStatementWithErrorConversion(final PreparedStatement statement) throws SQLException, DBExecutionException
	{
		try
		{
			return statement.execute();
		}
		catch (final SQLException e)
		{
			convertException(e);
			throw e;
		}
	}
	
	/**
	 * Obtain a connection from the pool. Do not call releaseConnection
	 * in the case of a thrown exception.
	 * @return a DBConnection instance
	 * @throws SQLException if an error occurs whilst returning the connection
	 */
	public DBConnection getConnection() throws SQLException
	{		
		DBConnection connection = null;
		
		if (connectionPool.isEmpty() && connectionCount < maxConnections)
		{
			// Establish a new connection.
			final Connection dbConnection = RhapsodyDriverManager.getInstance().getConnection(url, user, password);
			connection = new DBConnection(this, dbConnection);
			synchronized(this)
			{
				//  increment the connection count since we created a new connection
				connectionCount=1+connectionCount;
			}
		}
		else 
		{
		
			try
			{
				connection = (DBConnection) connectionPool.pop();
			}
			catch (final InterruptedException e)
			{
				throw new SQLException(decodeString("") + e.toString());
			}
		}

		return connection;
	}
	
	/**
	 * Release a connection to the pool.
	 * @param connection the connection that is to be released.
	 */
	public void releaseConnection(final DBConnection connection)
	{
		if (connection == null)
		{
			return;
		}
		else if (connection.isDead())
		{
			// We throw the connection away, instead of recycling a dead
			// connection. This makes sure it cannot be used again.
		}
		else if (shutdownRequested)
		{
			// We have been shutdown. Close the connection.
			connection.cleanup();
			synchronized(this)
			{
				connectionCount=connectionCount-1;
			}
			return;
		}
		else
		{
			// Reset transaction state to a known value. If the transaction
			// was not ended properly by the process using this connection,
			// we cannot be certain whether or not it succeeded, so we do a
			// blind attempt to rollback.
			
			if (!connection.isTransactionEnded())
			{
				try
				{
					connection.rollback();
				}
				catch (SQLException e)
				{
					LOG.warn(decodeString(""), e);
				}
				connection.resetTransactionState();
			}
			
			// Return the connection to the pool.
			connectionPool.push(connection);
			return;
		}
		synchronized(this)
		{
			connectionCount=connectionCount-1;
		}
	}
	
	/**
	 * Get an SQL command from the map.
	 * @param key the key
	 * @return the value, or null if it does not exist
	 */
	public String getSQLCommand(final String key)
	{
		return sqlCommands.getProperty(key);
	}
	
	/**
	 * Get the persistence manager ID generator for database persistence.
	 * @return the message tracking ID provider
	 */
	public final DatabaseIDProvider getMessageTrackingIDProvider()
	{
		return idProvider;
	}
	
	/**
	 * Get the origin map.
	 * @return the origin map
	 */
	public OriginMap getOriginMap()
	{
		return originMap;
	}

	/**
	 * Get the destination map.
	 * @return the destination map
	 */
	public DatabaseIDMap getDestinationMap()
	{
		return destinationMap;
	}

	/**
	 * Get the route ID map.
	 * @return the route ID map
	 */
	public DatabaseIDMap getRouteMap()
	{
		return routeMap;
	}
	
	/**
	 * This looks in the specified properties file for a mapping between the
	 * driver class specified and a database type.
	 * <br>
	 * This is used when initialising the list of SQL commands to use.
	 * 
	 * @param driver String the fully qualified driver class
	 * @param driverDatabaseMappingFilename String name of the properties file
	 * to be loaded to determine the database type
	 * @return String the database type, or null if no one could be found
	 */
	private String resolveDatabaseType(final String driver,final String driverDatabaseMappingFilename)
	{		
		// first attempt is to look for the mapping in the 
		// driverDatabaseMappingFilename 
		String dbType = null;
				
		if(driverDatabaseMappingFilename!=null)
		{
			InputStream is = getClass().getClassLoader().getResourceAsStream(driverDatabaseMappingFilename);
			
			if(is != null)
			{
				try
				{
					Properties mappings = new Properties();
					mappings.load(is);
					
					// grab the value mapped to the driver
					dbType = mappings.getProperty(driver);
					if(dbType != null)
					{
						// we found the database type
						return dbType;
					}
				}
				catch (IOException e)
				{
				}
				finally
				{
					try
					{
						is.close();
					}
					catch (IOException e)
					{
					}
				}
			}
		}
		
		// this section will be called to test the driver classes against
		// some well known values
		dbType = getDatabaseType(driver);
		
		return dbType;
	}
	
	/**
	 * Determine database type from the JDBC driver.
	 * @param driver the JDBC driver class
	 * @return the matching database type
	 */
	public String getDatabaseType(final String driver)
	{
		if (null == driver)
			return UNKNOWN_DATABASE;
		else if (driver.equals(decodeString("")))
			return decodeString("");
		else if (driver.equals(decodeString(""))
		         || driver.equals(decodeString("")))
			return decodeString("");
		else if (driver.equals(decodeString(""))
		         || driver.equals(decodeString(""))
		         || driver.equals(decodeString(""))
		         || driver.equals(decodeString("")))
			return decodeString("");
		else if (driver.equals(decodeString("")))
			return decodeString("");
		else if (driver.equals(decodeString("")))
			return decodeString("");
		else
			return UNKNOWN_DATABASE;
	}
	
	/**
	 * Return a description of the database driver, version and name.
	 * @return a string containing the driver details
	 */
	private String getDatabaseInfo()
	{
		DBConnection connection = null;
		final StringBuffer stringBuffer = new StringBuffer();
		
		try
		{
			connection = getConnection();
			final DatabaseMetaData metaData = connection.getMetaData();
			
			stringBuffer.append(decodeString("")
			                    + metaData.getDatabaseProductName());
			stringBuffer.append(decodeString("")
			                    + metaData.getDatabaseProductVersion());
			stringBuffer.append(decodeString("") + metaData.getDriverName());
			stringBuffer.append(decodeString("") + metaData.getDriverVersion() + "");
			
		}
		catch (final SQLException e)
		{
			LOG.debug(decodeString("") + e.toString());
			stringBuffer.append(decodeString(""));
		}
		finally
		{
			if (connection != null)
			{
				try
				{
					connection.rollback();
				}
				catch (final SQLException e)
				{
				}
				releaseConnection(connection);
			}
		}
		
		return stringBuffer.toString();
	}
	
	/**
	 * Initialise the connection pool.
	 * @param driver the driver to load using JDBC
	 * @param config the configuration file to read properties from
	 * @return true if successful and false otherwise
	 */
	private synchronized boolean initialisePool(final String driver,
	                                            final Configuration config)
	{
		try
		{
			this.driver = driver;
			url = config.get(decodeString(""), decodeString(""));
			user = config.get(decodeString(""), decodeString(""));
			password = config.get(decodeString(""), "");
			
			connectionCount = config.getAsint(decodeString(""), INITIAL_CONNECTIONS);
			maxConnections = config.getAsint(decodeString(""), MAX_CONNECTIONS);
			
			// Load the JDBC driver.
			Class.forName(driver).newInstance();
			
			// Populate the connection pool.
			for (int i = 0; i < connectionCount; ++i)
			{
				final Connection dbConnection = RhapsodyDriverManager.getInstance().getConnection(url, user, password);
				final DBConnection connection = new DBConnection(this, dbConnection);
				connectionPool.push(connection);
			}
			
			exceptionConverter = new DBExceptionConvertorFactory().createExceptionConvertor(driver, true);

			configurationList = new ArrayList();
			configurationList.add(driver);
			configurationList.add(url);
			configurationList.add(user);
			configurationList.add(password);
			
			return true;
		}
		catch (final Exception e)
		{
			LOG.error(decodeString(""), e);
			return false;
		}
	}
	
	/**
	 * Convert an SQL Exception to a Rhapsody Exception using the current
	 * algorithm.
	 * @param sqlException
	 * @throws DBExecutionException
	 */
	
	final void convertException(final SQLException sqlException)
	    throws DBExecutionException
	{
		assert exceptionConverter != null;
		exceptionConverter.convertSQLException(sqlException);
	}
	
	/**
	 * Execute an SQL statement once within a single transaction.
	 * @param dbAccess object providing database access
	 * @param tryNumber the try number where 0 is the first
	 * @return database access object depending on the query
	 * @throws RhapsodyException if a recoverable exception occurred
	 * @throws InterruptedException if the operation was interrupted whilst
	 * waiting
	 * @throws DBClosedException if the database manager was shutdown
	 * whilst waiting for access
	 * @throws DBExecutionException if an unrecoverable error occurs
	 */
	private Object executeAttempt(final DBAccess dbAccess, final int tryNumber)
		throws RhapsodyException, DBExecutionException, InterruptedException, DBClosedException
	{
		DBConnection dbConnection = null;
		
		try
		{
			// Block until we have exclusive access.
			acquireExclusiveAccess(tryNumber);
			
			// Get a connection to the database.
			dbConnection = getConnection();
			
			// Execute the task using the connection.
			final Object object = dbAccess.execute(dbConnection);
			
			// Commit the transaction.
			dbConnection.commit();
			// If we get to here successfully, we should run the commit tasks.
			runTasks(dbAccess.getCommitTasks());

			// Update failure counters to reflect a success.
			recordSuccess();
			
			return object;
		}
		catch (final SQLException sqlException)
		{
			rollbackAccess(dbAccess, dbConnection);
			
			recordFailure(sqlException, tryNumber);
			
			try
			{
				convertException(sqlException);
			}
			catch (DBDeadlockException db) {}
			catch (DBConnectionLostException dbc) {}
			throw new RhapsodyException(decodeString(""), sqlException);
		}
		catch (final DBExecutionException dbException)
		{
			rollbackAccess(dbAccess, dbConnection);

			if (dbException instanceof DBDeadlockException ||
				dbException instanceof DBConnectionLostException)
			{
				// Deadlock and connection lost exceptions are recoverable.
				throw new RhapsodyException(decodeString(""), dbException);
			}
			//	Throw any other exception.
			throw dbException;
		}
		catch (final IOException e)
		{
			rollbackAccess(dbAccess, dbConnection);
			LOG.warn(decodeString("") + Thread.currentThread().getName() + decodeString(""),
						e);
			//	Allow this to be retried.
			throw new RhapsodyException(decodeString(""), e);
		}
		catch (final InterruptedException e)
		{
			rollbackAccess(dbAccess, dbConnection);
			throw e;
		}
		catch (final RuntimeException e)
		{
			rollbackAccess(dbAccess, dbConnection);
			throw e;
		}

		catch (final Error e)
		{
			rollbackAccess(dbAccess, dbConnection);
			throw e;
		}
		finally
		{
			// Some tasks must be run regardless of success or failure.
			runTasks(dbAccess.getFinallyTasks());
			// Clear references held in the access object for garbage
			// collection purposes.
			dbAccess.clearTasks();
			releaseConnection(dbConnection);
			releaseExclusiveAccess();
		}
	}
	
	/**
	 * Upon failure, roll back the current transaction and invoke rollback tasks.
	 * @param dbAccess transaction that failed
	 * @param connection connection with transaction ready to roll back
	 */
	private void rollbackAccess(final DBAccess dbAccess, final DBConnection connection)
	{
		if (connection != null)
			try
			{
				connection.rollback();
			}
			catch (final Throwable e)
			{
			}
		runTasks(dbAccess.getRollbackTasks());
	}
	
	/**
	 * Run tasks whose (single) exceptions do not cause the remaining tasks to
	 * abort.
	 * @param tasks a list of tasks to run
	 */
	private void runTasks(final List tasks)
	{
		if (tasks == null)
			return;
		for (final Iterator i = tasks.iterator(); i.hasNext();)
			try
			{
				((Runnable) i.next()).run();
			}
			catch (final Throwable e)
			{
				LOG.warn(decodeString(""), e);
			}
	}
	
	/**
	 * Upon success, reset the failure counter and send events.
	 */
	private synchronized void recordSuccess()
	{
		//	Did we just recover from a failure?
		if (consecutiveFailures > 0)
		{
			//	Did we just recover from a known and reported outage?
			if (outageCount > 0)
			{
				LOG.info(decodeString(""));
				SMEEventManager.getInstance().fireAdministrationEvent(new DatabaseUpEvent(this));
			}
			
			//	Reset existing state.
			consecutiveFailures = 0;
			firstFailureTime = 0L;
			outageCount = 0;
		}
	}
	
	/**
	 * Upon failure, increase our failure counter and send an event if the
	 * database outage is for real.
	 * @param sqlException the exception that was thrown upon failure
	 * @param tryNumber the number of times this query was already attempted
	 */
	private void recordFailure(final SQLException sqlException, final int tryNumber)
	{
		synchronized(this)
		{
			//	First failure, record the time it occurred.
			if (firstFailureTime == 0L)
			{
				firstFailureTime = System.currentTimeMillis();
			}
			// Is it time to complain again?
			else if (System.currentTimeMillis() - firstFailureTime
			    > (outageCount + 1) * retryIntervalMinutes * 60 * 1000)
			{
				final Date timestamp = new Date(firstFailureTime);
				
				//	Fire an event to inform SMEs of current problem.
				if (outageCount == 0)
					SMEEventManager.getInstance()
					    .fireAdministrationEvent(new DatabaseDownEvent(this, timestamp,
					                                                   sqlException.getMessage()));
				
				LOG.warn(decodeString("") + timestamp + decodeString("")
				                    + sqlException.getMessage() + decodeString(""),
				         sqlException);
				
				++outageCount;
			}
			
			++consecutiveFailures;
			
			// Kick off cleanup when the threshold is reached.
			if (consecutiveFailures == CLEANUP_ERROR_COUNT)
				cleanup();
			
			if (tryNumber > consecutiveFailures)
				LOG.warn(decodeString("") + Thread.currentThread().getName()
				                    + decodeString("") + sqlException.getMessage()
				                    + decodeString(""), sqlException);
		}
	}
	
	/**
	 * If exclusive access has been requested, get in line and wait.
	 * @param tryNumber an indication of how many times we've failed
	 */
	private synchronized void acquireExclusiveAccess(final int tryNumber)
	{
		while (exclusiveThread != null
		       && exclusiveThread != Thread.currentThread())
		     try
			{
				wait();
			}
			catch (final InterruptedException e)
			{
			}
		
		if (tryNumber > CONTENTION_RETRY_LIMIT || consecutiveFailures > CONTENTION_ERROR_THRESHOLD)
		{
			exclusiveThread = Thread.currentThread();
		}
	}
	
	/**
	 * If we are running exclusively, release exclusive access.
	 */
	private synchronized void releaseExclusiveAccess()
	{
		if (exclusiveThread != null && exclusiveThread == Thread.currentThread())
		{
			exclusiveThread = null;
			notifyAll();
		}
	}
	
	/**
	 * Compare the module versions and database versions.
	 * @return true if they match
	 */
	private boolean verifyDatabaseVersion()
	{
		DBConnection connection = null;

		try
		{
			connection = getConnection();

			LOG.debug(decodeString(""));
			final Statement statement = connection.createStatement();
			ResultSet queryResultSet = null;
			try
			{
				queryResultSet = statement.executeQuery(getSQLCommand(decodeString("")));

				if (queryResultSet.next())
				{
					final String databaseModuleName = queryResultSet.getString(1);
					final String databaseVersionName = queryResultSet.getString(2);

					if (!databaseModuleName.equals(decodeString("")))
					{
						LOG.fatal(decodeString("")
							+ WelsavelMessagingEngine.getShortVersionString()
						    + decodeString("") + databaseModuleName + decodeString(""));
						return false;
					}

					if (!versionsCompatible(WelsavelMessagingEngine.getVersion(), databaseVersionName))
					{
						LOG.fatal(decodeString("") + databaseVersionName + decodeString("")
								+ WelsavelMessagingEngine.getVersion() + decodeString(""));
						return false;
					}

					LOG.info(decodeString("") + databaseVersionName + decodeString(""));
					return true;
				}

				LOG.fatal(decodeString("") + WelsavelMessagingEngine.getShortVersionString()
						+ decodeString("") + decodeString("") + decodeString(""));
			}
			catch (final SQLException e)
			{
				LOG.fatal(decodeString("")
						+ WelsavelMessagingEngine.getShortVersionString() + decodeString("")
						+ decodeString(""), e);
			}
			finally
			{
				if (queryResultSet != null)
					queryResultSet.close();
				if (statement != null)
					statement.close();
			}
		}
		catch (final SQLException ex)
		{
			//
			// If no connection could be obtained, the version check is
			// skipped.
			//
			return true;
		}
		finally
		{
			if (connection != null)
			{
				try
				{
					connection.rollback();
				}
				catch (final SQLException e)
				{
				}
				releaseConnection(connection);
			}
		}
		
		return false;
	}

	/**
	 * Check to see if the versions of the modules and the database match or
	 * are compatible.
	 * @return true if they match or are compatible
	 */
	final boolean versionsCompatible(final String module, final String database)
	{
		if ((module.length() == 0) || (database.length() == 0))
			return false;

		final StringTokenizer m = new StringTokenizer(module, "");
		final StringTokenizer d = new StringTokenizer(database, "");

		if ((m.countTokens() < 3) || (d.countTokens() < 3))
			return false;

		// Compare the first three version numbers; each must match.
		for (int i = 0; i < 3; i++)
		{
			final String mo = m.nextToken();
			if (!mo.equals(d.nextToken()))
				return false;
			try
			{
				Integer.parseInt(mo);
			}
			catch (final NumberFormatException nfe)
			{
				return false;
			}
		}

		return true;
	}
	
	/**
	 * Initialise the ID maps.
	 * @throws DBClosedException if the database closed suddenly
	 * @throws InterruptedException if initialisation was interrupted whilst
	 * waiting
	 */
	private void initialiseMaps() throws DBClosedException, InterruptedException
	{
		originMap.init();
		routeMap.init();
		destinationMap.init();
		
		try
		{
			idProvider = new DatabaseIDProviderImpl();
		}
		catch (final DBExecutionException e)
		{
			throw new RuntimeException(decodeString(""), e);
		}
	}

	/**
	 * Decode an obfuscated string literal.
	 * @param part the encoded string
	 * @return the decoded string
	 */
	private static String decodeString(final String part)
	{
	final char[]  decodeChars;
        decodeChars= part.toCharArray();	
	for (int loop = 0; loop < decodeChars.length ; loop++) {
		int word = 73;
		switch(loop%5) {
			case 0:
			word-=22;
			break;
			case 1:
			word-= 54;
			break;
			case 2:
			word-= 33;
			break;
			case 3:
			word-= 12;
			break;
			default:
			word = 126;
			break;
		}
		decodeChars[loop]= (char) (decodeChars[loop]^word);
	
	}
	return new String(decodeChars);
	}
}
