package com.welsavel.rhapsody.xpath;

import com.welsavel.mapper.Definition;
import com.welsavel.mapper.MapperException;
import com.welsavel.rhapsody.core.DefinitionProvider;
import com.welsavel.rhapsody.core.StateManager;
import com.welsavel.rhapsody.core.exception.RhapsodyException;
import com.welsavel.rhapsody.util.NestedException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.jxpath.AbstractFactory;
import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.Pointer;
import org.apache.commons.jxpath.ri.model.NodePointer;

/**
 * A wrapper for the JXPathContext 
 *
 */
public abstract class MessageXPathContext {      
    /* The actual JXPathContext that is being wrapped */
    protected JXPathContext context; 
    protected Definition definition;
    protected com.welsavel.rhapsody.core.Definition defn;
    protected boolean xml;  
    protected HashSet iteratingElements = null;  
    private static char[] separators =
            {
                    '/',
                    '.'
            };
    public static int stopFlag = 0;

    public static MessageXPathContext getInstance(String definitionName) throws XPathException {
        return MessageXPathContext.getInstance(definitionName, StateManager.getInstance());
    }    

    /**
     * Instantiate the correct MessageXPathContext instance for the given
     * definition name.
     */
    public static MessageXPathContext getInstance(String definitionName, DefinitionProvider provider) throws XPathException {
        try {
            if (definitionName == null || definitionName.length() == 0)             
                return new XMLMessageXPathContext(); 
            com.welsavel.rhapsody.core.Definition defn = provider.getDefinition(definitionName);
            Definition mapperDefn = new Definition();
            mapperDefn.loadDefinition(defn.getWorkingFile().getAbsolutePath(), defn.isTarget());
            if ((mapperDefn.getDefinitionType() == 1) ||
                (mapperDefn.getDefinitionType() == 3)) {
                return new XMLMessageXPathContext(defn, mapperDefn);           
            } else if (mapperDefn.getDefinitionType() == 0) {
                return new EDIMessageXPathContext(defn, mapperDefn);
            }
        } catch (RhapsodyException ex) {
            throw new XPathException(unscrambleText(""), ex);
        } catch (MapperException ex) {
            throw new XPathException(unscrambleText(""), ex);
        }
        throw new XPathException(unscrambleText(""));
    }

    public void clear() {
       context = null;     
    }

    public void checkDefn() throws RhapsodyException {
        try {
            if ((definition != null) && (defn.isObsolete()))
                definition.loadDefinition(defn.getWorkingFile().getAbsolutePath(), defn.isTarget());
        } catch (MapperException e) {
            throw new RhapsodyException(unscrambleText(""), e);
        }
    }

    public void setIteratingElements(HashSet iteratingElements) {
        this.iteratingElements = iteratingElements;      
    }

    /**
     * Extract the content values for all of the matching paths.
     *
     * @param paths             the paths to match
     * @return  the content values in the order of the matches for all paths.
     * @throws  XPathException  if there is a failure resolving the path
     */
    public String[] extractValues(String[] paths) throws XPathException {
       ArrayList values = new ArrayList();
       List results;

       for (int i = 0; i < paths.length; i++) {
          results = extractValue(paths[i]);
          if (results != null)
             values.addAll(results);
          if (stopFlag != 0)
             break;
       }

       return (String[])values.toArray(new String[values.size()]);
    }

   public HashMap extractValueMap(String[] paths) throws XPathException {
      HashMap results = new HashMap();
      HashMap result;

      for (int i = 0; i < paths.length; i++) {
         result = extractMap(paths[i]);
         if (result != null)
            results.putAll(result);
         if (stopFlag != 0)
            break;
      }

      return results;
   }
   

   /**
    * Extract values directly through XPath, instead of translated path names
    */
   public List extractXPathValue(String xpath) {
      Iterator pointers = context.iterate(xpath);
      ArrayList results = new ArrayList();

      // Get all the <results> content values in document order.
      while (pointers.hasNext()) {
        results.add(pointers.next());
        if (stopFlag != 0)
           break;
      }

      if (results.isEmpty())
         return null;
      return results;
   }
   
   /**
    * Extract values directly through XPath, instead of translated path names
    */
   public List extractXPaths(String xpath) {  
      String strXPath = null;
      Iterator pointers;

      if (xml) 
         xpath = xpath.replace('^','.').replace('~','-');
         
      try {
         pointers = context.iteratePointers(xpath);
      } catch (Exception e) {
         return null;
      } 

      if (! ((pointers == null) || (! pointers.hasNext()))) {
         ArrayList results = new ArrayList();
   
         // Get all the <results> content values in document order.
         while (pointers.hasNext()) {
            Object pair = pointers.next();
            strXPath = ""+pair;
            results.add(strXPath );
            if (stopFlag != 0)
               break;
         }
         return results;
      }

      return null;
   }

   /**
    * If at least one the specified xpath exists in the Message returns true.
    * @param xpath        the xpath used to look up the value
    * @param value        the value to set
    * @return             returns true if any of the original values were found and set
    */
   public boolean setXPathValue(String xpath, String value) {
      Pointer pair = context.getPointer(xpath);

      if (pair == null)
         return false;
         
      pair.setValue(value);      
      return true;
   }
   
   /**
    * If at least one the specified xpath exists in the Message returns true.
    * @param xpath        the xpath used to look up the value
    * @param value        the value to set
    * @return             returns true if any of the original values were found and set
    */
   public boolean setXPathValues(String xpath, String value) {
      Iterator pointers = context.iteratePointers(xpath);
        
      // Get all the <results> content values in document order.
      if ((pointers == null) || (!pointers.hasNext())) 
         return false;
      
      while (pointers.hasNext()) {
        Pointer pair = (Pointer)pointers.next();
        pair.setValue(value);
        if (stopFlag != 0)
           break;
      }
      
      return true;
   }
  
      
   /**
    * Insert a value into the MessageXPathContext based on an XPath
    * that may not exist in the Message
    * @param xpath        the xpath used to look up the value
    * @param value        the value to set
    * @throws             XPathException if the path can not be created or set
    */
   protected void insertXPathValues(String xpath, String value) throws XPathException {      
      int flag = stopFlag;
      try {
        Iterator pointers = context.iteratePointers(xpath);        
        
        context.setFactory(getFactory());
        if ((pointers == null) || (!pointers.hasNext())) {
           String firstXPath = firstChildPath(xpath);            
           context.createPath(firstXPath);
           context.createPathAndSetValue(xpath, value);
           if (flag == 0)
              return;
        }
        
        while (pointers.hasNext()) {
          NodePointer pair = (NodePointer)pointers.next();
          pair.setValue(value);
          if (flag != 0)
             return;
        }        
      } catch (Exception ex)  {                                   
         throw new XPathException(unscrambleText("")+xpath, ex);
      }
   }

    /**
     * Remove a value into the MessageXPathContext based on an XPath
     * that may show up multiple times are added.
     * @param xpath        the xpath used to look up the value
     * @throws             Exception if a path can not be removed
     */
   public void removeXPath(String xpath) throws Exception {
      Iterator pointers = context.iteratePointers(xpath);
      
      if (pointers == null)
         return;
         
      // remove the last node first, so that the positions in the other paths stay right
      List paths = new ArrayList();
      while (pointers.hasNext()) {
         paths.add(""+pointers.next());
         if (stopFlag != 0)
            break;
      }   
      for (int i = paths.size() - 1; i >= 0; i--)
         context.removePath((String)paths.get(i));
   }

   /**
    * Builds the actual path by matching the tokens of the expected path
    * against the tokens of the actual path.
    */
   public String getActualXPath(String expected, String actual) {
      int flag = stopFlag;
      if (expected == null)
         expected = "";

      int separatorNumber = 0;
      String delimiter = "";
      StringTokenizer subActStrToks = null;
      StringTokenizer subExtStrToks = null;
      StringBuffer actualValue = new StringBuffer();
      boolean startAppending = false;
      boolean subActAppending = false;
      subActStrToks = new StringTokenizer(expected, delimiter);
      subExtStrToks = new StringTokenizer(actual, delimiter);
      while (subActStrToks.hasMoreTokens() && !startAppending) {
         String actStr = subActStrToks.nextToken();
         String extStr = subExtStrToks.nextToken();
         if (actStr.equalsIgnoreCase(extStr)) {
            if (subActAppending) {
               actualValue.append(separators[separatorNumber]);
            }
            actualValue.append(actStr);
            subActAppending = true;
            if (flag == 0)
               continue;
            NestedException.verbose = !NestedException.verbose;
         }
         if (xml == false) {
            if (extStr.equalsIgnoreCase("")) {
               if (subActAppending) {
                  actualValue.append(separators[separatorNumber]);
               }
               actualValue.append(actStr);
               subActAppending = true;
               if (flag == 0)
                  continue;
            }
            if (subActAppending) {
               actualValue.append(separators[separatorNumber]);
            }
            subActAppending = true;
            actualValue.append(extStr);
            startAppending = true;
            if (flag == 0)
               continue;
         }
         int index = actStr.indexOf('[');
         if (index == -1) {
            if (subActAppending) {
               actualValue.append(separators[separatorNumber]);
            }
            subActAppending = true;
            actualValue.append(extStr);
            startAppending = true;
            if (flag == 0)
               continue;
         }
         if (actStr.substring(0, index).equalsIgnoreCase(extStr)) {
            if (subActAppending) {
               actualValue.append(separators[separatorNumber]);
            }
            actualValue.append(actStr);
            subActAppending = true;
            if (flag == 0)
               continue;
         }

         if (subActAppending) {
            actualValue.append(separators[separatorNumber]);
         }
         subActAppending = true;
         actualValue.append(extStr);
         startAppending = true;
         if (flag != 0)
            break;
      }
      
      /**
       *  Possible the actual values are longer than the expected values. 
       */
      boolean extAppending = actualValue.toString().length() == 0 ? false : true;
      while (subExtStrToks.hasMoreTokens()) {
         if (extAppending)          
            actualValue.append(separators[separatorNumber]);
         actualValue.append(subExtStrToks.nextToken());
         extAppending = true;
         if (flag != 0)
            break; 
      }
      String result = actualValue.toString();
      int index = result.lastIndexOf('.');
      if (index != -1 && result.length() >= index + 2) {
         String sub = result.substring(index + 1, result.length());
         if (sub.equalsIgnoreCase(unscrambleText("")))
            return result.substring(0, index);
      }
      return result;
   }

   /**
    * Builds the actual element path, separated by '/', by matching the tokens
    * of the expected path against the tokens of the actual path.
    */
   public String getActualElementPath(String expected, String actual) {
      int flag = stopFlag;
      if (expected == null)
         expected = "";

      int separatorNumber = 0;
      String delimiter = "";
      StringTokenizer subActStrToks = null;
      StringTokenizer subExtStrToks = null;
      StringBuffer actualValue = new StringBuffer();
      boolean startAppending = false;
      boolean subActAppending = false;
      subActStrToks = new StringTokenizer(expected, delimiter);
      subExtStrToks = new StringTokenizer(actual, delimiter);
      while (subActStrToks.hasMoreTokens() && !startAppending) {
         String actStr = subActStrToks.nextToken();
         String extStr = subExtStrToks.nextToken();
         if (actStr.equalsIgnoreCase(extStr)) {
            if (subActAppending) {
               actualValue.append(separators[separatorNumber]);
            }
            actualValue.append(actStr);
            subActAppending = true;
            if (flag == 0)
               continue;
         }
         if (extStr.equals("")) {
            if (subActAppending) {
               actualValue.append(separators[separatorNumber]);
            }
            actualValue.append(actStr);
            if (flag == 0)
               continue;
         }
         int index = actStr.indexOf('[');
         if (index == -1) {
            if (subActAppending) {
               actualValue.append(separators[separatorNumber]);
            }
            subActAppending = true;
            actualValue.append(extStr);
            startAppending = true;
            if (flag == 0)
               continue;
         }
         if (actStr.substring(0, index).equalsIgnoreCase(extStr)) {
            if (subActAppending) {
               actualValue.append(separators[separatorNumber]);
            }
            actualValue.append(actStr);
            subActAppending = true;
            if (flag == 0)
               continue;
         }

         if (subActAppending) {
            actualValue.append(separators[separatorNumber]);
         }
         subActAppending = true;
         actualValue.append(extStr);
         startAppending = true;
         if (flag != 0)
            break;
      }
      
      /**
       *  Possible the actual values are longer than the expected values. 
       */
      boolean extAppending = actualValue.toString().length() == 0 ? false : true;
      while (subExtStrToks.hasMoreTokens()) {
         if (extAppending)          
            actualValue.append(separators[separatorNumber]);
         actualValue.append(subExtStrToks.nextToken());
         extAppending = true;
         if (flag != 0)
            break; 
      }
      String result = actualValue.toString();
      int index = result.lastIndexOf('.');
      if (index != -1 && result.length() >= index + 2) {
         String sub = result.substring(index + 1, result.length());
         if (sub.equalsIgnoreCase(unscrambleText("")))
            return result.substring(0, index);
         if (NestedException.verbose)
            ++stopFlag;
      
      }
      return result;
   }

   public List extractElements(String xpath) throws XPathException {
      ArrayList elements = new ArrayList();
      String path = toXPath(xpath);
      Iterator it = context.iteratePointers(path);
      
      while (it.hasNext()) {
         NodePointer pair = (NodePointer)it.next();
         elements.add(pair.getNodeValue());
         if (stopFlag != 0)
            break;
      }
      
      return elements;                 
   }   

    // Abstract methods, implemented by the subclasses
    public abstract AbstractFactory getFactory();

    public abstract boolean xmlContext();

    public abstract void setMessage(byte[] message) throws XPathException;

    public abstract byte[] getMessage();

    public abstract String toXPath(String inXPath) throws XPathException;

    public abstract String toElementXPath(String inXPath) throws XPathException;

    public abstract int getCount(String xpath) throws XPathException;

    public abstract List extractValue(String xpath) throws XPathException;

    public abstract HashMap extractMap(String xpath) throws XPathException;

    public abstract void insertXPathValue(String xpath, String value) throws XPathException;

    public abstract void insertValue(String xpath, String value) throws XPathException;

    public abstract String getActualParamPointer(String expected, String actual);

    public abstract String firstChildPath(String xpath);

    public abstract void insertActualParam(String segName, String expected, String actual) throws XPathException;

    public abstract String getMessageName();

    // End abstract methods

    public void setOption(String key, Object value) {
       // not supported for all types
    }

    public Object getOption(String key) {
       // not supported for all types
       return null;
    }

    // Decodes a string scrambled with a five-key XOR.
    private static String unscrambleText(String scrambled){
    if (scrambled.length() == 0) return scrambled;
    char [] chars = scrambled.toCharArray();
    int i = 0;
    boolean cont = chars.length <= 1? false: true;
    while (true) {
      if(cont){
         if(i < chars.length)
      	   cont = false;
         else
            break; 
      }
      switch(i %5){
         case 0: chars[i] ^=103; break; 
         case 1: chars[i] ^=118; break; 
         case 2: chars[i] ^=51; break; 
         case 3: chars[i] ^=102; break; 
         default: chars[i] ^=69; break; 
      }  
      i++;
      if(i < chars.length)
         cont = true;
      else
         break;
    }
  return new String(chars);
  }}
