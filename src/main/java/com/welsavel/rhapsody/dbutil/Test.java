/*
 * Parses a textual condition into a tree of TreeNode objects and evaluates it against a
 * ParameterMap. The constructor runs parse, which scans the characters: parenthesised groups
 * become child nodes, function calls and bare words become SingleTest leaves, and words followed
 * by whitespace become operator tags through groupNode, which may replace root. Each SingleTest
 * classifies one comparison (exists, null, equality and their negations, or an XPath test) and
 * registers its Parameter in the shared testParams list. test walks the tree from root: leaves
 * resolve their parameter through the map and compare it, while string-tagged nodes combine their
 * children by requiring all or any of them to pass.
 */
package com.welsavel.rhapsody.dbutil;

import com.welsavel.rhapsody.util.TreeNode;
import com.welsavel.rhapsody.xpath.XPathException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The Test class essentially represents a collection of tests to perform.
 */

public class Test {

  /**
   * Function codes stored in SingleTest.function; evaluate handles EXISTS, NOTEXIST and XPATHTEST
   * itself, and testValue switches on the rest.
   */
  public final static int EXISTS             = 1;
  public final static int NOTEXIST           = 2;
  public final static int EQUALS             = 3;
  public final static int NOTEQUAL           = 4;
  public final static int EQUALSIGNORECASE   = 5;
  public final static int NOTEQUALIGNORECASE = 6;
  public final static int NULL = 7;
  public final static int NOTNULL = 8;
  public final static int XPATHTEST = 9;

  /**
   * Parse cursor starts here; groupNode moves root up to a new parent when it wraps the root node.
   */
  private TreeNode root = null;
  /**
   * Filled by each SingleTest constructor through getParamList, in construction order.
   */
  private ArrayList testParams = new ArrayList();


  public Test(String s) throws InvalidTestException {
    root = new TreeNode();
    parse(s);
  }

  /**
   * One pass over the trimmed text: characters other than parentheses and whitespace collect in
   * stringBuffer as a pending word, and the next delimiter decides what it becomes. Example "(a=1)
   * K (b=2)": '(' opens a child, "a=1" becomes its SingleTest at ')', K is handed to groupNode at
   * the following space and tags root, then the second group is added the same way.
   */
  private void parse(String s_old) throws InvalidTestException {
    String s = s_old.trim();
    char[] car = s.toCharArray();
    boolean inTestString = false;

    StringBuffer stringBuffer = new StringBuffer();
    TreeNode current = root;
    int i = 0;

    while (i < car.length) {
      char c = car[i];

      switch (c) {

        // A pending word before ')' ends a group: it becomes that group's test and the cursor
        // climbs back to the parent.
        case ')':
          if (inTestString) {
            current.setValue(new SingleTest(stringBuffer.toString()));
            current = current.getParent();

            // A missing parent means more closing than opening parentheses.
            if (current == null) {
              throw new InvalidTestException(decryptString("")
                                   + s.substring(i)
                                   + decryptString("")
                                   + decryptString(""));
            }

            inTestString = false;
            stringBuffer.setLength(0);
          } else if (i < car.length - 1) {
            current = current.getParent();

            if (current == null) {
              throw new InvalidTestException(decryptString("")
                                   + s.substring(i)
                                   + decryptString("")
                                   + decryptString(""));
            }

            stringBuffer.setLength(0);
          }

          break;

        // A word directly before '(' is a function name, and the whole call up to its closing
        // paren becomes one SingleTest.
        case '(':
          if (inTestString) {
            int closeParamIndex;

            // For this one function name the end is found by nesting depth; other calls end at the
            // first unquoted ')'.
            if (stringBuffer.toString().equalsIgnoreCase(decryptString(""))) {
              closeParamIndex = findMatchingParen(s.substring(i));
            }

            // the default case is assumed to be an equal-type test
            else {
              closeParamIndex = findClosingParen(s.substring(i));
            }

            // No closing paren for the call rejects the whole expression.
            if (closeParamIndex == -1) {
              throw new InvalidTestException(
                decryptString("") + s.substring(i)
                    + decryptString("")
                    + decryptString(""));
            }

            // The call text is the name plus s from i through i + closeParamIndex, e.g. "exists"
            // plus "(a)" when closeParamIndex is 2.
            current = addTest(current, stringBuffer.toString()
                                       + s.substring(i, i + 1 +
                                                       closeParamIndex));

            if (i + closeParamIndex != car.length - 1) {
              if (current == null) {
                throw new InvalidTestException(decryptString("")
                                              + s.substring(i)
                                              + decryptString("")
                                              + decryptString(""));
              }
            }

            inTestString = false;
            stringBuffer.setLength(0);
            // Jump to the call's closing paren so the loop's i++ moves past it; for "exists(a)"
            // with '(' at 6 and closeParamIndex 2, scanning resumes at 9.
            i += closeParamIndex;
            break;
          }

          // A '(' with no pending word opens a group: a node built on the current one becomes the
          // cursor, and the matching ')' returns via getParent.
          current = new TreeNode(current);

          break;

        case ' ':
        case '\t':
        case '\r':
        case '\n':
          // Whitespace ends a pending word, which is then always treated as a grouping keyword, so
          // an unparenthesised comparison such as x=1 followed by a space throws in groupNode.
          if (inTestString) {
            current = groupNode(current, stringBuffer.toString());

            inTestString = false;
            stringBuffer.setLength(0);
          }

          break;

        default:
          if (inTestString == false) {
            inTestString = true;
          }

          stringBuffer.append(c);
      }

      i++;
    }

    // A word still pending at the end, such as a single bare test, becomes the current node's
    // value, replacing any value set before.
    if (inTestString) {
      current.setValue(new SingleTest(stringBuffer.toString()));
    }

  }


  /**
   * Starts at index 1 because index 0 is the '(' itself, and flips a quote flag at each
   * apostrophe; for "(a,'x)')" the quoted ')' at 5 is skipped and 7 is returned. Nested
   * parentheses are not counted; -1 when none is found.
   */
  private int findClosingParen(String s) {
    char[] car = s.toCharArray();
    boolean isSQE = false;

    for (int i = 1; i < car.length;i++) {
      char c = car[i];

      if (c == '\'') {
        isSQE = !isSQE;
      }

      if (c == ')') {
        if (!isSQE) {
          return i;
        }
      }
    }

    return -1;
  }


  /**
   * Depth starts at 1 for the leading '(' and the index where it reaches 0 is returned, so
   * "(a(b)c)" gives 6; quotes are ignored here, and -1 means unbalanced.
   */
  private int findMatchingParen(String s) {
    int openCount = 1;
    char[] car = s.toCharArray();

    for (int i = 1; i < car.length;i++) {
      char c = car[i];

      switch (c) {

        case '(':
          openCount++ ;

          break;

        case ')':
          openCount-- ;

          break;
      }

      if (openCount == 0) {
        return i;
      }

    }

    return -1;
  }

  /**
   * An empty node takes the test as its own value, otherwise a new child built on it holds the
   * test; the parent is returned in both cases so parsing stays at the same level.
   */
  private TreeNode addTest(TreeNode parent, String test)
                                         throws InvalidTestException {
    if (parent.getValue() == null) {
      parent.setValue(new SingleTest(test));
      return parent;
    } else {
      TreeNode child = new TreeNode(parent);

      child.setValue(new SingleTest(test));
      return parent;
    }

  }

  // Places the node under an operator node for the given grouping keyword
  private TreeNode groupNode(TreeNode node, String s)
                                         throws InvalidTestException {
    Object nodeValue;

    // Both keyword branches share one shape: an untagged node is tagged in place, a node already
    // carrying this same tag is reused so repeated keywords collect more siblings, and any other
    // node (a SingleTest or the other tag) is wrapped in a new parent with this tag.
    if (s.equalsIgnoreCase(decryptString(""))
            || s.equals(decryptString(""))) {

      nodeValue = node.getValue();

      if (nodeValue == null) {
        node.setValue(decryptString(""));

        return node;
      }

      if (nodeValue instanceof String) {
        if (decryptString("")
                .equals((String) nodeValue)) {
          return node;
        }
      }

      // The wrapper takes the node's place: it is built on the node's old parent, the node is
      // detached from that parent and added under the wrapper, and root moves up when the node was
      // root.
      TreeNode parent = new TreeNode(node.getParent());

      if (node.getParent() != null) {
        node.getParent().removeChild(node);
      }

      parent.setValue(decryptString(""));
      parent.addChild(node);

      if (node == root){
        root = parent;

      }

      return parent;
    }

    if (s.equalsIgnoreCase(decryptString(""))
            || s.equals(decryptString(""))) {

      nodeValue = node.getValue();

      if (nodeValue == null) {
        node.setValue(decryptString(""));

        return node;
      }

      if (nodeValue instanceof String) {
        if (decryptString("")
                .equals((String) nodeValue)) {
          return node;
        }
      }

      TreeNode parent = new TreeNode(node.getParent());

      if (node.getParent() != null) {
        node.getParent().removeChild(node);
      }

      parent.setValue(decryptString(""));
      parent.addChild(node);

      if (node == root){
        root = parent;

      }

      return parent;
    }

    // Unknown test condition
    else {
      // Any word that matches neither keyword rejects the expression.
      throw new InvalidTestException(
        decryptString("") + s
          + decryptString(""));
    }

  }

  /**
   * Returns the live list itself, so changes made by callers are seen by this Test.
   */
  public List getTestParams() {
    return testParams;
  }

  public boolean test(ParameterMap paramMap, String encoding)
                      throws XPathException, InvalidTestException {
    return evaluate(root, paramMap, encoding);
  }

  /**
   * SingleTest leaves resolve their parameter through paramMap with the given encoding; string
   * tags combine children; any other node falls through to the structural checks at the end.
   */
  private boolean evaluate(TreeNode node, ParameterMap paramMap,
                           String encoding) throws XPathException,
                           InvalidTestException {
    Object nodeValue = node.getValue();

    if (nodeValue instanceof SingleTest) {
      SingleTest test = (SingleTest) nodeValue;
      Parameter testParam = test.getTestParam();

      // Exists needs the parameter present with a non-null value, and not-exist is its exact
      // negation.
      if (test.isExistsFunction()) {
        return (paramMap.containsParam(testParam)
                && paramMap.getValue(testParam,encoding) != null);
      }

      if (test.isNotExistFunction()) {
        return (!paramMap.containsParam(testParam)
                || paramMap.getValue(testParam,encoding) == null);
      }

      // An XPath test must yield a Boolean; any other result, null included, throws.
      if (test.isXPathTestFunction()) {
        Object xpathResult = paramMap.getValue(testParam,encoding);

        if (xpathResult instanceof Boolean) {
          return ((Boolean) xpathResult).booleanValue();
        } else throw new InvalidTestException(decryptString("") +
                                              test.testString +
                                              decryptString(""));

      }
      return test.testValue(paramMap.getValue(testParam,encoding));
    } else if (nodeValue instanceof String) {
      String condition = (String) nodeValue;

      // One tag stops with false at the first failing child and is true with no children; the
      // other stops with true at the first passing child and is false with no children.
      if (decryptString("")
              .equals(condition)) {
        Iterator nodeChildren = node.children().iterator();

        while (nodeChildren.hasNext()) {
          TreeNode nextNode = (TreeNode) nodeChildren.next();

          if (evaluate(nextNode, paramMap,encoding) == false) {
            return false;
          }

        }

        return true;
      }

      if (decryptString("")
                .equals(condition)) {
        Iterator nodeChildren = node.children().iterator();

        while (nodeChildren.hasNext()) {
          TreeNode nextNode = (TreeNode) nodeChildren.next();

          if (evaluate(nextNode, paramMap,encoding) == true) {
            return true;
          }

        }

        return false;
      }

    }

    // A leaf with no test, such as the root of an empty expression, passes.
    if (node.isLeaf()) {
      return true;
    }

    // see if the node has a single child
    if (node.children().size() == 1) {
      // A valueless group, such as an extra pair of parentheses, passes its single child's result
      // through; several untagged children cannot be combined and throw.
      return evaluate((TreeNode) node.children().get(0), paramMap,encoding);
    } else {
      throw new InvalidTestException("");
    }

  }

  /**
   * Lets SingleTest, an inner class, append to the enclosing Test's list.
   */
  static ArrayList getParamList(Test testObj){
    return testObj.testParams;

   }

   public class SingleTest {

    protected String testString = null;
    protected Parameter param = null;
    protected String value = null;
    /**
     * Stays -1 until the constructor classifies the text; testValue throws for any code it has no
     * case for.
     */
    protected int function = -1;


    public SingleTest(String s) throws InvalidTestException {
    testString = s.trim();

      // The first '=' marks the param=value form, so the value may contain more '='; "a=b=c" gives
      // parameter a and value "b=c". An '=' at index 0 is rejected.
      int firstEqualsIndex = s.indexOf('=');

      if (s.toLowerCase()
                .startsWith(decryptString(""))){
        function = XPATHTEST;

        // An XPath test hands everything from its first '(' to parseArgs.
        if (!parseArgs(s.substring(s.indexOf('('), s.length()).trim())) {
          throw new InvalidTestException(
            s + decryptString(""));
        }

      }

      // A test of the form param=value
      else if (firstEqualsIndex > 0) {
        function = EQUALS;
        parseParam(s.substring(0, firstEqualsIndex).trim());
        value = s.substring(firstEqualsIndex + 1, s.length()).trim();
      }

      // This doesn't seem to be a valid pattern
      else if (firstEqualsIndex == 0) {
        throw new InvalidTestException(
            s + decryptString(""));
      }

      else {
        // Function form: the name before the first '(' is matched case-insensitively to a code,
        // then parseArgs reads the argument list.
        int firstParenIndex = s.indexOf('(');

        if (firstParenIndex > -1) {
          String testFunction = s.substring(0, firstParenIndex).trim();

          // map the function name onto its test type
          if (decryptString("").equalsIgnoreCase(testFunction)) {
            function = EXISTS;
          }

          else if (decryptString("").equalsIgnoreCase(testFunction)) {
            function = NOTEXIST;
          }

          else if (decryptString("").equalsIgnoreCase(testFunction)) {
            function = NULL;
          }

          else if (decryptString("").equalsIgnoreCase(testFunction)) {
            function = NOTNULL;
          }

          else if (decryptString("").equalsIgnoreCase(testFunction)) {
            function = EQUALS;
          }

          else if (decryptString("").equalsIgnoreCase(testFunction)) {
            function = NOTEQUAL;
          }

          else if (decryptString("")
                    .equalsIgnoreCase(testFunction)) {
            function = EQUALSIGNORECASE;
          }

          else if (decryptString("")
                      .equalsIgnoreCase(testFunction)) {
            function = NOTEQUALIGNORECASE;
          }

          // Unknown function type
          else {
            throw new InvalidTestException(
              testFunction + decryptString(""));
          }

          if (!parseArgs(s.substring(firstParenIndex).trim())) {
            throw new InvalidTestException(
              s + decryptString(""));
          }

        }

        // This doesn't seem to be a valid pattern
        else if (firstParenIndex == 0) {
          throw new InvalidTestException(
            s + decryptString(""));
        }

        // Has no function type so most likely an exists test
        else {
          // With no '=' and no '(' the whole text names a parameter whose existence is tested.
          function = EXISTS;
          parseParam(s.substring(0).trim());
        }

      }

      // Only the comparison value is unquoted; the parameter name is kept as parsed.
      if (value != null) {
        value = unquote(value);
      }
      // A test registers its parameter only after parsing succeeds, so a constructor that throws
      // adds nothing to the list.
      Test.getParamList(Test.this).add(param);
    }


    /**
     * The first character picks the Parameter kind and is stripped: '$' gives kind 1, '#' an
     * OutParameter, and '@' or no prefix gives kind 3 or 2, depending on whether the searched
     * string occurs past index 1.
     */
    private void parseParam(String param_s) {
      if (param_s.charAt(0) == '$') {
        param = new Parameter(1, param_s.substring(1));
      } else if ((param_s.charAt(0) == '@')
                 && (param_s.indexOf("") > 1)) {
        param = new Parameter(3, param_s.substring(1));
      } else if (param_s.charAt(0) == '@') {
        param = new Parameter(2, param_s.substring(1));
      } else if (param_s.charAt(0) == '#') {
        param = new OutParameter(param_s.substring(1), Integer.MIN_VALUE,
                                     null);
      } else if (param_s.indexOf("") > 1) {
        param = new Parameter(3, param_s);
      } else {
        param = new Parameter(2, param_s);
      }

    }

  /**
   * Drops the first and last characters only when the searched delimiter occurs at index 0 and
   * last occurs at the final index, at two different positions; otherwise the value is returned
   * unchanged.
   */
  private String unquote(String test_value){

  int x = test_value.indexOf("");
  int y = test_value.lastIndexOf("");

  if ((x == 0) && (y == (test_value.length()-1)) && (x < y)){

    return test_value.substring(1,test_value.length() - 1);

  } else {

    return test_value;
    }


  }

  /**
   * Expects text starting with '(' and ends at the last ')'; it returns false instead of throwing
   * so the constructor builds the message. For "(a, 'x')" the comma is at 2, giving parameter a
   * and value "'x'", which is unquoted later.
   */
  private boolean parseArgs(String function_args) {
    int closeParenIndex = function_args.lastIndexOf(')');

    if (closeParenIndex < 1) {
      return false;
    }

    // this handles the case of an xpath test
    if (function == Test.XPATHTEST){
      // An XPath argument is everything between the first and last characters, with commas left as
      // they are.
      param = new Parameter(4, function_args.substring(1, function_args.length()-1).trim());
      return true;
    }

    int commaIndex = function_args.indexOf(',');

    if (commaIndex == 0) {

      return false;
    }

    // Without a comma only one-argument functions are accepted; a comparison then fails.
    if (commaIndex < 0) {
      if ((function == Test.EXISTS) || (function == Test.NOTEXIST) || (function == Test.NULL) || (function == Test.NOTNULL)) {
        parseParam(function_args.substring(1, closeParenIndex).trim());
        return true;
      }
      return false;
    }

    // Only comparisons take two arguments, and the value runs from the first comma to the last
    // ')', so it may hold further commas.
    if ((function == Test.EQUALS) || (function == Test.NOTEQUAL)
            || (function == Test.EQUALSIGNORECASE)
            || (function == Test.NOTEQUALIGNORECASE)) {
      parseParam(function_args.substring(1, commaIndex).trim());
      value = function_args.substring(commaIndex + 1, closeParenIndex).trim();
    } else {
      return false;
    }

    return true;
  }

  public boolean isExistsFunction() {
    return function == EXISTS;
  }

  public boolean isNotExistFunction() {
    return function == NOTEXIST;
  }

  public boolean isXPathTestFunction(){
    return function == XPATHTEST;

    }


  public Parameter getTestParam() {
     return(param);
     }

    /**
     * Every comparison, negated ones included, is false when the value is missing; NULL treats
     * null and the empty string alike, and NOTNULL needs a non-empty value.
     */
    public boolean testValue(String val) throws InvalidTestException {

      switch (function) {
        case EQUALS:
          if (val == null) {

            return(false);
            } else {

            return(val.equals(value));
            }

        case NOTEQUAL:
            if (val == null) {

              return(false);
              } else {

              return(!val.equals(value));
              }

        case EQUALSIGNORECASE:
          if (val == null) {

            return(false);
            } else {

            return(val.equalsIgnoreCase(value));
            }

        case NOTEQUALIGNORECASE:
          if (val == null) {

            return(false);
            } else {

            return(!val.equalsIgnoreCase(value));
            }

        case NULL:

          return((val == null) || (val.length() == 0));

        case NOTNULL:

          return((val != null) && (val.length() > 0));

        }

        throw new InvalidTestException(decryptString(""));
    }

  /**
   * Empty input is returned as it is; otherwise each character is XORed with one of five keys
   * chosen by its index modulo 5, so applying it twice restores the input.
   */
  private String decryptString(String d){
    if (d.length() == 0) return d;
    char[] c=d.toCharArray();
    int l=c.length;
    int b1=0;

    do {
      int key;
      switch (b1 % 5) {
        case 0: key = 94; break;
        case 1: key = 35; break;
        case 2: key = 4; break;
        case 3: key = 89; break;
        default: key = 76; break;
      }
      c[b1]^=key;
      b1++;
    } while (b1<l);

    return new String(c);
  }
}

/**
 * Same scheme as the inner helper with its own five keys, used for the outer class's messages and
 * keywords.
 */
private static String decryptString(String d){
  if (d.length() == 0) return d;
  char[] c=d.toCharArray();
  int l=c.length;
  int b1=0;

  do {
    int key;
    switch (b1 % 5) {
      case 0: key = 14; break;
      case 1: key = 37; break;
      case 2: key = 36; break;
      case 3: key = 29; break;
      default: key = 81; break;
    }
    c[b1]^=key;
    b1++;
  } while (b1<l);

  return new String(c);
}


}
