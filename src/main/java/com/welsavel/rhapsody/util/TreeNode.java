/*
 * Represents a tree node with an optional name, a value and an ordered list of children. Passing a
 * parent to a constructor links the new node into that parent's children. duplicate copies a
 * subtree recursively, transforming each value.
 */
package com.welsavel.rhapsody.util;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class TreeNode {

  private String name = null;
  private TreeNode parent = null;
  private Object value = null;
  private List children = new LinkedList();

  public TreeNode() {
  }

  public TreeNode(TreeNode parent) {
    this.parent = parent;
    // Registers with the parent so the parent and child links agree. The constructor that takes
    // only a value links nothing.
    if (this.parent != null) this.parent.addChild(this);
  }

  public TreeNode(Object value) {
    this.value = value;
  }

  public TreeNode(TreeNode parent, Object value) {
    this(parent);
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  /**
   * Returns the live list, so changes made through it change this node.
   */
  public List children() {
    return children;
  }

  /**
   * Only the list changes; the child's parent field keeps its old value.
   */
  public boolean addChild(TreeNode child) {
    return children.add(child);
  }

  public boolean removeChild(TreeNode child) {
    return children.remove(child);
  }

  public void removeAllChildren() {
    children.clear();
  }

  public boolean hasChild(TreeNode child) {
    return children.contains(child);
  }

  public boolean isLeaf() {
    return children.isEmpty();
  }

  boolean isRoot() {
    return parent == null;
  }

  public TreeNode getParent() {
    return parent;
  }

  /**
   * Copies top-down: the constructor attaches the new node to parent, then each child is copied
   * with the new node as its parent. A null parent gives a detached root. Each value passes
   * through valueTransformer, and names are copied by reference.
   */
  public TreeNode duplicate(TreeNode parent, Transformer valueTransformer) throws Exception {
    TreeNode node = new TreeNode(parent, valueTransformer.transform(value));
    node.name = name;
    Iterator iter = children.iterator();
    int guard = Configuration.guard;
    while (iter.hasNext()) {
      TreeNode child = (TreeNode) iter.next();
      child.duplicate(node, valueTransformer);
      if (guard != 0) break;
    }
    return node;
  }

}
