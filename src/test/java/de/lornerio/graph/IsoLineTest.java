package de.lornerio.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.Test;

import de.lornerio.graph.Graph.IsoLine;

/** Contour lines and filled level bands. */
public class IsoLineTest {

  /** Area of a closed outline, by the shoelace formula over its polygons. */
  static double area(Path2D p) {
    double a = 0;
    double[] c = new double[6];
    double x0 = 0, y0 = 0, x = 0, y = 0;
    for (PathIterator pi = p.getPathIterator(null); !pi.isDone(); pi.next()) {
      int type = pi.currentSegment(c);
      if (type==PathIterator.SEG_MOVETO) {
        x0 = x = c[0];
        y0 = y = c[1];
        continue;
      }
      if (type==PathIterator.SEG_CLOSE) {
        c[0] = x0;
        c[1] = y0;
      }
      a += x*c[1]-c[0]*y;
      x = c[0];
      y = c[1];
    }
    return(a/2);
  }

  @Test
  public void contourAtALevelAndTheOutlineAboveIt() {
    // The field of test_iso: 2 in the lower-left triangle, 1 elsewhere; i runs along x.
    double[][] vv = {{2, 2, 2, 1}, {2, 2, 1, 1}, {2, 1, 1, 1}, {1, 1, 1, 1}};
    IsoLine iso = new IsoLine(new double[] {0, 10, 20, 30}, new double[] {0, 1, 2, 3}, vv);
    Path2D go = new Path2D.Double();
    Path2D line = iso.getLine(1.5, go);
    // The contour runs on x/10 + y = 2.5, with no drawn segment along the field's border.
    double[] c = new double[6];
    int drawn = 0;
    for (PathIterator pi = line.getPathIterator(null); !pi.isDone(); pi.next()) {
      if (pi.currentSegment(c)==PathIterator.SEG_LINETO) {
        drawn++;
        assertEquals(2.5, c[0]/10+c[1], 1e-6);
      }
    }
    assertEquals(5, drawn);
    // The outline above 1.5 is the triangle (0,0), (25,0), (0,2.5), counter-clockwise.
    assertEquals(31.25, area(go), 1e-6);
    assertTrue(go.contains(2, 2) && !go.contains(20, 1));
    assertNull(iso.getLine(2.0));
    assertEquals(30*3, area(iso.getBorder()), 1e-9);
  }

  @Test
  public void closedContourAroundAPeakAndSaddles() {
    IsoLine peak = new IsoLine(new double[][] {{0, 0, 0}, {0, 2, 0}, {0, 0, 0}});
    Path2D go = new Path2D.Double();
    peak.getLine(1.0, go);
    assertEquals(0.5, area(go), 1e-9);
    // Diagonal corners above the level give two separate corner triangles.
    IsoLine saddle = new IsoLine(new double[][] {{2, 0}, {0, 2}});
    go = new Path2D.Double();
    saddle.getLine(1.0, go);
    assertEquals(0.25, area(go), 1e-9);
    assertTrue(go.contains(0.1, 0.1) && go.contains(0.9, 0.9) && !go.contains(0.5, 0.5));
    Path2D other = new Path2D.Double();
    new IsoLine(new double[][] {{0, 2}, {2, 0}}).getLine(1.0, other);
    assertTrue(other.contains(0.1, 0.9) && other.contains(0.9, 0.1) && !other.contains(0.5, 0.5));
  }

  @Test
  public void isoPictureFillsBandsBetweenLevels() {
    double[][] vv = {{0, 1, 2}, {1, 2, 3}, {2, 3, 4}};
    Color[] colors = {Color.WHITE, Color.YELLOW, Color.RED};
    Graph.Element pic = Graph.makeIsoPicture(new IsoLine(vv), new double[] {1.5, 2.5, 9}, colors);
    List<Object> parts = pic.getElements();
    // The whole field, one band per level the colours allow, then the lines.
    assertEquals(4, parts.size());
    Graph.Element band = (Graph.Element) parts.get(1);
    assertEquals(Color.YELLOW, band.color);
    Path2D p = (Path2D) band.getElements().get(0);
    assertTrue(p.contains(1, 1));
    assertFalse(p.contains(0.2, 0.2));
    assertFalse(p.contains(1.9, 1.9));
    assertTrue(new Area((Path2D) ((Graph.Element) parts.get(2)).getElements().get(0)).contains(1.9, 1.9));
    // A level that crosses nothing ends the bands; width 0 leaves the lines out.
    parts = Graph.makeIsoPicture(new IsoLine(vv), new double[] {1.5, 9}, null, Color.BLACK, 0).getElements();
    assertEquals(2, parts.size());
    assertNull(Graph.makeIsoPicture(null, new double[] {1}, null));
  }

  @Test
  public void printPathListsTheSegments() {
    Path2D p = new Path2D.Double();
    p.moveTo(1, 2);
    p.lineTo(3, 4);
    p.closePath();
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try {
      IsoLine.printPath(p);
    }
    finally {
      System.setOut(out);
    }
    assertEquals("move to     1.00    2.00\nline to     3.00    4.00\nclose\n", buf.toString().replace("\r", ""));
  }
}
