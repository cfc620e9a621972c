package de.lornerio.ibjutil;

public class IBJMath {

  /**
   * Gauss error function. Uses the series erf(x) = 2/sqrt(pi) exp(-x^2) sum 2^n x^(2n+1) /
   * (1*3*...*(2n+1)), whose terms all have one sign, so nothing cancels. Beyond |x| = 6 erf
   * differs from +-1 by less than 1e-17.
   */
  public static double erf(double x) {
    if (Math.abs(x)>6.0) return(Math.signum(x));
    double x2 = x*x;
    double term = x;
    double sum = x;
    for (int n=1; Math.abs(term)>1e-17*Math.abs(sum); n++) {
      term *= 2.0*x2/(2*n+1);
      sum += term;
    }
    return(2.0/Math.sqrt(Math.PI)*Math.exp(-x2)*sum);
  }

}
