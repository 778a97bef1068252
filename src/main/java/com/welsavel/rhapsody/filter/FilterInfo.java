/*
 * Plain data holder for one filter entry, with public fields that callers read and write directly.
 */
package com.welsavel.rhapsody.filter;

import com.welsavel.rhapsody.core.Selector;

import gnu.regexp.RE;

public class FilterInfo {

   /**
    * Only the ID is final; the other fields start null unless they are given to the full
    * constructor.
    */
   public final String filterID;
   
   public String failedFilter=null;    
   public String noMatchFilter=null;   
   
   public String[] filterList=null;    
   public Selector[] selectors=null;
   public String[] fields=null;
   public RE[][] values=null;
   
   public String[] inputList=null;     

   
   public FilterInfo(String id) {
   	  this.filterID = id;
   }
   
   public FilterInfo(String id, String failedFilter, String noMatchFilter, String[] filterList, 
   					 Selector[] selectors, String[] fields, RE[][] values, String[] inputList) {
	   					 	
   	  // The arrays are stored as the given references, not copied, so later changes by the caller
   	  // show through.
   	  this.filterID = id;
      this.failedFilter=failedFilter;
      this.noMatchFilter=noMatchFilter;
      this.filterList=filterList;
      this.selectors=selectors;
      this.fields=fields;
      this.values=values;
      this.inputList=inputList;
   }
}
