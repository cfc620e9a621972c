/*
 * Tests IBJMath.erf against reference values, its odd symmetry, and its approach to plus or minus
 * one for large arguments.
 */
package de.lornerio.ibjutil;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IBJMathTest {

  @Test
  public void erfIsOddAndTendsToOne() {
    assertEquals(0.0, IBJMath.erf(0.0), 0.0);
    assertEquals(0.5204998778, IBJMath.erf(0.5), 1e-9);
    assertEquals(0.8427007929, IBJMath.erf(1.0), 1e-9);
    assertEquals(0.9953222650, IBJMath.erf(2.0), 1e-9);
    assertEquals(0.9999999846, IBJMath.erf(4.0), 1e-9);
    // Zero tolerance means erf of a negative argument must equal the negated positive result
    // exactly.
    assertEquals(-IBJMath.erf(1.3), IBJMath.erf(-1.3), 0.0);
    assertEquals(1.0, IBJMath.erf(5.9), 1e-12);
    assertEquals(-1.0, IBJMath.erf(-30.0), 0.0);
  }
}
