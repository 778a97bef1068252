/*
 * Runs a tree of SQL statements against a database and builds a tree of result nodes that toXML
 * renders. walkNode runs each statement node once, or once per input-message element its iterating
 * XPath selects. executeStatement2 checks the node's test, runs a prepared or callable statement
 * and turns each row into a map of ColumnValue keyed by lowercased column name. Every row becomes
 * a result node; its values are pushed into the shared ParameterMap before the child statements
 * are walked, so children can bind their parent row's columns. startWalk must run before
 * getResultTree, nullOutputMessage or getFinalParamValue.
 */
package com.welsavel.rhapsody.dbutil;

import com.welsavel.rhapsody.util.TreeNode;
import com.welsavel.rhapsody.util.XMLEncodeUtils;
import com.welsavel.rhapsody.xpath.MessageXPathContext;
import com.welsavel.rhapsody.xpath.XPathException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class QueryOutputTreeWalker extends SQLTreeWalker {
  /**
   * Root of the built output; startWalk replaces it on each run.
   */
  private TreeNode resultTree;
  /**
   * These three flags only affect appendNode: wrapNodes chooses the form of each node's opening
   * and closing lines, and useAttributes with elementValues chooses one of four output forms for
   * each column value.
   */
  private boolean useAttributes = true;
  private boolean wrapNodes = true;
  private boolean elementValues = false;
  /**
   * Set only once a walk started with an XPath context has returned, so getFinalParamValue sees
   * the map after all statements have written to it.
   */
  private ParameterMap paramMap;

  private static final String lineSeparator = XMLEncodeUtils.LINE_SEPARATOR;

  public QueryOutputTreeWalker(DatabaseConnection connection,
                               List lastRunTime,
                               boolean isProcedure, boolean convertNullFields,
                               boolean useAttributes,
                               boolean wrapNodes, boolean elementValues)
      throws DBConnectionFailedException {
    super(connection, lastRunTime, isProcedure, convertNullFields);
    this.useAttributes = useAttributes;
    this.wrapNodes = wrapNodes;
    this.elementValues = elementValues;
  }


  public void startWalk(MessageXPathContext xPathContext, ParameterMap params)
      throws DBConnectionFailedException, StatementFailedException {
    // Clearing first means that, if the walk throws, getFinalParamValue returns null instead of
    // values from an earlier run.
    paramMap = null;
    this.inputMsgContext = xPathContext;
    startWalk(params);
    this.paramMap = params;
  }


  public void startWalk(ParameterMap params)
      throws DBConnectionFailedException, StatementFailedException {
    // The synthetic root holds an empty column map, and the walk starts with an empty predicate.
    resultTree = new TreeNode(new HashMap());
    walkNode(resultTree, sqlTreeRoot, params, "");
    // With an input context, callers then receive that first child rather than the synthetic root.
    if (inputMsgContext != null) {
      // Assumes a single root element in input message
      resultTree = (TreeNode) resultTree.children().get(0);
    }
  }


  /**
   * Executes one SQL node, and through executeStatement2 its subtree, appending results under
   * resultNode.
   */
  private void walkNode(TreeNode resultNode, TreeNode sqlNode,
                        ParameterMap params, String xpathPredicate)
      throws DBConnectionFailedException, StatementFailedException {
    // The name set here becomes statName, which every error and debug message for this node
    // includes.
    setStatName(sqlNode.getName());
    IndexedStatement popQuery = (IndexedStatement) sqlNode.getValue();
    // execution of stored procedure
    StoredProcedureExecutor spe = new StoredProcedureExecutor(params);

    // Without an input message the statement runs once with a null predicate.
    if (inputMsgContext == null) {
      executeStatement2(resultNode, sqlNode, params, popQuery,
                        null, spe);
      return;
    }
    // A node without an iterating element runs once with the predicate it inherited from its
    // parent.
    if (popQuery.getIteratingElement() == null) {
      executeStatement2(resultNode, sqlNode, params, popQuery,
                        xpathPredicate, spe);
      return;
    }

    try {
      // The iterating element is turned into a path relative to the inherited predicate, and each
      // matching XPath becomes the predicate for one run of this statement and of its children.
      String inputMsgPath = inputMsgContext.
          toElementXPath(
          popQuery.getIteratingElement());
      inputMsgPath = inputMsgContext.getActualElementPath(xpathPredicate,
          inputMsgPath);
      List list = inputMsgContext.extractXPaths(inputMsgPath);
      // A null list means no element matched, so the statement and its children do not run.
      if (list == null) {
        return;
      }
      for (int i = 0; i < list.size(); i++) {
        executeStatement2(resultNode, sqlNode, params, popQuery,
                          (String) list.get(i), spe);
      }
    } catch (XPathException xpe) {
      // XPath failures are rethrown as StatementFailedException carrying the statement name and
      // the original cause.
      throw new StatementFailedException(statName +
                                         decodeString(""), xpe);
    }
  }


  /**
   * Runs one statement for one predicate, adds a result node per row, or one container node for a
   * statement with no SQL, and walks the children under each.
   */
  private void executeStatement2(final TreeNode resultNode,
                                 final TreeNode sqlNode,
                                 final ParameterMap params,
                                 final IndexedStatement popQuery,
                                 final String xpathPredicate,
                                 final StoredProcedureExecutor spe)
      throws DBConnectionFailedException, StatementFailedException {
    try {
      Test test = popQuery.getTest();
      // A failing test skips both the statement and all its children for this predicate.
      if (test != null && !test.test(params, xpathPredicate)) {
        debug(decodeString("") + statName +
              decodeString(""));
        return;
      }

      List rows = new ArrayList();
      boolean isStoredProc = popQuery.getProcedure();

      if (!popQuery.isNullStatement()) {
        // Stored procedures get a callable statement and all others a prepared one, both bound
        // from params and the predicate.
        PreparedStatement sql = isStoredProc ?
            popQuery.generateCallableStatement(params, xpathPredicate,
                                               convertNullFields) :
            popQuery.generatePreparedStatement(params, xpathPredicate,
                                               convertNullFields);

        Connection conn = null;
        // A connection is fetched only when the statement names a database; otherwise the closed
        // check below is skipped.
        if (popQuery.getDatabase() != null) {
          conn = popQuery.getDBConnection().getDBConnection();
        }
        if (conn != null && conn.isClosed()) {
          try {
            // On a closed connection every open transaction is rolled back, and either way a
            // DBConnectionFailedException follows; a rollback failure adds its message to it.
            rollbackAllTransactions();
          } catch (RollBackFailedException ex) {
            throw new DBConnectionFailedException(
                decodeString("") + popQuery.getDatabase() + "" + ex.getMessage());
          }
          throw new DBConnectionFailedException(
              decodeString("") + popQuery.getDatabase() + "");

        }

        // A stored procedure runs through the shared executor, and other statements run through
        // executeStat with the statement's execution method.
        ResultSet rs = isStoredProc ?
            spe.execute((CallableStatement) sql,
                        popQuery.getExecutionMethod(),
                        popQuery) :
            executeStat(popQuery.getExecutionMethod(), sql);

        // A null result set, such as from a statement that returns no rows, leaves rows empty.
        if (rs != null) {
          ResultSetMetaData rsmd = rs.getMetaData();
          int colCount = rsmd.getColumnCount();

          while (rs.next()) {
            Map map = new HashMap();
            for (int i = 1; i <= colCount; i++) {
              ColumnValue cv = new ColumnValue();
              cv.setName(rs.getMetaData().getColumnName(i));
              cv.setValue(rs.getString(i));
              // Keys are lowercased names, so if two columns differ only in case the later one
              // overwrites the earlier.
              map.put(cv.getName().toLowerCase(), cv);
            }
            rows.add(map);
          }
          rs.close();
        }

        debug(decodeString("") + statName + decodeString(""));
      }

      // A statement without SQL and without children contributes nothing.
      if (popQuery.isNullStatement() && sqlNode.children().size() == 0) {
        return;
      } else if (popQuery.isNullStatement() && sqlNode.children().size() > 0) {
        // A statement without SQL but with children gets one container node with an empty column
        // map, and the children run once beneath it with the same predicate.
        TreeNode tmpNode = new TreeNode(resultNode, new HashMap());
        tmpNode.setName(sqlNode.getName());
        for (Iterator it = sqlNode.children().iterator(); it.hasNext(); ) {
          walkNode(tmpNode, (TreeNode) it.next(), params, xpathPredicate);
        }
      } else {
        // Each row yields a sibling node, so two rows give two nodes, each with its own child
        // results; a statement that returns no rows adds no node and runs no children.
        for (int i = 0; i < rows.size(); i++) {
          Map rowMap = (Map) rows.get(i);
          // Row values are pushed into params before the children run, so child statements can
          // bind the current row's columns.
          params.setColumnParamValue(rowMap);
          TreeNode tmpNode = new TreeNode(resultNode, rowMap);
          tmpNode.setName(escape(sqlNode.getName()));
          for (Iterator it = sqlNode.children().iterator(); it.hasNext(); ) {
            TreeNode node = (TreeNode) it.next();
            walkNode(tmpNode, node, params, xpathPredicate);
          }
        }
      }
    } catch (InvalidTestException ite) {
      // Test, SQL and XPath failures are each rethrown as StatementFailedException with the
      // statement name and the original cause.
      throw new StatementFailedException(decodeString("") +
                                         statName + decodeString(""), ite);
    } catch (SQLException sqlex) {
      throw new StatementFailedException(decodeString("") + statName +
                                         decodeString(""), sqlex);
    } catch (XPathException xpe) {
      throw new StatementFailedException(decodeString("") + statName +
                                         decodeString(""), xpe);
    }
  }


  public boolean nullOutputMessage() {
    // Checks the tree from the last walk, which with an input context is the first child of the
    // root, so startWalk must have run.
    return resultTree.children().size() == 0;
  }


  public TreeNode getResultTree() {
    return resultTree;
  }


  public String getFinalParamValue(Parameter p) {
    // A walk started without an XPath context, or one that threw, leaves paramMap null.
    if (paramMap == null) {
      return null;
    }
    return paramMap.getValue(p);
  }


  public String toXML(TreeNode resultNode) {
    // Writes fixed header lines, then every child of resultNode at depth 1, then a closing line;
    // resultNode itself gets no line of its own.
    StringBuffer buf = new StringBuffer();
    buf.append(decodeString("")).append(lineSeparator);
    buf.append(decodeString("")).append(lineSeparator);
    // Depth drives indentation: a child at depth 1 is indented once, its columns twice, and its
    // children are written at depth 2.
    for (Iterator it = resultNode.children().iterator(); it.hasNext(); ) {
      appendNode(buf, (TreeNode) it.next(), 1);
    }
    buf.append(decodeString("")).append(lineSeparator);
    return buf.toString();
  }


  private void appendNode(StringBuffer buf, TreeNode resultNode,
                          int spaceLength) {
    int i;

    // One indent unit is written per level of depth.
    for (i = 0; i < spaceLength; i++) {
      buf.append(decodeString(""));
    }

    // A node with no name gets a fixed opening line, wrapNodes chooses between two named forms,
    // and the name is written as stored; row nodes had theirs escaped when created.
    if (resultNode.getName() == null) {
      buf.append(decodeString("")).append(lineSeparator);
    } else if (wrapNodes) {
      buf.append("" +
                 resultNode.getName() + "").
          append(lineSeparator);
    } else {
      buf.append(decodeString("") + resultNode.getName() +
                 decodeString("")).
          append(lineSeparator);
    }

    // Column values come from the node's HashMap, so their output order is not defined.
    for (Iterator it = ((Map) resultNode.getValue()).values().iterator();
         it.hasNext(); ) {
      for (i = 0; i < spaceLength + 1; i++) {
        buf.append(decodeString(""));
      }

      ColumnValue cv = (ColumnValue) it.next();

      // Each of the four flag combinations has a separate form for a null value, and names and
      // non-null values are escaped.
      if (useAttributes) {
        if (elementValues) {
          if (cv.getValue() == null) {
            buf.append("" +
                       escape(cv.getName()) + decodeString("")).
                append(lineSeparator);
          } else {
            buf.append("" +
                       escape(cv.getName()) + decodeString("") + escape(cv.getValue()) + decodeString("")).
                append(lineSeparator);
          }
        } else {
          if (cv.getValue() == null) {
            buf.append("" + escape(cv.getName()) +
                       decodeString("")).
                append(
                    decodeString("") + escape(cv.getName()) + "").
                append(lineSeparator);
          } else {
            buf.append("" + escape(cv.getName()) + "").
                append(
                    escape(cv.getValue())).
                append(
                    decodeString("") + escape(cv.getName()) + "").
                append(lineSeparator);
          }
        }
      } else {
        if (elementValues) {
          if (cv.getValue() == null) {
            buf.append(decodeString("") + escape(cv.getName()) + decodeString("")).
                append(lineSeparator);
          } else {
            buf.append(decodeString("") + escape(cv.getName()) + decodeString("") + escape(cv.getValue()) + decodeString("")).
                append(lineSeparator);
          }
        } else {
          if (cv.getValue() == null) {
            buf.append(decodeString("") + escape(cv.getName()) + decodeString("")).
                append(decodeString("")).append(
                    lineSeparator);
          } else {
            buf.append(decodeString("") + escape(cv.getName()) + decodeString("")).
                append(escape(cv.getValue())).append(
                    decodeString("")).
                append(lineSeparator);
          }
        }
      }
    }

    // Child nodes are written after this node's columns, one level deeper.
    for (Iterator it = resultNode.children().iterator(); it.hasNext(); ) {
      appendNode(buf, (TreeNode) it.next(), spaceLength + 1);
    }

    for (i = 0; i < spaceLength; i++) {
      buf.append(decodeString(""));
    }

    // A named node gets a closing line with its name only when wrapNodes is set; otherwise a fixed
    // closing line is written.
    if ((resultNode.getName() != null) && wrapNodes) {
      buf.append(decodeString("") + resultNode.getName() +
                 "").append(lineSeparator);
    } else {
      buf.append(decodeString("")).append(lineSeparator);
    }
  }


  public static String escape(String value) { // for xml taking care situation like '<' '>' '&' etc
    return XMLEncodeUtils.escape(value);
  }


  // Decodes a string constant stored in obfuscated form.
  private static String decodeString(String s) {
    char[] chars = s.toCharArray();
    // Each character is XORed with a key picked by its index modulo 5, so applying the method
    // twice returns the input.
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 91;
          break;
        case 1:
          key = 12;
          break;
        case 2:
          key = 116;
          break;
        case 3:
          key = 69;
          break;
        default:
          key = 123;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars);
  }

}
