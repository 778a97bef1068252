package com.welsavel.rhapsody.db.debug;

import java.util.Comparator;

/**
 * <code>Comparator</code> implementation for <code>OutParameter</code>s comparing their names.
 */
class OutParameterNameComparator implements Comparator
{
  /**
   * <code>DebugCallableStatement</code> holding out <code>OutParameter</code>s.
   */
  private final DebugCallableStatement ds;

  /**
   * Defines <code>OutParameterNameComparator</code>.
   *
   * @param ds <code>DebugCallableStatement</code> holding out <code>OutParameter</code>s.
   */
  OutParameterNameComparator(DebugCallableStatement ds)
  {
    this.ds = ds;
  }

  /**
   * Compares names of <code>OutParameter</code>s, taking into account upper/lower case names.
   *
   * @param o1 The first <code>OutParameter</code>.
   * @param o2 The second <code>OutParameter</code>.
   * @return The result of the comparison of the two parameter names.
   */
  public int compare(Object o1, Object o2)
  {
    String p1 = ((OutParameter)o1).getName();
    String p2 = ((OutParameter)o2).getName();

    return p1.compareTo(p2);
  }
}
