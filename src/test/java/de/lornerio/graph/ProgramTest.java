package de.lornerio.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.junit.Test;

import com.lowagie.text.pdf.PdfReader;

/** The program, its menu and the demonstrations, run headless up to their window. */
public class ProgramTest {

  static final double SZ = DiagramTest.SZ;

  /** Runs Graph.main, which builds TEST 11 into Graph.graph and then fails to open the window. */
  static Graph startProgram() {
    assertThrows(HeadlessException.class, () -> Graph.main(new String[0]));
    return(Graph.graph);
  }

  /** Height of the blue curve in the plot's column at fraction fx, as a fraction of the plot. */
  static double curveAt(BufferedImage bi, double fx) {
    int x = plotX(fx);
    double sum = 0;
    int n = 0;
    for (int y=0; y<bi.getHeight(); y++) {
      if (Pictures.is(bi, x, y, Color.BLUE)) {
        sum += y;
        n++;
      }
    }
    assertTrue(n>0);
    double y0 = bi.getHeight()-Graph.convert(3.5*SZ, Graph.UNIT_MM, Graph.UNIT_BP);
    return((y0-sum/n)/Graph.convert(100, Graph.UNIT_MM, Graph.UNIT_BP));
  }

  static int plotY(BufferedImage bi, double fy) {
    return((int) (bi.getHeight()-Graph.convert(3.5*SZ+fy*100, Graph.UNIT_MM, Graph.UNIT_BP)));
  }

  static int plotX(double fx) {
    return((int) Graph.convert(6*SZ+fx*150, Graph.UNIT_MM, Graph.UNIT_BP));
  }

  @Test
  public void startDrawsTheOdourPerceptionFunction() {
    Graph g = startProgram();
    assertEquals(2.0, g.zoom, 0.0);
    BufferedImage bi = Pictures.paint(g);
    // The cumulative normal curve over 0.1 .. 10: 0 at the left, 1/2 at concentration 1 (beside its
    // grid line), 1 at the right.
    assertEquals(0.0, curveAt(bi, 0.02), 0.03);
    assertEquals(0.53, curveAt(bi, 0.51), 0.05);
    assertEquals(1.0, curveAt(bi, 0.98), 0.03);
    // The cyan band spans the 16 % to 84 % points, at fractions 0.37 to 0.63 of the log axis.
    assertTrue(Pictures.is(bi, plotX(0.4), plotY(bi, 0.95), Color.CYAN));
    assertTrue(Pictures.is(bi, plotX(0.6), plotY(bi, 0.05), Color.CYAN));
    assertTrue(Pictures.is(bi, plotX(0.3), plotY(bi, 0.95), Color.WHITE));
    assertTrue(Pictures.is(bi, plotX(0.68), plotY(bi, 0.05), Color.WHITE));
    // The title stands above the plot, the axis labels below and left of it.
    Rectangle ink = Pictures.bounds(bi, Color.BLACK);
    assertTrue(ink.y<plotY(bi, 1.0)-5);
    assertTrue(ink.getMaxY()>plotY(bi, 0.0)+10);
    assertTrue(ink.x<plotX(0.0)-10);
  }

  @Test
  public void savesTheWholePageAsOnePdfPage() throws Exception {
    Graph g = startProgram();
    File f = Pictures.temp(".pdf");
    assertTrue(g.writePDF(f));
    PdfReader reader = new PdfReader(f.getPath());
    assertEquals(1, reader.getNumberOfPages());
    assertEquals(Graph.convert(g.getGraphWidth(), g.getGraphUnit(), Graph.UNIT_BP), reader.getPageSize(1).getWidth(), 0.5);
    assertEquals(Graph.convert(g.getGraphHeight(), g.getGraphUnit(), Graph.UNIT_BP), reader.getPageSize(1).getHeight(), 0.5);
    assertEquals(2.0, g.zoom, 0.0);
    assertFalse(g.writePDF(new File(f.getPath()+".missing", "x.pdf")));
  }

  /** The page's lower-right quarter is filled black: it must end at the image's right and bottom edges. */
  @Test
  public void savesThePngAtItsResolutionWhateverTheZoom() throws Exception {
    Graph g = new Graph(100, 50, Graph.UNIT_MM);
    Graph.Element quarter = g.createElement();
    quarter.action = "fill";
    quarter.add(new java.awt.geom.Rectangle2D.Double(50, 0, 50, 25));
    g.getRoot().add(quarter);
    g.zoom = 2.0;
    for (double dpi : new double[] {150.0, 300.0}) {
      File f = Pictures.temp(".png");
      assertTrue(g.writePNG(f, dpi));
      BufferedImage bi = ImageIO.read(f);
      int w = (int) Math.round(100/25.4*dpi);
      int h = (int) Math.round(50/25.4*dpi);
      assertEquals(w, bi.getWidth());
      assertEquals(h, bi.getHeight());
      assertTrue(Pictures.is(bi, w-1, h-1, Color.BLACK));
      assertTrue(Pictures.is(bi, w/2+3, h/2+3, Color.BLACK));
      assertTrue(Pictures.is(bi, w/2-3, h-1, Color.WHITE));
      assertTrue(Pictures.is(bi, w-1, h/2-3, Color.WHITE));
    }
    assertEquals(2.0, g.zoom, 0.0);
  }

  /** Each entry of the right-click menu goes to a save dialog, which has no display here. */
  @Test
  public void menuOffersPdfAndPngSaves() {
    JPopupMenu popup = new Graph().getPopup();
    String[] texts = {"Als PDF-Datei speichern", "Als PNG-Datei (150 dpi) speichern", "Als PNG-Datei (300 dpi) speichern"};
    assertEquals(texts.length, popup.getComponentCount());
    for (int i=0; i<texts.length; i++) {
      JMenuItem item = (JMenuItem) popup.getComponent(i);
      assertEquals(texts[i], item.getText());
      assertThrows(HeadlessException.class, item::doClick);
    }
  }

  @Test
  public void demonstrationsBuildTheirPictures() throws Exception {
    BufferedImage sample = new BufferedImage(100, 50, BufferedImage.TYPE_INT_RGB);
    Graph.fMAP = Pictures.temp(".png");
    ImageIO.write(sample, "png", Graph.fMAP);
    Runnable[] windows = {Graph::testGraph1, Graph::testGraph2, Graph::testGraph3, Graph::testGraph4,
                          Graph::testGraph5, Graph::testGraph6, Graph::testGraph8, Graph::testGraph11};
    for (Runnable demo : windows) {
      Graph.graph = new Graph();
      assertThrows(HeadlessException.class, demo::run);
      assertTrue(Pictures.inked(Pictures.paint(Graph.graph)));
    }
    assertThrows(HeadlessException.class, Graph::testGraph10);
    assertThrows(HeadlessException.class, Graph::test_iso);
    assertThrows(HeadlessException.class, Graph::test_windfield);
    Graph.testGraph7();
  }

  /** testGraph8 hands its bar diagram to the graph: five green bars standing on y = 0. */
  @Test
  public void barDemonstrationShowsItsBars() {
    Graph.graph = new Graph();
    assertThrows(HeadlessException.class, Graph::testGraph8);
    BufferedImage bi = Pictures.paint(Graph.graph);
    Rectangle bars = Pictures.bounds(bi, Color.GREEN);
    assertNotNull(bars);
    double bottom = bi.getHeight()-Graph.convert(3.5*SZ, Graph.UNIT_MM, Graph.UNIT_BP);
    assertEquals(bottom, bars.getMaxY(), 2.0);
    // 120 of 150 is the highest bar, x = 40 .. 410 of 500 their extent.
    assertEquals(Graph.convert(120.0, Graph.UNIT_MM, Graph.UNIT_BP), bottom-bars.y, 3.0);
    assertEquals(Graph.convert(370*150/500.0, Graph.UNIT_MM, Graph.UNIT_BP), bars.width, 3.0);
  }
}
