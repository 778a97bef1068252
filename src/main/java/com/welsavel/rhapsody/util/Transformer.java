/*
 * Converts one object into another; TreeNode.duplicate uses it to copy each value, and it may
 * throw any exception.
 */
package com.welsavel.rhapsody.util;

public interface Transformer {
  Object transform(Object in) throws Exception;
}
