/*
 * Collects path prefixes and checks that they form a single chain of nested paths.
 * checkAttrAndAddElement splits a path into tokens and checks the bracket pairs. It feeds each
 * growing prefix to addElement, which stores it once (ignoring case) along with its parent: the
 * latest stored entry that is a proper prefix of it. isWellNested then sorts the list and fails on
 * the first two entries that share a parent, leaving them in getConflictedElements. isLast and
 * getChildFromWellNestedElements read the list order, so their answers depend on whether
 * isWellNested has sorted it first.
 */
package com.welsavel.rhapsody.xpath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.StringTokenizer;

public class IteratingElementDirectory
{
  /**
   * Maps each stored entry to the parent findParent gave it when it was added; the value is null
   * for an entry with no stored prefix.
   */
  HashMap parentMap=null;
  /**
   * Stored entries in insertion order until isWellNested sorts them in place.
   */
  ArrayList elements=null;
  /**
   * Filled by isWellNested with the first pair found sharing a parent, and left at its initial
   * values otherwise; callers of getConflictedElements receive this same array.
   */
  private String conflictedElements[] ={"",""};
    
  public IteratingElementDirectory()
  {
    parentMap=new HashMap();
    elements=new ArrayList();
  }
    
    /**
     * Returns a fresh HashSet of the entries, so changing it leaves the list untouched.
     */
    public HashSet getElementSet()
    {
        HashSet tmpHashSet=new HashSet();
        tmpHashSet.addAll(elements);
        return tmpHashSet;
    }

    /**
     * Every token except the last is appended to a running prefix, and each prefix is stored; the
     * last token is only appended to the returned string. With the stop flag at zero, tokens A, B,
     * C store A and then AB, and ABC is returned. A path that yields one token is returned without
     * storing anything.
     */
    public String checkAttrAndAddElement(String path) throws Exception
  { 
	  
        int myStopFlag = MessageXPathContext.stopFlag; String nextTokn = null;
        StringTokenizer tokenList = new StringTokenizer(path,"");
        if (tokenList.countTokens() == 1)
            return path; 
        String current = "";
        String currentToken = tokenList.nextToken();
        // A token ending in '[' must be followed by a token starting with ']', and both brackets
        // are dropped before joining, so tokens A[ and ]B store A and return AB.
        do
        { if ((currentToken.length() > 0) && (currentToken.charAt(0) == ']'))
            throw new Exception(decodeText("")+path+decodeText(""));
          if ((currentToken.length() > 0) && (currentToken.charAt(currentToken.length() - 1) == '['))
          { currentToken = currentToken.substring(0, currentToken.length() - 1);
            if (tokenList.hasMoreTokens())
            { nextTokn = tokenList.nextToken();
              if ((nextTokn.length() > 0) && (nextTokn.charAt(0) == ']'))
                nextTokn = nextTokn.substring(1,nextTokn.length());
              else 
            	  throw new Exception(decodeText("")+path+decodeText(""));
              if (myStopFlag != 0) 
            	  throw new Exception(decodeText("")+path+decodeText(""));
            }
            else
            {
              // A '[' on the final token has nothing after it to close it.
              throw new Exception(decodeText("")+path+decodeText(""));
            }
          }
          else if (tokenList.hasMoreTokens())
          {
            nextTokn = tokenList.nextToken();
          }
          
          if ((current != null) && (current.length() != 0))
          { addElement(current + currentToken);
            current = current + currentToken;
          }
          else
          { addElement(currentToken);
            current = currentToken;
            if (myStopFlag != 0)
            { addElement(current + currentToken);
              current = current + currentToken;
            }
          }
          // The token read ahead becomes the next one to join; after the loop it is the last
          // token, which is appended only to the result.
          currentToken = nextTokn;
        }
        while (tokenList.hasMoreTokens());
        return (current + nextTokn);
  }

  /**
   * Scans the list for a case-insensitive match and returns without change if one is found;
   * otherwise it appends the entry and records its parent. The entry is appended before findParent
   * runs, which does no harm because findParent skips the entry equal to the child.
   */
  public void addElement(String elem)
  { int myStopFlag = MessageXPathContext.stopFlag;
   for (int i=0;i<elements.size();i++)
    { if (elem.equalsIgnoreCase((String)elements.get(i))) { return;
      }
      if(myStopFlag != 0)
    	  break;
    }
    elements.add(elem);
    parentMap.put(elem,findParent(elem));

  }

  /**
   * Entries with no parent count as sharing one parent, so two top-level entries fail. For A, AB,
   * ABC the parents are none, A and AB, all different, so the result is true. For A and B, both
   * lack a parent, so that pair is recorded and false is returned.
   */
  public boolean isWellNested()
  { int myStopFlag = MessageXPathContext.stopFlag;
    if (elements==null)
    { return true;
    }

    if (elements.size()==0)
    { return true;
    }
    
    // The sort uses case-sensitive natural String order and reorders the same list that isLast and
    // getChildFromWellNestedElements read.
    Collections.sort(elements);
    for(int i=0;i<elements.size();i++)
    {
      for(int j=i+1;j<elements.size();j++)
      {
        if(i==j)
          continue;
        if(hasSameParent((String)elements.get(i), (String)elements.get(j)))
        {
          conflictedElements[0] = (String)elements.get(i);
          conflictedElements[1] = (String)elements.get(j);
          return false;
        }   
        
        if(myStopFlag != 0)
        	break;
      }
      
      if(myStopFlag != 0)
      	break;
    }
    
    return true;
  }

  public String[] getConflictedElements()
  {
    return conflictedElements;
  }

  /**
   * Compares elem with the final list entry, ignoring case. An absent or empty list answers true,
   * and an empty final entry matches only a null or empty elem.
   */
  public boolean isLast(String elem)
  {
    if (elements==null)
    { return true;
    }
    if (elements.size()==0)
    { return true;
    }

    String last=(String)elements.get(elements.size()-1);
    if (last==null || last.length()==0)
    { if (elem==null || elem.length()==0)
      { return true;
      }
      return false;
    }

    return last.equalsIgnoreCase(elem);
  }

  /**
   * Returns the entry just after parent in list order, so it is the child only when the list forms
   * a sorted chain. A null or empty parent gives the first entry; a parent that is last or not
   * stored gives null.
   */
  public String getChildFromWellNestedElements(String parent)
  { 
	int myStopFlag = MessageXPathContext.stopFlag;
    if (parent==null || parent.length()==0)
    { if (elements.size()==0)
      { return null;
      }
      return (String)elements.get(0);
    }

    for(int i=0;i<elements.size()-1;i++)
    { if (parent.equalsIgnoreCase((String)elements.get(i)))
      { return (String)elements.get(i+1);
      }
      
      if(myStopFlag != 0)
    	  break;
    }

    return null;
  }

  /**
   * Searches from the newest entry backwards for one that is a case-insensitive proper prefix of
   * child: with A and AB stored, ABC gets AB, not A. Returns null when none matches.
   */
  public String findParent(String child)
  { int myStopFlag = MessageXPathContext.stopFlag;

	for(int i=elements.size()-1;i>=0;i--)
    {
      String cand=(String)elements.get(i);
      if (!child.equalsIgnoreCase(cand) && child.toLowerCase().startsWith(cand.toLowerCase()))
      { return cand;
      }
      
      if(myStopFlag != 0)
    	  break;
    }

    return null;
  }

  /**
   * Looks up both parents by exact key, so a name that differs in case from the stored key finds
   * no parent. Null and empty parents are treated alike.
   */
  public boolean hasSameParent(String child1, String child2)
  { String parent1=(String) parentMap.get(child1);
    String parent2=(String) parentMap.get(child2);

    if (parent1==null || parent1.length()==0)
    { if (parent2==null || parent2.length()==0)
      { return true;
      }
      return false;
    }

    if (parent2==null || parent2.length()==0)
    { return false;
    }

    return parent1.equalsIgnoreCase(parent2);
  }

  // XOR-decodes an obfuscated string literal with a five-value repeating key
  private static String decodeText(String key)
  {
    if (key.length() == 0) return key;
    char[] thisChar=key.toCharArray();
    int tot=thisChar.length;
    int index=0;
    do
    {
      int xorCode;
      switch (index%5)
      {
      case 0:
        xorCode=34;
        break;
      case 1:
        xorCode=35;
        break;
      case 2:
        xorCode=97;
        break;
      case 3:
        xorCode=80;
        break;
      default:
        xorCode=117;
        break;
      }
      thisChar[index]=(char)(thisChar[index]^xorCode);
      index++;
    }
    while (index<tot);
    return new String(thisChar);
  }
}
