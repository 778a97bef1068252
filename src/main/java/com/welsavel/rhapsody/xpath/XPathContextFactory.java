package com.welsavel.rhapsody.xpath;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.JXPathContextFactory;

public class XPathContextFactory{

   private static final JXPathContextFactory factory = JXPathContextFactory
           .newInstance();
   /**
    * Create a new XPath context object for the specified context object.
    *
    * @param contextBean the context object in which we will apply XPath 
    *                    expressions
    * @return the newly-created <code>JXPathContext</code>
    */
   public static JXPathContext newContext(Object contextBean){
      return factory.newContext(null, contextBean);

   }

}
