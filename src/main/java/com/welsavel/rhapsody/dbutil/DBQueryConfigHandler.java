/*
 * Reads a database connector's XML configuration through SAX callbacks and builds what callers
 * query afterwards: a tree of IndexedStatement nodes, a shared ParameterMap, a list of named
 * DatabaseConnection entries, JDBC driver and credential fields, and a string settings map.
 * startElement checks nesting and allowed names, opens statement nodes or connections, and reads
 * attributes. characters gathers element text into textBuffer, and endElement uses that text to
 * set drivers, credentials, settings or statement SQL. doSql rewrites statement SQL into '?'
 * placeholders while recording Parameter and OutParameter objects. The callbacks share
 * currentNode, currentConnection, textBuffer, the pending column types, the declared out
 * parameters and the scope stack, so elements must arrive in document order. The commPointType
 * chosen at construction decides which elements are accepted and how the statement root is built.
 */
package com.welsavel.rhapsody.dbutil;

import com.welsavel.rhapsody.security.EncryptorException;
import com.welsavel.rhapsody.util.ConfigurationContext;
import com.welsavel.rhapsody.util.TreeNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parse state lives in fields that no document-start callback resets, so a second parse with the
 * same instance would add to the existing tree, connections and settings rather than start over.
 */
public class DBQueryConfigHandler extends DefaultHandler {

	/**
	 * Kinds passed to the constructor; they choose the default settings, the element names
	 * isKnownElement accepts, whether the root node is itself a statement, and whether the
	 * iterating-element attribute is read.
	 */
	public static final int INPUT_COMMPOINT = 0;
	public static final int OUTPUT_COMMPOINT = 1;
	public static final int DBQUERY_FILTER = 2;
	public static final int DBLOOKUP_FILTER = 3;

	/**
	 * Keys used with get, getAsPositiveInt and getAsBoolean to read values that endElement or the
	 * constructor stored in settings.
	 */
	public static final String AUTOCOMMIT_KEY = "";
	public static final String REFRESH_DELAY_KEY = "";
	public static final String COMMPOINT_ID_KEY = "";
	public static final String KEY_KEY = "";
	public static final String KEY_VALUE_KEY = "";
	public static final String ROWS_IN_MESSAGE_KEY = "";
	public static final String COLUMN_NAME_AS_ELEMENT_KEY = "";
	public static final String ROW_NAME_AS_ELEMENT_KEY = "";
	public static final String VALUE_AS_ATTRIBUTE_KEY = "";
	public static final String ALLOW_EMPTY_RESULT_KEY = "";

	/**
	 * Statement node being filled. It is null before the first statement element, moves to a new
	 * child at each statement start and moves back to its parent at each statement end, so its
	 * depth follows the nesting of statement elements.
	 */
	private TreeNode currentNode;
	/**
	 * Holds the character data of the element being read. Each startElement clears it, so a leaf
	 * element's endElement sees only its own text. doSql also reuses it as its output buffer.
	 */
	private StringBuffer textBuffer = new StringBuffer();
	/**
	 * Connection being described between a connection start element and its end element. While it
	 * is non-null, driver, url, username and password elements fill it instead of this handler's
	 * own fields.
	 */
	private DatabaseConnection currentConnection;
	private TreeNode rootStatementNode;
	/**
	 * Created on first use in startElement, so it stays null when no statement names an iterating
	 * element.
	 */
	private HashSet iteratingElements;

	/**
	 * Both flags are only ever set to true, by the bare presence of their elements, and nothing in
	 * this class resets them.
	 */
	private boolean autoCommit;
	private boolean convertNullFields;
	private HashMap settings = new HashMap();
	private ParameterMap parameterMap = new ParameterMap();

	/**
	 * ParameterSpec entries declared inside the open statement. They wait here until the
	 * statement's end element hands them to setColumnType, and the list is then cleared.
	 */
	private List pendingColumnTypes = new ArrayList();
	/**
	 * Out-parameter declarations for the whole document, keyed by lower-cased name. A second
	 * declaration of the same name, in any statement, fails in startElement.
	 */
	private Map outParameters = new HashMap();

	private int commPointType;
	/**
	 * Stays null until the first connection end element adds an entry, which is what multipleDBs
	 * tests.
	 */
	private ArrayList dbConnections;
	/**
	 * Set by setDatabaseConfiguration. Once true, the driver, url, username and password elements
	 * keep the values given in code instead of reading file text.
	 */
	private boolean configuredExternally = false;
	private String driver;
	private String url;
	private String username;
	private String password;
	/**
	 * Both are written by a start element's attribute and read by the matching end element. The
	 * substitute end elements reset them to null, so each start/end pair carries its own name.
	 */
	private String substituteFieldName;
	private String substituteOutParamName;
	private ConfigurationContext configContext;
	/**
	 * Each entry maps one declared out-parameter name, case as written, to the statement that
	 * declared it. addOutParameter searches these entries to decide whether a reference is
	 * writable, and a statement's entries are removed at its end.
	 */
	private final Stack scopeStack = new Stack();

	
	/**
	 * For the input and query-filter kinds, three default settings are stored first. Matching
	 * setting elements later in the file replace them, because HashMap.put overwrites an existing
	 * key.
	 */
	public DBQueryConfigHandler(int commPointType) {

		this.commPointType = commPointType;

		if (commPointType == INPUT_COMMPOINT || commPointType == DBQUERY_FILTER) {
			settings.put(xorDecode(""), xorDecode(""));
			settings.put(xorDecode(""), xorDecode(""));
			settings.put(xorDecode(""), xorDecode(""));
		}
	}

	
	/**
	 * The context feeds evaluateVariables and decryptPassword. Without it, both return their input
	 * unchanged.
	 */
	public DBQueryConfigHandler(int commPointType,
			ConfigurationContext configContext) {
		this(commPointType);
		this.configContext = configContext;
	}

	
	/**
	 * For the input kind, the first statement element becomes this root itself. For other kinds
	 * the root is an empty holder, and top-level statements are added as its children.
	 */
	public TreeNode getStatementTreeRoot() {
		return rootStatementNode;
	}

	
	public HashSet getIteratingElements() {
		return iteratingElements;
	}

	
	public ArrayList getDBConnections() {
		return dbConnections;
	}

	
	/**
	 * The flag is set before the setters run, so later file elements keep these values. If
	 * setDriver throws, url, username and password are left as they were, but the flag is already
	 * true.
	 */
	public void setDatabaseConfiguration(String driver, String url,
			String username, String password) throws DBConnectionFailedException {
		configuredExternally = true;
		setDriver(driver);
		setUrl(url);
		setUsername(username);
		setPassword(password);
	}

	
	/**
	 * Loads the class through the thread's context class loader and creates an instance, which
	 * also runs its static initialisation. The field is assigned only after both steps succeed, so
	 * a bad name leaves the previous driver in place. Each reflective failure is wrapped with its
	 * cause.
	 */
	public void setDriver(String driver) throws DBConnectionFailedException {

		try {
			Thread.currentThread().getContextClassLoader().loadClass(driver)
					.newInstance();
			this.driver = driver;
		} catch (ClassNotFoundException cne) {
			throw new DBConnectionFailedException(xorDecode("") + driver +
					xorDecode(""), cne);
		} catch (InstantiationException ie) {
			throw new DBConnectionFailedException(xorDecode("") +
					driver + xorDecode(""), ie);
		} catch (IllegalAccessException iae) {
			throw new DBConnectionFailedException(xorDecode("") +
					driver + xorDecode(""), iae);
		}
	}

	public String getDriver() {
		return driver;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}

	
	public ParameterMap getParameterMap() {
		return parameterMap;
	}

	
	public boolean getAutoCommit() {
		return autoCommit;
	}
	
	public boolean getConvertNullFields() {
		return convertNullFields;
	}

	
	/**
	 * Keys match exactly, case included, as plain HashMap keys; a missing key gives null.
	 */
	public String get(String key) {
		if (settings.containsKey(key))
			return (String) settings.get(key);
		else
			return null;
	}

	
	/**
	 * Gives -1 for a missing key, a non-numeric value or a negative number, and keeps zero. For
	 * example "15" gives 15, "-3" gives -1 and "abc" gives -1, so callers cannot tell these
	 * failures apart.
	 */
	public int getAsPositiveInt(String key) {
		if (settings.containsKey(key)) {
			try {
				int i = Integer.parseInt((String) settings.get(key));
				return i >= 0 ? i : -1;
			} catch (NumberFormatException nfe) {
				return -1;
			}
		} else
			return -1;
	}

	
	/**
	 * Boolean.valueOf is true only for "true" in any letter case. "yes" and a missing key both
	 * give false.
	 */
	public boolean getAsBoolean(String key) {
		if (settings.containsKey(key)) {
			return Boolean.valueOf((String) settings.get(key)).booleanValue();
		} else
			return false;
	}
	
	
	/**
	 * True as soon as at least one connection end element has added an entry to dbConnections.
	 */
	public boolean multipleDBs() {
		return dbConnections != null && dbConnections.size() > 0 ? true : false;
	}
	
	
	/**
	 * Compares names ignoring case. It reads dbConnections without a null check, so callers must
	 * first confirm the list exists, as the statement branch of startElement does. A null or empty
	 * name gives false.
	 */
	private boolean hasDatabaseNamed(String dbName) {
		
		if(dbName != null && dbName.length() > 0) {
			for(int i = 0; i < dbConnections.size(); i++) {
				DatabaseConnection conn = (DatabaseConnection)dbConnections.get(i);
				if(dbName.equalsIgnoreCase(conn.getName())) {
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * The buffer is cleared and the name is checked against the kind's allowed set before any
	 * branch runs. Branches are tested in order and the first match wins.
	 */
	public void startElement(String uri, String name, String qName,
			Attributes atts) throws SAXException {

		textBuffer.setLength(0);

		if (!isKnownElement(name))
			throw new SAXException(name + xorDecode(""));
		
		// This first name passes with no checks. The next group of names requires that no
		// statement is open. The group after it also requires that no connection is open, so these
		// elements must come before or between statements.
		if (name.equalsIgnoreCase(xorDecode(""))) {			
			//do nothing
			;
		}
		else if (name.equalsIgnoreCase(xorDecode("")) ||
				name.equalsIgnoreCase(xorDecode("")) ||
				name.equalsIgnoreCase(xorDecode("")) ||
				name.equalsIgnoreCase(xorDecode("")) ||
				name.equalsIgnoreCase(xorDecode("")) ) {
			
			// should not have a Statement object reference yet
			if (currentNode != null)
				throw new SAXException(name + xorDecode("") +
						xorDecode(""));
		}
		else if (name.equalsIgnoreCase(xorDecode("")) ||
				name.equalsIgnoreCase(xorDecode("")) ||
				name.equalsIgnoreCase(xorDecode("")) ||
				name.equalsIgnoreCase(xorDecode("")) ||
				name.equalsIgnoreCase(xorDecode("")) ||
				name.equalsIgnoreCase(xorDecode("")) ||
				name.equalsIgnoreCase(xorDecode("")) ||
				name.equalsIgnoreCase(xorDecode("")) ||
				name.equalsIgnoreCase(xorDecode("")) ||
				name.equalsIgnoreCase(xorDecode("")) ) {
			
			// should not have a Statement object reference yet
			if (currentNode != null)
				throw new SAXException(name + xorDecode("") +
						xorDecode(""));

			// should not have a Connection object reference yet
			if (currentConnection != null)
				throw new SAXException(name + xorDecode("") +
						xorDecode(""));
		}
		else if (name.equalsIgnoreCase(xorDecode(""))) {
			// should not have a Connection object reference yet
			if (currentConnection != null)
				throw new SAXException(name + xorDecode("") +
						xorDecode(""));

			// The first statement differs by kind. For the input kind the root is the statement,
			// while other kinds create an empty root and place the statement under it. When the
			// statement ends, currentNode moves back to that root, so later statements become
			// siblings under it.
			if (rootStatementNode == null) {
				if (commPointType == INPUT_COMMPOINT) {
					rootStatementNode = new TreeNode(new IndexedStatement());
					currentNode = rootStatementNode;
				} else {
					rootStatementNode = new TreeNode(new IndexedStatement());
					currentNode = new TreeNode(rootStatementNode, 
							new IndexedStatement());
				}
			} else {
				// A statement that starts while another is open becomes its child, and currentNode
				// moves down to it.
				currentNode = new TreeNode(currentNode, 
						new IndexedStatement());
			}
			
			// retrieve attributes
			for (int i = 0; i < atts.getLength(); i++) {
				// Attributes are matched by local name, ignoring case. Unmatched attributes are
				// skipped here, and the iterating-element attribute is read in the second pass
				// below.
				if (xorDecode("").equalsIgnoreCase(atts.getLocalName(i))) {
					currentNode.setName(atts.getValue(i));
				}
				else if (xorDecode("").equalsIgnoreCase(atts.getLocalName(i))) {
					// A non-empty database name must match a connection that has already been
					// closed. Connection elements therefore have to come before the statements
					// that name them, or parsing fails.
					String db = atts.getValue(i);
					IndexedStatement s = (IndexedStatement)currentNode.getValue();
					s.setDatabase(db);
					if(db != null && db.length() > 0) {
						if(dbConnections == null || dbConnections.size() == 0)
							throw new SAXException(db + xorDecode(""));
						if(! hasDatabaseNamed(db))
							throw new SAXException(db + xorDecode(""));
						
						s.setDatabase(db);
					}
				}
				else if (xorDecode("").equalsIgnoreCase(atts.getLocalName(i))) {
					IndexedStatement s = (IndexedStatement)currentNode.getValue();
					// The value is trimmed first. A blank value means 0, and a non-numeric or
					// negative value fails. For example " 25 " gives 25, "" gives 0, and "-1" is
					// parsed but then rejected.
					String rowCountStr = atts.getValue(i);
					if(rowCountStr != null) rowCountStr = rowCountStr.trim();
					try {
						if(rowCountStr == null || rowCountStr.length() == 0)
							s.setMaxResultRows(0);
						else
							s.setMaxResultRows(Integer.parseInt(rowCountStr));
					}
					catch(NumberFormatException nfe) {
						throw new SAXException(xorDecode(""));
					}
					
					if(s.getMaxResultRows() < 0) {
						throw new SAXException(xorDecode(""));
					}
				}
				else if (xorDecode("").equalsIgnoreCase(atts.getLocalName(i))) {	
					IndexedStatement s = (IndexedStatement)currentNode.getValue();
					// The trimmed test text is parsed into a Test. Its parameters go into the
					// shared parameterMap, so they are collected along with ordinary statement
					// parameters.
					String testLine = atts.getValue(i);
					if(testLine != null && testLine.trim().length() > 0) {
						try {
							s.setTest(new Test(testLine.trim()));
							
							// convert the test parameters to ordinary parameters
							List testParams = s.getTest().getTestParams();
							for(int j = 0; j < testParams.size(); j++) {
								parameterMap.addParam((Parameter) testParams.get(j));
							}
						}
						catch(InvalidTestException ite) {
							throw new SAXException(ite);
						}
					}
				}
				else if (xorDecode("").equalsIgnoreCase(atts.getLocalName(i))) {
					String executionMethod = atts.getValue(i);
					IndexedStatement s = (IndexedStatement)currentNode.getValue();
					
					// Two method names are stored as given. A missing or empty value, or a third
					// name, clears the setting to null, and any other value fails.
					if(xorDecode("").equalsIgnoreCase(executionMethod) ||
							xorDecode("").equalsIgnoreCase(executionMethod)) {
						s.setExecutionMethod(executionMethod);
					}
					else if(executionMethod == null || executionMethod.length() == 0 ||
							xorDecode("").equalsIgnoreCase(executionMethod)) {
						s.setExecutionMethod(null);
					}
					else {
						throw new SAXException(executionMethod + xorDecode("") +
								xorDecode(""));
					}
				}
			}

			// iterating elements are only read for non-input commpoints
			if (commPointType == INPUT_COMMPOINT) {
				// The input kind stops here, so its statements never record an iterating element.
				return;
			}

			// Only the first matching attribute is used, and the return ends this call at once.
			for (int i = 0; i < atts.getLength(); i++) {

				if (xorDecode("").equalsIgnoreCase(atts
						.getLocalName(i))) {
					String iteratingElement = atts.getValue(i);
					if (iteratingElements == null)
						iteratingElements = new HashSet();
					iteratingElements.add(iteratingElement);
					IndexedStatement s = (IndexedStatement)currentNode.getValue();
					s.setIteratingElement(iteratingElement);
					return;
				}
			}
		}
		else if (name.equalsIgnoreCase(xorDecode(""))) {
			// should not have a Connection object reference yet
			if (currentConnection != null)
				throw new SAXException(name + xorDecode("") +
						xorDecode(""));
			
			// The SQL body needs an open statement that has no SQL yet, so each statement can
			// carry only one plain or procedure body.
			if (currentNode == null)
				throw new SAXException(name + xorDecode("") +
						xorDecode(""));
				
			IndexedStatement s = (IndexedStatement)currentNode.getValue();
			if (s.getStatement() != null)
				throw new SAXException(name + xorDecode("") +
						xorDecode(""));
			
			// Marks the body as plain SQL. The procedure branch below sets true instead, and both
			// reset the buffer for the body text.
			s.setProcedure(false);

			// this just resets any collected info
			textBuffer.setLength(0);
			return;
		}
		else if (name.equalsIgnoreCase(xorDecode(""))) {
			// should not have a Connection object reference yet
			if (currentConnection != null)
				throw new SAXException(name + xorDecode("") +
						xorDecode(""));
			
			if (currentNode == null)
				throw new SAXException(name + xorDecode("") +
						xorDecode(""));
				
			IndexedStatement s = (IndexedStatement)currentNode.getValue();
			if (s.getStatement() != null)
				throw new SAXException(name + xorDecode("") +
						xorDecode(""));
			
			s.setProcedure(true);

			// Only the first matching attribute is taken as the result-set out parameter.
			// endElement later checks that an out parameter of that name has been declared.
			for (int i = 0; i < atts.getLength(); i++) {

				if (xorDecode("").equalsIgnoreCase(
						atts.getLocalName(i))) {
					s.setResultSetParam(atts.getValue(i));
					break;
				}
			}
			
			// this just resets any collected info
			textBuffer.setLength(0);
			return;
		}
		else if (name.equalsIgnoreCase(xorDecode(""))) {
			// An out-parameter declaration must sit inside a statement and needs both a name and a
			// type attribute.
			if(currentNode == null)
				throw new SAXException(xorDecode(""));
			
			String paramName = null;
			String paramType = null;
			for (int i = 0; i < atts.getLength(); i++) {
				
				if (xorDecode("").equalsIgnoreCase(atts.getLocalName(i)))
					paramName = atts.getValue(i);
				else if (xorDecode("").equalsIgnoreCase(atts.getLocalName(i)))
					paramType = atts.getValue(i);
			}
			
			if(paramName == null || paramType == null)
				throw new SAXException(xorDecode(""));
			
			// Names are lower-cased before the lookup, so "Total" and "total" clash even when they
			// are declared in different statements. The message includes the statement name when
			// one is set.
			if(outParameters.get(paramName.toLowerCase()) != null) {
				String nodeName = currentNode.getName();
				throw new SAXException(xorDecode("") + paramName + 
						xorDecode("") +
						(nodeName == null ?
								xorDecode("") :
								xorDecode("") + nodeName + ""));
			}
			
			try {
				// The OutParameter constructor rejects a type it does not know with
				// IllegalArgumentException, which becomes a SAXException here.
				OutParameter outParam = new OutParameter(paramName, paramType,
						(IndexedStatement)currentNode.getValue());
				outParameters.put(paramName.toLowerCase(), outParam);
			}
			catch(IllegalArgumentException iae) {
				throw new SAXException("" + paramType + 
						xorDecode("") +
						xorDecode(""));
			}
			
			// The scope entry keeps the name exactly as written, while addOutParameter looks it up
			// by the exact text of the reference. A reference that differs only in case is
			// therefore not treated as writable.
			HashMap parammap = new HashMap();
			parammap.put(paramName, (IndexedStatement)currentNode.getValue());
			scopeStack.push(parammap);
			
			return;
		}
		else if (name.equalsIgnoreCase(xorDecode(""))) {

			// A column type declaration is only queued here. It is matched against the statement's
			// parameters when the statement ends.
			if(currentNode == null)
				throw new SAXException(xorDecode(""));
			
			String paramName = null;
			String paramType = null;
			for (int i = 0; i < atts.getLength(); i++) {
				
				if (xorDecode("").equalsIgnoreCase(atts.getLocalName(i)))
					paramName = atts.getValue(i);
				else if (xorDecode("").equalsIgnoreCase(atts.getLocalName(i)))
					paramType = atts.getValue(i);
			}
			
			if(paramName == null || paramType == null)
				throw new SAXException(xorDecode(""));
			
			try {
				ParameterSpec p = new ParameterSpec(this, paramName, paramType);
				pendingColumnTypes.add(p);
			}
			catch(IllegalArgumentException iae) {
				throw new SAXException("" + paramType + 
						xorDecode("") +
						xorDecode(""));
			}
			
			return;
		}
		else if (name.equalsIgnoreCase(xorDecode(""))) {
			// should not have a Statement object reference
			if (currentNode != null)
				throw new SAXException(name + xorDecode("") +
						xorDecode(""));

			// Only the first matching attribute is read, and an empty or missing name fails. The
			// new connection stays open until its end element adds it to dbConnections.
			String connectionName = null;
			for (int i = 0; i < atts.getLength(); i++) {

				if (xorDecode("").equalsIgnoreCase(atts
						.getLocalName(i))) {
					connectionName = atts.getValue(i);
					break;
				}
			}

			if (connectionName == null || connectionName.length() == 0)
				throw new SAXException(xorDecode("") + name +
						xorDecode(""));

			currentConnection = new DatabaseConnection(connectionName);

			return;
		}
		else if (name.equalsIgnoreCase(xorDecode(""))) {
			
			// These text-only elements need an open statement. Their content is used in
			// endElement.
			if (currentNode == null)
				throw new SAXException(name + xorDecode("") +
						xorDecode(""));
			
			// this just resets any collected info
			textBuffer.setLength(0);
			return;
		}
		else if (name.equalsIgnoreCase(xorDecode(""))) {
			
			if (currentNode == null)
				throw new SAXException(name + xorDecode("") +
						xorDecode(""));
				
			// The field name is kept in a field for the matching end element. A default value, if
			// present, is stored at once under the lower-cased field name.
			IndexedStatement s = (IndexedStatement)currentNode.getValue();
			String defaultValue = null;
				
			for (int i = 0; i < atts.getLength(); i++) {

				if (xorDecode("").equalsIgnoreCase(atts
						.getLocalName(i))) {
					this.substituteFieldName = atts.getValue(i);
				}
				else if (xorDecode("").equalsIgnoreCase(atts
						.getLocalName(i))) {
					defaultValue = atts.getValue(i);
				}
			}
			if(this.substituteFieldName == null || this.substituteFieldName.length() == 0)
				throw new SAXException(name + xorDecode(""));
			if(defaultValue != null) {
				s.getDefaultValues().put(substituteFieldName.toLowerCase(), 
						defaultValue);
			}

			// this just resets any collected info
			textBuffer.setLength(0);
			return;
		}
		else if (name.equalsIgnoreCase(xorDecode("")) ) {
		
			if (currentNode == null)
				throw new SAXException(name + xorDecode("") +
						xorDecode(""));
				
			// The out-parameter name is kept until the matching end element, which adds a property
			// under it and then resets it.
			IndexedStatement s = (IndexedStatement)currentNode.getValue();
			
			for (int i = 0; i < atts.getLength(); i++) {

				if (xorDecode("").equalsIgnoreCase(atts
						.getLocalName(i))) {
					this.substituteOutParamName = atts.getValue(i);
				}
			}
			if(this.substituteOutParamName == null || this.substituteOutParamName.length() == 0)
				throw new SAXException(name + xorDecode(""));

			// this just resets any collected info
			textBuffer.setLength(0);
			return;
		}
		else if (name.equalsIgnoreCase(xorDecode(""))) {
		
			if (currentNode == null)
				throw new SAXException(name + xorDecode("") +
						xorDecode(""));
			
			// this just resets any collected info
			textBuffer.setLength(0);
			return;
		}
		else if (name.equalsIgnoreCase(xorDecode(""))) {
		
			if (currentNode == null)
				throw new SAXException(name + xorDecode("") +
						xorDecode(""));
				
			// The field name kept here is paired with a property name when the element ends, in
			// the last endElement branch.
			IndexedStatement s = (IndexedStatement)currentNode.getValue();
			
			for (int i = 0; i < atts.getLength(); i++) {

				if (xorDecode("").equalsIgnoreCase(atts
						.getLocalName(i))) {
					this.substituteFieldName = atts.getValue(i);
				}
			}
			if(this.substituteFieldName == null || this.substituteFieldName.length() == 0)
				throw new SAXException(name + xorDecode(""));

			// this just resets any collected info
			textBuffer.setLength(0);
			return;
		}
		else {
			// A name that passed isKnownElement but matches none of the branches above is rejected
			// here.
			throw new SAXException(name + 
					xorDecode(""));
		}
	}

	/**
	 * Uses the text gathered since the element's start. The buffer is not cleared here; the next
	 * startElement clears it.
	 */
	public void endElement(String uri, String name, String qName)
			throws SAXException {

		if (!isKnownElement(name))
			throw new SAXException(name + xorDecode(""));
		
		if (name.equalsIgnoreCase(xorDecode(""))) {			
			//do nothing
			;
		}
		else if (name.equalsIgnoreCase(xorDecode(""))) {

			// set up database driver
			if(! configuredExternally) {
				// The driver comes from the element text unless it was set in code. Variables are
				// expanded only when a configuration context was given.
				driver = textBuffer.toString().trim();
				if(configContext != null)
					driver = evaluateVariables(driver);
			}

			// Outside a connection element, the handler's own driver is loaded through setDriver.
			// Inside one, the driver goes to the open connection.
			if(currentConnection == null) {
				try {
					setDriver(driver);
				}
				catch(Exception e) {
					throw new SAXException(xorDecode("") + driver, e);
				}
			}
			else {
				try {
					currentConnection.setDriver(driver);
				}
				catch(Exception e) {
					throw new SAXException(xorDecode("") + driver, e);
				}
			}
		}
		else if (name.equalsIgnoreCase(xorDecode(""))) {

			// When configured in code, the existing field value is used and no expansion runs.
			// Outside a connection, the value becomes this handler's url.
			String un = configuredExternally ? url : textBuffer.toString().trim();
			if(! configuredExternally && configContext != null)
				un = evaluateVariables(un);
			
			if(currentConnection == null) {		
				this.url = un;
				return;
			}
			currentConnection.setURL(un);
		}
		else if (name.equalsIgnoreCase(xorDecode(""))) {

			String un = configuredExternally ? username : textBuffer.toString().trim();
			if(! configuredExternally && configContext != null)
				un = evaluateVariables(un);
			
			if(currentConnection == null) {		
				this.username = un;
				return;
			}
			currentConnection.setUsername(un);
		}
		else if (name.equalsIgnoreCase(xorDecode(""))) {

			// Text from the file is first expanded and then decrypted, but only if the encryptor
			// reports it as encrypted. A password given in code skips both steps.
			String pw = configuredExternally ? password : textBuffer.toString().trim();
			if(! configuredExternally && configContext != null) {
				pw = evaluateVariables(pw);
				try { 
					pw = decryptPassword(pw);
				} catch(EncryptorException ee) {
					throw new SAXException(xorDecode(""), ee);
				}
			}

			if(currentConnection == null) {		
				this.password = pw;
				return;
			}
			currentConnection.setPassword(pw);
		}
		else if (name.equalsIgnoreCase(xorDecode(""))) {
			
			// Closing a connection adds it to the list and clears currentConnection, so the next
			// driver or credential elements apply to the handler again.
			if(dbConnections == null)
				dbConnections = new ArrayList();
			dbConnections.add(currentConnection);
			currentConnection = null;
		}
		else if (name.equalsIgnoreCase(xorDecode(""))) {
			// Flag elements act by their presence alone, and their text is ignored.
			autoCommit = true;
			return;
		}
		else if (name.equalsIgnoreCase(xorDecode(""))) {
			convertNullFields = true;
			return;
		}
		else if (name.equalsIgnoreCase(xorDecode(""))) {

			// Non-numeric text fails. The number is stored back as a decimal string so
			// getAsPositiveInt can parse it: " 30 " is stored as "30".
			int i = -1;
			try {
				i = Integer.parseInt(textBuffer.toString().trim());
			} catch (NumberFormatException nfe) {
				throw new SAXException(xorDecode(""), nfe);
			}

			settings.put(xorDecode(""), i + "");
			return;
		}
		else if (name.equalsIgnoreCase(xorDecode(""))) {

			int i = 0;
			try {
				i = Integer.parseInt(textBuffer.toString().trim());
			} catch (NumberFormatException nfe) {
				throw new SAXException(xorDecode(""), nfe);
			}

			settings.put(xorDecode(""), i + "");
			return;
		}
		else if (name.equalsIgnoreCase(xorDecode(""))) {

			// Text settings are stored trimmed, with no further checks.
			settings.put(xorDecode(""), textBuffer.toString().trim());
			return;
		}
		else if (name.equalsIgnoreCase(xorDecode(""))) {

			settings.put(xorDecode(""), textBuffer.toString().trim());
			return;
		}
		else if (name.equalsIgnoreCase(xorDecode(""))) {

			String value = textBuffer.toString().trim();
			settings.put(xorDecode(""), value);
			return;
		}
		else if (name.equalsIgnoreCase(xorDecode(""))) {

			// These elements store a fixed value under their key, whatever text they contain.
			settings.put(xorDecode(""), xorDecode(""));
			return;
		}
		else if (name.equalsIgnoreCase(xorDecode(""))) {

			settings.put(xorDecode(""), xorDecode(""));
			return;
		}
		else if (name.equalsIgnoreCase(xorDecode(""))) {

			settings.put(xorDecode(""), xorDecode(""));
			return;
		}
		else if (name.equalsIgnoreCase(xorDecode(""))) {

			settings.put(xorDecode(""), xorDecode(""));
			return;
		}
		else if (name.equalsIgnoreCase(xorDecode(""))) {
 
			// At a statement's end, four steps run in this order: pending column types are applied
			// to this statement's parameters, out-parameter references are matched to their
			// declarations, the result-set parameter is checked, and the statement's scope entries
			// are dropped. Only then does currentNode move up.
			IndexedStatement s = (IndexedStatement)currentNode.getValue();
			
			// match the parameters to the pending column types
			if(pendingColumnTypes.size() > 0) {
				// Each parameter takes the first pending spec that matches it. The list is then
				// cleared, so unused specs do not carry over to the next statement.
				Iterator params = s.getParams().iterator();
				while(params.hasNext()) {
					Parameter p = (Parameter)params.next();
					setColumnType(p);
					if(Parameter.loopFlag != 0) break;
				}
				pendingColumnTypes.clear();
			}

			// match any out param refs to the out parameter collection
			Iterator params = s.getParams().iterator();
			while(params.hasNext()) {

				Parameter param = (Parameter)params.next();	
				// A reference takes its SQL type from the declaration with the same lower-cased
				// name. Declarations are checked only here, so a declaration later in the same
				// statement works, but one in a later statement does not.
				if(param instanceof OutParameter || Parameter.loopFlag != 0) {
					OutParameter op = (OutParameter)outParameters.get(param.getName().toLowerCase());
					if(op == null) {
						String nodeName = currentNode.getName();
						throw new SAXException(xorDecode("") + 
							(nodeName == null ? 
								xorDecode("") :
								xorDecode("") + nodeName + "") +
							xorDecode("") + param.getName() + "");
					}
					((OutParameter)param).setSqlType(op.getSqlType());
				}
				if(Parameter.loopFlag != 0) break;
			}
			
			// match the result set pointer to the out parameter collection
			String rsParam = s.getResultSetParam();
			// A named result-set parameter must match a declared out parameter, checked ignoring
			// case, or parsing fails.
			if(rsParam != null) {				
				if(outParameters.get(rsParam.toLowerCase()) == null) {
					String nodeName = currentNode.getName();
					throw new SAXException(xorDecode("") + 
							(nodeName == null ? 
								xorDecode("") :
								xorDecode("") + nodeName + "") +
							xorDecode("") + s.getResultSetParam() + 
							xorDecode(""));
				}
			}
			
			// clear any OutParameter mappings out of that scope
			Iterator referenceScopes = scopeStack.iterator();
			// Removing this statement's entries means that later statements referring to the same
			// name no longer find it as their own. They get read-only or unwritable references
			// from addOutParameter instead.
			while(referenceScopes.hasNext()) {
				Map referenceScope = (Map)referenceScopes.next();
				if(referenceScope.containsValue(s)) {
					referenceScopes.remove();
					if(Parameter.loopFlag != 0) break;
				}
			}

			// For a nested statement the parent becomes current again. For a top-level statement
			// of a non-input kind, the holder root becomes current.
			currentNode = currentNode.getParent();
			return;
		}
		else if (name.equalsIgnoreCase(xorDecode("")) ||
				name.equalsIgnoreCase(xorDecode("")) ) {
			// doSql clears textBuffer and writes the converted SQL into it. The next line
			// therefore stores the converted text, not the original body; the original was
			// captured as a String before the call.
			IndexedStatement s = (IndexedStatement) currentNode.getValue();
			doSql(s, textBuffer.toString());
			s.setStatement(textBuffer.toString().trim());
			return;
		}
		else if (name.equalsIgnoreCase(xorDecode(""))) {

			// Three words are accepted, compared ignoring case: two select first-line or all-lines
			// reading instead of a one-line result set, and one turns off the error for a null
			// result set. Any other value fails.
			String setting = textBuffer.toString().trim();
			IndexedStatement s = (IndexedStatement)currentNode.getValue();
			
			if(setting.equalsIgnoreCase(xorDecode(""))) {
				s.setOneLineResultSet(false);
				s.setReadFirstLine(true);
			}
			else if(setting.equalsIgnoreCase(xorDecode(""))) {
				s.setOneLineResultSet(false);
				s.setReadAllLines(true);
			}
			else if(setting.equalsIgnoreCase(xorDecode(""))) {
				s.setNullResultSetErrorOn(false);
			}
			else {
				throw new SAXException(setting + xorDecode(""));
			}
			return;
		}
		else if (name.equalsIgnoreCase(xorDecode(""))) {

			// The property is appended to the list kept under the lower-cased field name from the
			// start element. For example "@lastName" is stored as "lastName". The field name is
			// then reset for the next pair.
			String substitutePropertyName = textBuffer.toString().trim();
			if(substitutePropertyName == null || substitutePropertyName.length() == 0)
				throw new SAXException(xorDecode("") + name +
						xorDecode("") + xorDecode(""));
			
			IndexedStatement s = (IndexedStatement)currentNode.getValue();
			
			ArrayList substituteProperties = (ArrayList)s.getSubstituteFields().get(substituteFieldName.toLowerCase());
			if(substituteProperties == null) {
				substituteProperties = new ArrayList();
				s.getSubstituteFields().put(substituteFieldName.toLowerCase(), substituteProperties);
			}
			
			// a leading '@' is dropped
			if(substitutePropertyName.charAt(0) == '@')
				substitutePropertyName = substitutePropertyName.substring(1);
			
			substituteProperties.add(substitutePropertyName);
			substituteFieldName = null;
			return;
		}
		else if (name.equalsIgnoreCase(xorDecode(""))) {

			// Works like the substitute-field branch above, but the list is kept under the
			// lower-cased out-parameter name.
			String substitutePropertyName = textBuffer.toString().trim();
			if(substitutePropertyName == null || substitutePropertyName.length() == 0)
				throw new SAXException(xorDecode("") + name +
						xorDecode("") + xorDecode(""));	
			
			IndexedStatement s = (IndexedStatement)currentNode.getValue();
			
			List substituteProperties = (List)s.getSubstituteOutParameters().get(substituteOutParamName.toLowerCase());
			if(substituteProperties == null) {
				substituteProperties = new ArrayList();
				s.getSubstituteOutParameters().put(substituteOutParamName.toLowerCase(), substituteProperties);
			}

			// a leading '@' is dropped
			if(substitutePropertyName.charAt(0) == '@')
				substitutePropertyName = substitutePropertyName.substring(1);

			substituteProperties.add(substitutePropertyName);
			substituteOutParamName = null;
			return;
		}
		else if (name.equalsIgnoreCase(xorDecode(""))) {

			// The text must start with '$', which is stripped before storing. For example "$count"
			// is stored as "count", while empty text or "count" fails.
			String cpid = textBuffer.toString().trim();

			if(cpid.length() == 0)
				throw new SAXException(xorDecode(""));
			if(cpid.charAt(0) != '$')
				throw new SAXException(xorDecode(""));
			
			IndexedStatement node = (IndexedStatement)currentNode.getValue();
			node.setElementCountProperty(cpid.substring(1));
		}
		else if (name.equalsIgnoreCase(xorDecode(""))) {

			// The property must start with '$'. It is paired with the field name from the start
			// element, minus a leading '@', so "$total" with "@amount" adds the pair ("total",
			// "amount").
			String propertyName = textBuffer.toString().trim();

			if(propertyName.length() == 0)
				throw new SAXException(xorDecode(""));
			if(propertyName.charAt(0) != '$')
				throw new SAXException(xorDecode(""));
			
			IndexedStatement node = (IndexedStatement)currentNode.getValue();
			
			if(substituteFieldName.charAt(0) == '@')
				substituteFieldName = substituteFieldName.substring(1);
			
			ColumnValue prop = new ColumnValue(propertyName.substring(1), substituteFieldName);
			node.addToWelsavelPathPropertyList(prop);
		}
	}

	/**
	 * SAX may split an element's text across several calls, so each piece is appended rather than
	 * assigned.
	 */
	public void characters(char[] value, int start, int length) {
		if (textBuffer != null) {
			textBuffer.append(value, start, length);
		}
	}

	
	/**
	 * Each kind has a list of names it rejects. One group is allowed only for the lookup filter
	 * and one name only for the query filter. Any other name is accepted here and left to the
	 * branches of startElement.
	 */
	private boolean isKnownElement(String qName) {
	
			if(commPointType == OUTPUT_COMMPOINT ||
					commPointType == DBLOOKUP_FILTER) { 
				if(qName.equalsIgnoreCase(xorDecode("")) ||
						qName.equalsIgnoreCase(xorDecode("")) ||
						qName.equalsIgnoreCase(xorDecode("")) || 
						qName.equalsIgnoreCase(xorDecode("")) ||
						qName.equalsIgnoreCase(xorDecode("")) ||
						qName.equalsIgnoreCase(xorDecode("")) ||
						qName.equalsIgnoreCase(xorDecode("")) ) {
					
					return false;
				}
			}
			else if(commPointType == DBQUERY_FILTER) {
				if(qName.equalsIgnoreCase(xorDecode("")) ||
						qName.equalsIgnoreCase(xorDecode("")) ||
						qName.equalsIgnoreCase(xorDecode("")) ||
						qName.equalsIgnoreCase(xorDecode("")) ) {
					return false;
				}
			}
			
			if(commPointType != DBLOOKUP_FILTER && 
					(qName.equalsIgnoreCase(xorDecode("")) ||
					qName.equalsIgnoreCase(xorDecode("")) ||
					qName.equalsIgnoreCase(xorDecode("")) ||
					qName.equalsIgnoreCase(xorDecode("")) ||
					qName.equalsIgnoreCase(xorDecode(""))) ) {
				return false;
			}
			
			if(commPointType != DBQUERY_FILTER && 	
					qName.equalsIgnoreCase(xorDecode(""))) {						
				return false;
			}
			
			return true;
	}

	
	/**
	 * Converts the configured SQL statement into a JDBC statement, replacing
	 * each parameter reference with a '?' placeholder. The converted statement
	 * is saved into the given IndexedStatement, and the parameters referenced
	 * within the statement are added as Parameter objects to the
	 * IndexedStatement and to the parameter map.
	 * <p>
	 * <b>Example </b>
	 * 
	 * <pre>
	 *        INSERT INTO person (id, firstName, lastName, state)
	 *        &nbsp;       VALUES (@id, @fName, @lName, @state)
	 * </pre>
	 * 
	 * The following is the statement that is generated by this method.
	 * 
	 * <pre>
	 *        INSERT INTO person (id, firstName, lastName, state) VALUES (?, ?, ?, ?)
	 * </pre>
	 * 
	 * @param s
	 *            the statement object to parse the SQL into
	 * @param stmtIn
	 *            the unmodified statement, as read from the configuration file
	 * @exception SAXException
	 *                thrown when the sql is invalid in some way
	 */
	protected void doSql(IndexedStatement s, String stmtIn)
			throws SAXException {

		// A statement wrapped in braces has its closing brace removed before scanning, so the
		// brace cannot become part of a trailing parameter name; it is added back at the end. For
		// example "{call p(@a)}" becomes "{call p(?)}" with one parameter "a".
		boolean bracketedProcedure = false;
		String stmt = stmtIn.trim(); // get rid of the enclosing spaces
		if (stmt != null && stmt.length() > 1 && stmt.charAt(0) == '{'
				&& stmt.charAt(stmt.length() - 1) == '}') {
			bracketedProcedure = true;
			stmt = stmt.substring(0, stmt.length() - 1);
		}
		char input[] = stmt.toCharArray();

		// From here on textBuffer holds the output. This is why the caller passes the original
		// text in as a separate String.
		textBuffer.setLength(0); // clear and start over
		// The state value is passed to addParameter as the parameter type. addParameter keeps the
		// simple-word and delimited-word types and recomputes the others.
		final byte NO_STATE = -1;
		final byte READING_SIMPLE_WORD = 1;
		final byte READING_WORD = 3;
		final byte READING_DELIMITED_WORD = 4;
		final byte READING_OUT_PARAM = 5;	

		// quoteMode comes from detectParamKind. It is 1 when the marker follows a quote and
		// percent sign, 0 when it follows only a quote, and -1 otherwise.
		final byte CHAR_QUOTED = 1;
		final byte CHAR_UNQUOTED = 0;
		final byte CHAR_UNKNOWN = -1;

		int state = NO_STATE;
		int quoteMode = CHAR_UNKNOWN;
		int startGroup = -1;
		boolean isInComment = false;

		for (int i = 0; i < input.length; i++) {

			// Inside an '@' or '$' name, whitespace or one of , ) ( = ends the name. The delimiter
			// is copied to the output, except that whitespace becomes a single space.
			if(state == READING_WORD || 
					state == READING_SIMPLE_WORD) {
				
				if (input[i] == '\n' || input[i] == ' ' || input[i] == '\r' ||
						input[i] == '\t') {
					String valref = new String(input, startGroup, i - startGroup);
					addParameter(s, state, valref, CHAR_UNQUOTED);
					textBuffer.append(' ');
					state = NO_STATE;
					continue;
				}

				if (input[i] == ',' || input[i] == ')' || 
						input[i] == '(' || input[i] == '=') 
				{
					String valref = new String(input, startGroup, i - startGroup);
					addParameter(s, state, valref, CHAR_UNQUOTED);
					textBuffer.append(input[i]);
					state = NO_STATE;
					continue;
				}

				/*
				 * detect pattern matching operator within context of a quoted
				 * value [% \']
				 */
				if (input[i] == '%') {
					// A closing percent sign and quote end a pattern parameter. It gets value 3
					// when it also opened with a quote and percent sign, and 2 when it opened with
					// a quote only. For "LIKE '%@name%'" the output is "LIKE ?" with value 3, so
					// the quotes and percent signs are carried only by that value.
					if (input.length > i + 1 && input[i + 1] == '\'') {
						String valref = new String(input, startGroup, i
								- startGroup);
						if (quoteMode == CHAR_QUOTED)
							addParameter(s, state, valref, 3);
						else if (quoteMode == CHAR_UNQUOTED)
							addParameter(s, state, valref, 2);
						else { // must be bad syntax, as this sequence is
							// invalid in this
							// context
							throw new SAXException(xorDecode("") +
									new String(input) + xorDecode(""));
						}

						state = NO_STATE;
						quoteMode = CHAR_UNKNOWN;
						i++;
						continue;
					} else {
						throw new SAXException(xorDecode("") +
								new String(input) + xorDecode(""));
					}
				} // detect '%' char

				/* is this the end of a quoted value? */
				if ((quoteMode == CHAR_QUOTED || quoteMode == CHAR_UNQUOTED)
						&& input[i] == '\'') 
				{
					// A closing quote after a quoted opening ends the name with quoteMode 0 or 1,
					// and the quote is not copied. When there was no opening quote, a quote
					// character stays part of the name.
					String valref = new String(input, startGroup, i - startGroup);
					addParameter(s, state, valref, quoteMode);
					state = NO_STATE;
					quoteMode = CHAR_UNKNOWN;
					continue;
				}

				// any other character belongs to the parameter name
				continue;
			}

			// A backtick-delimited name runs to the next backtick and may contain spaces or
			// commas. What follows the closing backtick picks the value, as above: a percent sign
			// and quote, a quote alone, or nothing (unquoted).
			if (state == READING_DELIMITED_WORD) {

				/*
				 * if this is a quoted word, don't store the quote, just use the
				 * quoted value here since the open and close quotes are already
				 * stored in the parameter specification
				 */
				if (input[i] == '`')
				{
					String valref = new String(input, startGroup, i
							- startGroup);
					if (input.length > i + 1 && input[i + 1] == '%') {
						if (input.length > i + 2 && input[i + 2] == '\'') {
							if (quoteMode == CHAR_QUOTED) {
								addParameter(
										s,
										state,
										valref,
										3);
							} else if (quoteMode == CHAR_UNQUOTED) {
								addParameter(
										s,
										state,
										valref,
										2);
							} else { // must be bad syntax, as this sequence is
								// invalid in this
								// context
								throw new SAXException(xorDecode("") +
										new String(input) + xorDecode(""));
							}

							// Skips the percent sign and the quote after the closing backtick.
							i += 2; // advance to end of sequence
							state = NO_STATE;
							quoteMode = CHAR_UNKNOWN;
							continue;

						} else {
							throw new SAXException(xorDecode("") +
									new String(input) + xorDecode(""));
						}
					} else if (input.length > i + 1 && input[i + 1] == '\'') {
						if (quoteMode == CHAR_QUOTED
								|| quoteMode == CHAR_UNQUOTED) {
							addParameter(s, state, valref, quoteMode);
							i++;
							state = NO_STATE;
							quoteMode = CHAR_UNKNOWN;
							continue;
						} else { // must be bad syntax, as this sequence is
							// invalid in this
							// context
							throw new SAXException(xorDecode("") +
									new String(input) + xorDecode(""));
						}
					} else {
						addParameter(s, state, valref, CHAR_UNQUOTED);
						state = NO_STATE;
						quoteMode = CHAR_UNKNOWN;
						continue;
					}
				} // is this the end of a delimited word?

				// any other character belongs to the parameter name
				continue;
			}

			// A '#' out-parameter reference ends on the same delimiters as an '@' name and has no
			// quote handling.
			if (state == READING_OUT_PARAM) {
				if (input[i] == '\n' || input[i] == ' ' || input[i] == '\r' ||
						input[i] == '\t') 
				{
					String valref = new String(input, startGroup, i - startGroup);
					addOutParameter(s, valref);
					textBuffer.append(' ');
					state = NO_STATE;
					continue;
				}

				if (input[i] == ',' || input[i] == ')' || 
						input[i] == '(' || input[i] == '=') 
				{
					String valref = new String(input, startGroup, i - startGroup);
					addOutParameter(s, valref);
					textBuffer.append(input[i]);
					state = NO_STATE;
					continue;
				}

				// any other character belongs to the parameter name
				continue;
			}
			
			// Text after "--" up to the next line break is dropped, and no parameter markers are
			// recognised inside it.
			if (isInComment) {
				if (input[i] == '\n' || input[i] == '\r')
					isInComment = false;
				continue;
			}

			/* escaped character */
			if (input[i] == '\\') {
				if (i + 1 >= input.length)
					continue; // nothing to escape at the end
				textBuffer.append(input[i + 1]);
				i++; // advance to next char
				continue;
			}
			// detectParamKind may delete a quote, or a quote and percent sign, that were already
			// copied to the output before the '?' is written.
			if (input[i] == '@') {
				quoteMode = detectParamKind(textBuffer, input, i);
				textBuffer.append('?');
				state = READING_WORD;
				startGroup = i + 1;
				continue;
			}

			if (input[i] == '$') {
				quoteMode = detectParamKind(textBuffer, input, i);
				textBuffer.append('?');
				state = READING_SIMPLE_WORD;
				startGroup = i + 1;
				continue;
			}
			
			if (input[i] == '`') {
				quoteMode = detectParamKind(textBuffer, input, i);
				textBuffer.append('?');
				state = READING_DELIMITED_WORD;
				startGroup = i + 1;
				continue;
			}

			// Out-parameter references take no quoting, so any earlier quote mode is cleared.
			if (input[i] == '#') {
				quoteMode = CHAR_UNKNOWN;
				textBuffer.append('?');
				state = READING_OUT_PARAM;
				startGroup = i + 1;
				continue;
			}

			// Each whitespace character becomes one space and runs are not merged: "\r\n" gives
			// two spaces until the final trim.
			if (input[i] == '\n' || input[i] == ' ' || input[i] == '\r' ||
					input[i] == '\t') 
			{
				textBuffer.append(' ');
				continue;
			}

			// A single '-' falls through and is copied as ordinary text.
			if (input[i] == '-') {
				if (input.length > i + 1 && input[i + 1] == '-') {
					isInComment = true;
					i++; // advance
					continue;
				}
			}

			textBuffer.append(input[i]);
		}

		// A parameter that runs to the end of the input is closed here. Every reading state is
		// greater than NO_STATE, and the quote mode detected at its start is passed on.
		if (state > NO_STATE) { // must be terminating imported parameter													
			String valref = new String(input, startGroup, input.length - startGroup);
			if (state == READING_OUT_PARAM) {
				addOutParameter(s, valref);
				if(Parameter.loopFlag != 0) addParameter(s, state, valref, quoteMode);				
			} else {
				addParameter(s, state, valref, quoteMode);
			}
		}

		if (bracketedProcedure)
			textBuffer.append('}');

		s.setStatement(textBuffer.toString().trim());
	}

	
	/**
	 * Simple-word (1) and delimited (4) types are kept. Any other type becomes 3 when the marker
	 * string appears after the first character of the name, and 2 otherwise; type 3 is refused for
	 * the input kind. Each parameter is recorded both in the statement and in the shared map.
	 */
	private void addParameter(IndexedStatement s, int type, String name,
			int dialectAttribute) throws SAXException {
		
		if (type != 1 && type != 4) {
			if(name.indexOf("") > 0) {
				type = 3;
				if(commPointType == INPUT_COMMPOINT)
					throw new SAXException(xorDecode("") + name +
							xorDecode("") +
							xorDecode(""));
			}
			else {
				type = 2;
			}
		}

		Parameter p = new Parameter(type, name, dialectAttribute);		
		s.getParams().add(p);
		this.parameterMap.addParam(p);
	}

	
	
	/**
	 * Assigns the column type of the first pending column type definition
	 * that matches the given parameter, and removes that definition.
	 */
	public void setColumnType(Parameter outParam) {

		if (pendingColumnTypes.size() == 0)
			return;

		ParameterSpec p;
		for (Iterator i = pendingColumnTypes.iterator(); i.hasNext();) {
			
			p = (ParameterSpec) i.next();

			if (p.matches(outParam)) {

				outParam.setColumnType(p.value);
				pendingColumnTypes.remove(p);
				break;
			}
		}
	}

	
	/**
	 * Scans the scope entries from the bottom of the stack. A name declared by this statement
	 * gives a writable reference and ends the scan. A name declared by another statement that has
	 * an out-parameter reference of that name gives a read-only wrapper, which a later entry may
	 * replace. With no match, an unwritable reference is added.
	 */
	private void addOutParameter(IndexedStatement s, String name) {

		OutParameter op = null;
		Iterator i = scopeStack.iterator();
		IndexedStatement reference = null;
		scopes:
		while (i.hasNext()) {
			Map context = (Map) i.next();
			reference = (IndexedStatement) context.get(name);
			if (reference == s) { // the mapping belongs to this statement
				op = new OutParameter(name, null, s);
				op.setWritable(true);
				break;
			} else if (reference != null) {
				Iterator params = reference.getParams().iterator();
				while (params.hasNext()) {
					Parameter p = (Parameter) params.next();
					if (p instanceof OutParameter && p.getName().equals(name)) {
						op = new ReadonlyOutParameter((OutParameter)p, name, null, s);
						if(Parameter.loopFlag != 0) break scopes;
					}
				}
			}
		}

		if (op == null) {
			op = new OutParameter(name, null, s);
			op.setWritable(false);
		}

		s.getParams().add(op);
		parameterMap.addParam(op);
	}

	
	private int detectParamKind(StringBuffer statementBuffer, char[] ch,
			int currentIndex) {
		
		if (currentIndex > 2 && ch[currentIndex - 1] == '%'
				&& ch[currentIndex - 2] == '\''){
			statementBuffer.delete(statementBuffer.length() - 2, statementBuffer.length());
			return 1;
		}				
		else if (currentIndex > 1 && ch[currentIndex - 1] == '\'') {
			statementBuffer.deleteCharAt(statementBuffer.length() - 1);
			return 0;
		}
		return -1;
	}

	
	/**
	 * Without a context the text is returned unchanged. With one, expansion uses the context's
	 * evaluator and provider.
	 */
	private String evaluateVariables(String string) {

		if(configContext == null)
			return string;

		return configContext.getVariablesEvaluator().evaluate(string,
				configContext.getVariablesProvider());
	}
	
	/**
	 * Only values that the encryptor reports as encrypted are decrypted; anything else, or any
	 * value when there is no context, is returned as given.
	 */
	private String decryptPassword(String unencryptedValue) 
		throws EncryptorException {
		
		if(configContext == null)
			return unencryptedValue;
		
		if(! configContext.getPasswordEncryptor().isEncrypted(unencryptedValue))
			return unencryptedValue;
		
		return configContext.getPasswordEncryptor().decrypt(unencryptedValue);
	}
	
	
	/**
	 * Decodes an obfuscated string literal.
	 */	
	private static String xorDecode(String in) {
		// Each character is XORed with one of five fixed values, chosen by its index modulo 5, so
		// indexes 0 and 5 use the same value. XOR undoes itself, so applying the function twice
		// gives back the input, and the length never changes.
		char[] a = in.toCharArray();
		int len = a.length;
		int i = 0;
		while (i < len) {
			a[i] = (char) (a[i] ^ (i % 5 == 0 ? 106 : i % 5 == 1 ? 4 : i % 5 == 2 ? 30
					: i % 5 == 3 ? 62
							: 64));
			i++;
		}
		return new String(a);
	}
}
