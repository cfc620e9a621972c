/*
 * Checks a Graph.Diagram against exact numbers: how it derives page and view from margins measured
 * in SZ, where titles and axis tick labels go, how a colour scale splits into bands, and how a
 * painted label sits on its anchor. The helpers labels and texts read an element's Graph.Label
 * children in list order. Some tests pick labels by index, so they depend on that order. The
 * helper plot builds a 100 by 100 view at (20,20) whose scale the axis tests vary. The helper draw
 * paints one label so that its anchor lands on a fixed pixel, and then measures the black ink
 * around it.
 */
package de.lornerio.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

/** Diagram layout, axes, colour scales and labels. */
public class DiagramTest {

  /**
   * Ten points in millimetres, about 3.51; the expected margins below are multiples of it: 6 on
   * the left, 2 on the right, 3.5 below and 2.5 above the view.
   */
  static final double SZ = Graph.convert(10, Graph.UNIT_PT, Graph.UNIT_MM);

  /**
   * Keeps only Label children, in insertion order, skipping shapes and nested elements, so an
   * index such as get(6) counts labels only.
   */
  static List<Graph.Label> labels(Graph.Element e) {
    List<Graph.Label> l = new ArrayList<Graph.Label>();
    for (Object o : e.getElements()) if (o instanceof Graph.Label) l.add((Graph.Label) o);
    return(l);
  }

  /**
   * The label strings; for an axis with a title, the title comes last.
   */
  static List<String> texts(Graph.Element e) {
    List<String> t = new ArrayList<String>();
    for (Graph.Label l : labels(e)) t.add(l.t);
    return(t);
  }

  @Test
  public void diagramDerivesPageAndViewFromTheMargins() {
    // A zero page size lets the diagram choose: width 140, height from the view.
    Graph.Diagram d = new Graph.Diagram(0, 0);
    d.setScale(0, 0, 500, 200);
    Graph g = d.createGraph(null);
    // Default page width 140; the view height follows the scale's aspect ratio.
    assertEquals(140.0, d.getWidth(), 1e-9);
    Rectangle2D v = d.getView();
    assertEquals(6*SZ, v.getX(), 1e-9);
    assertEquals(140-8*SZ, v.getWidth(), 1e-9);
    // With a scale of 500 by 200 the aspect is 0.4, so the view is about 0.4 × (140 − 28.12) ≈
    // 44.75 high.
    assertEquals(v.getWidth()*200/500, v.getHeight(), 1e-9);
    assertEquals(3.5*SZ, v.getY(), 1e-9);
    assertEquals(3.5*SZ+v.getHeight()+2.5*SZ, d.getHeight(), 1e-9);
    // createGraph sizes the graph's page to the diagram's height.
    assertEquals(d.getHeight(), g.getGraphHeight(), 1e-9);

    // A given page keeps its size; a colour scale with a label reserves four font heights below.
    d = new Graph.Diagram(100, 80);
    d.setScale(0, 0, 1, 1);
    d.setColorScale(null, new double[] {1, 2}, "%1.0f", "units");
    Graph same = new Graph();
    // The Graph passed in is filled and returned itself, not replaced.
    assertSame(same, d.createGraph(same));
    v = d.getView();
    assertEquals(100-8*SZ, v.getWidth(), 1e-9);
    assertEquals(3.5*SZ+4*SZ, v.getY(), 1e-9);
    // The view takes what is left: with y = 7.5 SZ ≈ 26.36, the height is about 80 − 8.79 − 26.36
    // ≈ 44.85.
    assertEquals(80-2.5*SZ-v.getY(), v.getHeight(), 1e-9);

    // A given view with x 0 takes the left margin, and an aspect over three widths is discarded.
    d = new Graph.Diagram(0, 0);
    // Width 50, height 0 and x 0: the height is left to the scale and x to the left margin.
    d.setView(0, 0, 50, 0);
    d.setScale(0, 0, 1, 10);
    d.createGraph(null);
    // Left margin, the given 50 and the right margin: about 21.09 + 50 + 7.03 ≈ 78.12.
    assertEquals(6*SZ+50+2*SZ, d.getWidth(), 1e-9);
    // Aspect 10 would make the view 500 high, over three times its width, so it is not used and
    // the height comes out as 140.
    assertEquals(140.0, d.getHeight(), 1e-9);
  }

  @Test
  public void diagramTitleIsCentredOrAdjusted() {
    Graph.Diagram d = new Graph.Diagram(0, 0);
    d.setScale(0, 0, 1, 1);
    // The one-argument form centres the title and uses a 14-point font; setTitle with true, below,
    // puts it at the view's left in 10 points.
    d.setTitle("T");
    Graph.Label l = labels(d.createGraph(null).getRoot()).get(0);
    Rectangle2D v = d.getView();
    assertEquals(Graph.ALIGN_XCENTER, l.alignment);
    assertEquals(v.getCenterX(), l.p.getX(), 1e-9);
    // Half an SZ above the view's top, because y grows upward in these coordinates.
    assertEquals(v.getMaxY()+SZ/2, l.p.getY(), 1e-9);
    assertEquals(14.0, l.f.getSize2D(), 1e-6);
    d.setTitle("T", true);
    l = labels(d.createGraph(null).getRoot()).get(0);
    assertEquals(Graph.ALIGN_LEFT, l.alignment);
    assertEquals(d.getView().getX(), l.p.getX(), 1e-9);
    assertEquals(10.0, l.f.getSize2D(), 1e-6);
  }

  /**
   * A scale of 0..200 vertically on a view 100 high puts one y unit at half a view unit.
   */
  static Graph.Element plot(double x, double w) {
    Graph.Element pe = new Graph.Element();
    pe.setView(new Rectangle2D.Double(20, 20, 100, 100));
    pe.setScale(new Rectangle2D.Double(x, 0, w, 200));
    return(pe);
  }

  @Test
  public void linearAxisMarksWholeTicksOnEitherSide() {
    Graph g = new Graph();
    g.locale = Locale.GERMAN;
    // With the German locale, "%3.1f" prints a decimal comma.
    Graph.Element axis = g.createAxis(plot(-20, 520), Graph.AXIS_X, 100, "%3.1f", "x");
    // -20 .. 500 rounds inward to the whole ticks 0 .. 500; the title comes last.
    assertEquals(List.of("0,0", "100,0", "200,0", "300,0", "400,0", "500,0", "x"), texts(axis));
    List<Graph.Label> l = labels(axis);
    double tick = 0.3*SZ;
    // Tick 0 is 20 of the 520 scale units from the left, so it lands at x = 20 + 20×100/520 ≈
    // 23.85.
    assertEquals(20+20*100/520.0, l.get(0).p.getX(), 1e-9);
    // The labels hang one tick length, 0.3 SZ, below the view's bottom edge at y = 20.
    assertEquals(20-tick, l.get(0).p.getY(), 1e-9);
    assertEquals(Graph.ALIGN_XCENTER+Graph.ALIGN_TOP, l.get(0).alignment);
    // The title, label 6, sits 1.5 SZ below the tick labels.
    assertEquals(20-tick-1.5*SZ, l.get(6).p.getY(), 1e-9);
    // The opposite y axis puts its labels to the right of the plot.
    axis = g.createAxis(plot(0, 500), Graph.AXIS_Y+Graph.AXIS_OPPOSITE+Graph.AXIS_GRID, 50, "%1.0f", "y");
    assertEquals(List.of("0", "50", "100", "150", "200", "y"), texts(axis));
    // The view's right edge at 120, plus two tick lengths.
    assertEquals(120+2*tick, labels(axis).get(1).p.getX(), 1e-9);
    // The value 50 of the vertical scale 0..200 lies 25 units above the view's bottom at 20.
    assertEquals(20+25, labels(axis).get(1).p.getY(), 1e-9);
    assertEquals(Graph.ALIGN_LEFT+Graph.ALIGN_YCENTER, labels(axis).get(1).alignment);
  }

  @Test
  public void logAxisPicksMarksWithinEachDecade() {
    Graph g = new Graph();
    // Log axes take their scale in natural logarithms; 0.1 .. 10 spans two decades.
    double lo = Math.log(0.1);
    double w = Math.log(10)-lo;
    // The step chooses the marks per decade: 2 gives 1, 2, 5; 3 gives 1, 3; 5 only the powers of
    // ten; 1 gives 1, 1.5, 2, 3, 5, 7.
    assertEquals(List.of("0.1", "0.2", "0.5", "1.0", "2.0", "5.0", "10.0", "c"),
                 texts(g.createAxis(plot(lo, w), Graph.AXIS_X+Graph.AXIS_LOG, 2, "%3.1f", "c")));
    assertEquals(List.of("0.1", "0.3", "1.0", "3.0", "10.0", "c"),
                 texts(g.createAxis(plot(lo, w), Graph.AXIS_X+Graph.AXIS_LOG, 3, "%3.1f", "c")));
    assertEquals(List.of("0.1", "1.0", "10.0", "c"),
                 texts(g.createAxis(plot(lo, w), Graph.AXIS_X+Graph.AXIS_LOG, 5, "%3.1f", "c")));
    assertEquals(List.of("1.0", "1.5", "2.0", "3.0", "5.0", "7.0", "10.0", "c"),
                 texts(g.createAxis(plot(0, Math.log(10)), Graph.AXIS_X+Graph.AXIS_LOG, 1, "%3.1f", "c")));
  }

  @Test
  public void axisNeedsViewAndScale() {
    Graph g = new Graph();
    // Each case returns null: no element, no view, no scale, or a view of zero height on a y axis.
    assertNull(g.createAxis(null, Graph.AXIS_X, 1, "%1.0f", null));
    assertNull(g.createAxis(new Graph.Element(), Graph.AXIS_X, 1, "%1.0f", null));
    Graph.Element pe = plot(0, 1);
    pe.setScale(null);
    assertNull(g.createAxis(pe, Graph.AXIS_X, 1, "%1.0f", null));
    pe = plot(0, 1);
    pe.setView(new Rectangle2D.Double(0, 0, 100, 0));
    assertNull(g.createAxis(pe, Graph.AXIS_Y, 1, "%1.0f", null));
  }

  @Test
  public void colourScaleHasOneBandAColourAndLabelsBetween() {
    Graph g = new Graph();
    Color[] colors = {Color.RED, Color.GREEN, Color.BLUE};
    // The bands start at x = 10 and y = 30 along a length of 90, with four values for three
    // colours.
    Graph.Element s = g.makeColorScale(Graph.AXIS_OUTSIDE, 10, 30, 90, colors, new double[] {1, 2, 3, 4}, "%1.0f");
    // Three colours take three bands of 30, hanging below y = 30; labels sit at the inner edges.
    List<Object> parts = s.getElements();
    // With bands 30 wide, green spans 40..70.
    Graph.Element band = (Graph.Element) parts.get(1);
    assertEquals(Color.GREEN, band.color);
    // The band thickness is 10 big points, about 3.53 mm.
    double thick = Graph.convert(10, Graph.UNIT_BP, Graph.UNIT_MM);
    // The band lies below y = 30, from 30 − thick up to 30.
    assertEquals(new Rectangle2D.Double(40, 30-thick, 30, thick), band.getElements().get(0));
    // Only two labels appear, at the inner edges 40 and 70, and they show the first two values.
    assertEquals(List.of("1", "2"), texts(s));
    assertEquals(70.0, labels(s).get(1).p.getX(), 1e-9);
    // Vertical bands rise from y with labels to their right.
    s = g.makeScale(Graph.AXIS_Y, 10, 30, 90, colors, new double[] {1, 2}, "%1.0f", false);
    band = (Graph.Element) s.getElements().get(2);
    // Blue, the third band, starts 60 above y = 30, at 90.
    assertEquals(new Rectangle2D.Double(10, 90, thick, 30), band.getElements().get(0));
    // The first label is at the edge between the first two bands, 30 + 30.
    assertEquals(60.0, labels(s).get(0).p.getY(), 1e-9);
    // Each case returns null: zero length, no colours, no values, or no format.
    assertNull(g.makeColorScale(Graph.AXIS_OUTSIDE, 0, 0, 0, colors, new double[] {1}, "%1.0f"));
    assertNull(g.makeColorScale(Graph.AXIS_OUTSIDE, 0, 0, 9, null, new double[] {1}, "%1.0f"));
    assertNull(g.makeColorScale(Graph.AXIS_OUTSIDE, 0, 0, 9, colors, null, "%1.0f"));
    assertNull(g.makeColorScale(Graph.AXIS_OUTSIDE, 0, 0, 9, colors, new double[] {1}, null));
  }

  /** Bounds of what l draws with its anchor at device (200,100), in a 400 x 200 region. */
  static Rectangle draw(Graph.Label l) {
    BufferedImage bi = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
    Graphics2D g2 = bi.createGraphics();
    g2.setColor(Color.WHITE);
    g2.fillRect(0, 0, 400, 200);
    g2.setColor(Color.BLACK);
    // The translation moves the anchor to device (200,100) and does not flip y, so device y grows
    // downward; bounds is null when no black pixel was drawn.
    l.paintGraph(g2, AffineTransform.getTranslateInstance(200-l.p.getX(), 100-l.p.getY()), "draw");
    return(Pictures.bounds(bi, Color.BLACK));
  }

  static Graph.Label label(double x, double y, int alignment) {
    // "Hg" has both an ascender and a descender, so the ink reaches the top and bottom of the
    // text.
    Graph.Label l = new Graph.Label(x, y, "Hg", new Font("SansSerif", Font.PLAIN, 20));
    l.alignment = alignment;
    return(l);
  }

  @Test
  public void labelAlignsItsCornerOrCentreOnTheAnchor() {
    Rectangle r = draw(label(0, 0, Graph.ALIGN_LEFT+Graph.ALIGN_BOTTOM));
    // The tolerance of a few pixels allows for glyph side bearings and antialiasing; the ink lies
    // right of and above the anchor.
    assertTrue(r.x>=199 && r.x<=203 && r.getMaxY()<=101 && r.getMaxY()>=97);
    r = draw(label(0, 0, Graph.ALIGN_RIGHT+Graph.ALIGN_TOP));
    assertTrue(r.getMaxX()<=201 && r.getMaxX()>=197 && r.y>=99 && r.y<=104);
    r = draw(label(0, 0, Graph.ALIGN_XCENTER+Graph.ALIGN_YCENTER));
    assertEquals(200, r.getCenterX(), 2);
    assertEquals(100, r.getCenterY(), 3);
    Graph.Label turned = label(0, 0, Graph.ALIGN_LEFT+Graph.ALIGN_BOTTOM);
    turned.angle = 90;
    r = draw(turned);
    // Turned by 90 degrees the ink is taller than wide and ends above and left of the anchor.
    assertTrue(r.height>r.width && r.getMaxY()<=101 && r.getMaxX()<=201);
    // A framed box with inset 5 has its corner on the anchor.
    Graph.Label framed = label(0, 0, Graph.ALIGN_LEFT+Graph.ALIGN_BOTTOM);
    // With an inset of 5 the frame, not the glyphs, reaches the anchor, so the bounds fit it to
    // within one pixel.
    framed.setBorder(5, null, true);
    r = draw(framed);
    assertEquals(200, r.x, 1);
    assertEquals(100, r.getMaxY(), 1);
  }

  @Test
  public void shiftedLabelTurnsAwayFromTheRegionEdges() {
    // In label coordinates this covers the whole 400 by 200 image when the anchor is at the
    // origin.
    Rectangle2D region = new Rectangle2D.Double(-200, -100, 400, 200);
    // Right and top alignment near the region's left and lower device edge turn to left and bottom.
    Graph.Label l = label(-195, 95, Graph.ALIGN_RIGHT+Graph.ALIGN_TOP);
    l.setBorder(2, Color.YELLOW, true);
    l.setShifted(true, region);
    Rectangle r = draw(l);
    // The box has turned to the anchor's right and above it.
    assertTrue(r.x>=199 && r.getMaxY()<=101);
    // Right and top alignment with room to spare stays left of and below the anchor.
    l = label(0, 0, Graph.ALIGN_RIGHT+Graph.ALIGN_TOP);
    l.setBorder(2, Color.YELLOW, true);
    l.setShifted(true, region);
    r = draw(l);
    assertTrue(r.getMaxX()<=201 && r.y>=99);
    // An anchor outside the region draws nothing.
    l = label(300, 0, Graph.ALIGN_LEFT);
    l.setShifted(true, region);
    assertNull(draw(l));
  }
}
