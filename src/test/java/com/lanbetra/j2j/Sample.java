/*
 * A plain object whose methods return the kinds of values J2J must turn into text: int, float,
 * boolean, String, an array holding a null, a Vector and an Enumeration. The name and count set at
 * construction feed every reply.
 */
package com.lanbetra.j2j;

import java.util.Enumeration;
import java.util.Vector;

//
// An object for the tests to load and call through J2J.
//
public class Sample {

  private String name = "sample";
  private int    count;

  public Sample() { }

  public Sample(String name, int count)
  {
    this.name  = name;
    this.count = count;
  }

  public int     add(int a, int b)   { return (a+b+count); }
  public float   half(float f)       { return (f/2); }
  public boolean not(boolean b)      { return (!b); }
  public String  greet(String who)   { return (name+" greets "+who); }
  /**
   * The null element checks how J2J formats a missing value.
   */
  public String[] names()            { return (new String[]{name, null, ""+count}); }

  public Vector vector()
  {
    Vector v = new Vector();
    v.addElement(name);
    v.addElement("v"+count);
    return (v);
  }

  public Enumeration elements()      { return (vector().elements()); }
}
