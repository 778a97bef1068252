package com.welsavel.rhapsody.filter;

/**
 * Contain state for one filter instance, along with
 * the nesting status of this instance.
 *
 */
class FilterContext {
  private final Filter filter;
  // The current index of this context.
  private int index;
  // The nesting level for this filter element.
  private int depth;

  /**
   * Create a new filter context for the
   * filter to be used.
   */
  FilterContext(Filter filter) {
    this.filter = filter;
    this.index = 0;
    this.depth = 0;
  }

  /**
   * Get the context's index.
   */
  int getIndex() {
    return this.index;
  }

  /**
   * Get the context's depth.
   */
  int getDepth() {
    return this.depth;
  }

  /**
   * Increment the depth count for this context.
   */
  void incrementDepth() {
    this.depth++;
  }

  /**
   * Get the contextual filter object.
   */
  Filter getFilter() {
    return this.filter;
  }

  /**
   * Decrement the depth count for this context.
   */
  void decrementDepth() {
    this.depth--;
  }

  /**
   * Set the context's index.
   * @param i the new index.
   */
  void setIndex(int i) {
    this.index = i;
  }
}
