/*
 * Paints small pages with Pictures.paint and checks where each colour lands. The checks cover the
 * mapping of scale onto view with clipping, markers that keep their physical size beside shapes
 * and bars that follow the scale, placed and faded images, export chosen by file ending, GPanel
 * painting, and the static helpers. The helper plot adds to the root an element that maps 0..2000
 * by 0..1000 onto 200 by 100 points, ten scale units a pixel. Scale y = 0 falls on the image's
 * bottom row because device y grows downward.
 */
package de.lornerio.graph;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.lowagie.text.pdf.PdfReader;

/** The element tree, markers, images, export of an element, GPanel and the helpers. */
public class ElementTest {

  /** A page of 200 x 100 points, one pixel a point, whose plot element maps 0..2000 x 0..1000. */
  static Graph.Element plot(Graph g) {
    Graph.Element e = g.createElement();
    e.setView(new Rectangle2D.Double(0, 0, 200, 100));
    e.setScale(new Rectangle2D.Double(0, 0, 2000, 1000));
    // Only elements under the root are painted.
    g.getRoot().add(e);
    return(e);
  }

  @Test
  public void elementsMapTheirScaleOntoTheirViewAndClip() {
    Graph g = new Graph(100, 100, Graph.UNIT_BP);
    Graph.Element e = g.createElement();
    e.setView(new Rectangle2D.Double(10, 10, 50, 50));
    e.setScale(new Rectangle2D.Double(0, 0, 1, 1));
    // The clip confines drawing to the 50 by 50 view.
    e.setClip();
    e.color = Color.RED;
    e.action = "fill";
    // Scale 0.5..1.5 maps to view 35..85, is clipped to 35..60, and with y up that is device rows
    // 40..65.
    e.add(new Rectangle2D.Double(0.5, 0.5, 1, 1));
    g.getRoot().add(e);
    // The copy draws in e's coordinates and clip.
    Graph.Element copy = new Graph.Element(e);
    copy.color = Color.BLUE;
    copy.action = null;
    copy.stroke = new BasicStroke(2);
    // Scale y = 0.2 is view y 20, device row 80; the line from −1 to 2 is clipped to view x
    // 10..60.
    copy.add(new Line2D.Double(-1, 0.2, 2, 0.2));
    g.getRoot().add(copy);
    Graph.Element clear = g.createElement();
    // CLEAR sets the pixels to zero; in an RGB image that reads as black, so (85,15) is 0 while
    // (75,15), outside the square, stays white.
    clear.rule = AlphaComposite.CLEAR;
    clear.action = "fill";
    clear.add(new Rectangle2D.Double(80, 80, 10, 10));
    g.getRoot().add(clear);
    BufferedImage bi = Pictures.paint(g);
    Rectangle red = Pictures.bounds(bi, Color.RED);
    assertEquals(new Rectangle(35, 40, 25, 25), red);
    Rectangle blue = Pictures.bounds(bi, Color.BLUE);
    assertEquals(10, blue.x, 1);
    assertEquals(60, blue.getMaxX(), 1);
    assertEquals(80, blue.getCenterY(), 1);
    assertEquals(0, bi.getRGB(85, 15)&0xffffff);
    assertTrue(Pictures.is(bi, 75, 15, Color.WHITE));
  }

  @Test
  public void graphKeepsOrResetsItsTree() {
    Graph g = new Graph();
    Graph.Element root = g.getRoot();
    root.add("b");
    // Out-of-range indices are clamped: −5 inserts at the front and 99 at the end.
    root.insert("a", -5);
    root.insert("c", 99);
    assertEquals(List.of("a", "b", "c"), root.getElements());
    g.clear();
    // After clear the root's element list is null, not empty.
    assertNull(root.getElements());
    g.setRoot(null);
    // setRoot(null) installs a new root.
    assertNotSame(root, g.getRoot());
    Font f = new Font("Serif", Font.BOLD, 20);
    g.setGraphFont(f);
    // A null font is ignored and the previous font stays.
    g.setGraphFont(null);
    assertEquals(f, g.getGraphFont());
    // 50 cm by 20 cm is about 1417.3 by 566.9 points, rounded to 1417 by 567; init also resets the
    // font to 10 points.
    g.init(50, 20, Graph.UNIT_CM);
    assertEquals(new Rectangle2D.Double(0, 0, 1417, 567), g.getRoot().getView());
    assertEquals(new Dimension(1417, 567), g.getPreferredSize());
    assertEquals(10, g.getGraphFont().getSize());
  }

  @Test
  public void symbolsKeepTheirSizeWhileShapesAndBarsFollowTheScale() {
    Graph g = new Graph(200, 100, Graph.UNIT_BP);
    Graph.Element e = plot(g);
    e.action = "fill";
    // A 10 mm square at scale (500,500), so centred at pixel (50,50); it stays about 28.5 points
    // wide whatever the scale.
    Graph.Symbol s = new Graph.Symbol(Graph.createShape(Graph.SHAPE_SQUARE, 10), Graph.UNIT_MM, 500, 500);
    s.fillColor = Color.RED;
    e.add(s);
    // A 100 by 100 rectangle at scale (1500,200) is 10 by 10 pixels, with its left at 150 and its
    // top at row 100 − 20 − 10 = 70.
    e.add(new Graph.Shapes(new Rectangle2D.Double(0, 0, 100, 100), Color.BLUE, new double[] {1500}, new double[] {200}));
    // A bar at x = 1000, 100 wide and 800 high, covers pixels 95..105 and rows 20..100; the bar at
    // NaN does not show.
    Graph.Bar b = new Graph.Bar(100, new double[] {1000, Double.NaN}, new double[] {800, 500});
    b.fillColor = Color.GREEN;
    e.add(b);
    BufferedImage bi = Pictures.paint(g);
    Rectangle r = Pictures.bounds(bi, Color.RED);
    assertEquals(10/0.35146, r.width, 2);
    assertEquals(50, r.getCenterX(), 1);
    assertEquals(50, r.getCenterY(), 1);
    assertEquals(new Rectangle(150, 70, 10, 10), Pictures.bounds(bi, Color.BLUE));
    assertEquals(new Rectangle(95, 20, 10, 80), Pictures.bounds(bi, Color.GREEN));
  }

  @Test
  public void everyShapeTypeSpansItsSizeAcross() {
    int[] types = {Graph.SHAPE_SQUARE, Graph.SHAPE_DIAMOND, Graph.SHAPE_TRIANGLE, Graph.SHAPE_PYRAMIDE,
                   Graph.SHAPE_CIRCLE, Graph.SHAPE_CROSS, Graph.SHAPE_TIMES, Graph.SHAPE_STAR,
                   Graph.SHAPE_ASTERISK, Graph.SHAPE_BAR};
    for (int type : types) {
      // Each shape is 12 wide and centred on x = 0, with a height above zero and at most 12.
      Rectangle2D r = Graph.createShape(type, 12).getBounds2D();
      assertEquals(12, r.getWidth(), 1e-9);
      assertEquals(0, r.getCenterX(), 1e-9);
      assertTrue(r.getHeight()>0 && r.getHeight()<=12+1e-9);
    }
  }

  @Test
  public void mapsPlaceImagesUprightAndFadeLightPixels() throws Exception {
    BufferedImage img = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
    img.setRGB(0, 0, Color.RED.getRGB());
    img.setRGB(1, 0, Color.BLUE.getRGB());
    img.setRGB(0, 1, Color.GREEN.getRGB());
    img.setRGB(1, 1, Color.BLACK.getRGB());
    File f = Pictures.temp(".png");
    ImageIO.write(img, "png", f);
    Graph g = new Graph(200, 100, Graph.UNIT_BP);
    Graph.Element e = plot(g);
    // Scale 100..500 puts the 2 by 2 image at pixels 10..50 and rows 50..90, so the red pixel at
    // top left is at (20,60).
    e.add(new Graph.Map(img, new Rectangle2D.Double(100, 100, 400, 400)));
    // The red and black probes fit 200 scale units an image pixel, with the image at pixels
    // 100..140 and rows 50..90.
    e.add(new Graph.Map(f, new Point2D.Double(1000, 100), 200));
    BufferedImage bi = Pictures.paint(g);
    // Row 0 is the top: red top left, green bottom left, in both placements.
    assertTrue(Pictures.is(bi, 20, 60, Color.RED));
    assertTrue(Pictures.is(bi, 20, 80, Color.GREEN));
    assertTrue(Pictures.is(bi, 40, 60, Color.BLUE));
    assertTrue(Pictures.is(bi, 110, 60, Color.RED));
    assertTrue(Pictures.is(bi, 130, 80, Color.BLACK));
    assertThrows(Exception.class, () -> new Graph.Map(null, new Rectangle2D.Double(0, 0, 1, 1)));

    BufferedImage grey = new BufferedImage(3, 1, BufferedImage.TYPE_INT_ARGB);
    grey.setRGB(0, 0, 0xffffffff);
    grey.setRGB(1, 0, 0xff000000);
    grey.setRGB(2, 0, 0xff808080);
    Graph.Map m = new Graph.Map(grey, new AffineTransform());
    // Alpha falls as brightness rises: white gets 0, black 255 and grey 0x80 gets 127; with 0.5,
    // black gets 127.
    m.makeTransparent(1.0);
    assertEquals(0, m.image.getRGB(0, 0)>>>24);
    assertEquals(255, m.image.getRGB(1, 0)>>>24);
    assertEquals(127, m.image.getRGB(2, 0)>>>24);
    m.makeTransparent(0.5);
    assertEquals(127, m.image.getRGB(1, 0)>>>24);
  }

  @Test
  public void elementWritesPdfOrPngByItsEnding() throws Exception {
    Graph.Element e = new Graph.Element();
    e.color = Color.BLACK;
    e.setView(new Rectangle2D.Double(0, 0, 100, 50));
    e.setScale(new Rectangle2D.Double(0, 0, 100, 50));
    Graph.Label l = new Graph.Label(10, 10, "Hg", new Font("SansSerif", Font.PLAIN, 20));
    l.alignment = Graph.ALIGN_BOTTOM;
    e.add(l);
    File png = Pictures.temp(".png");
    // The factor 2 makes the 100 by 50 view a 200 by 100 image.
    assertTrue(e.write(png, 2.0));
    BufferedImage bi = ImageIO.read(png);
    assertEquals(200, bi.getWidth());
    assertEquals(100, bi.getHeight());
    // The text stands upright on its anchor, 10 above the bottom edge.
    Rectangle text = Pictures.bounds(bi, Color.BLACK);
    // At factor 2 the anchor (10,10) lies at device (20,80), and the text stands right of and
    // above it.
    assertTrue(text.x>=19 && text.getMaxY()<=81 && text.height>20);
    File pdf = Pictures.temp(".pdf");
    assertTrue(e.write(pdf, 2.0));
    // The PDF page is also 200 wide, in points.
    assertEquals(200, new PdfReader(pdf.getPath()).getPageSize(1).getWidth(), 0.5);
    File other = new File(pdf.getPath()+".txt");
    // Any ending other than .png or .pdf returns false and writes no file.
    assertFalse(e.write(other, 2.0));
    assertFalse(other.exists());
  }

  @Test
  public void panelShowsTheElementUpright() {
    Graph.Element e = new Graph.Element();
    e.color = Color.BLACK;
    e.action = "fill";
    e.setView(new Rectangle2D.Double(0, 0, 100, 50));
    e.add(new Rectangle2D.Double(0, 0, 10, 10));
    // The panel takes its preferred size from the rectangle, twice the element's view.
    Graph.GPanel p = new Graph.GPanel(e, new Rectangle2D.Double(0, 0, 200, 100));
    assertEquals(new Dimension(200, 100), p.getPreferredSize());
    BufferedImage bi = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
    Graphics2D g2 = bi.createGraphics();
    g2.setColor(Color.WHITE);
    g2.fillRect(0, 0, 200, 100);
    p.paintComponent(g2);
    // The 10 by 10 square is doubled and flipped, so it fills the bottom-left corner, rows
    // 80..100.
    assertEquals(new Rectangle(0, 80, 20, 20), Pictures.bounds(bi, Color.BLACK));
  }

  @Test
  public void helpersConvertTransformAndJoinPoints() {
    // 10 TeX points are 3.5146 mm and an inch is 72 big points; for the unknown unit 99, 1 cm
    // converts to 10, its value in millimetres.
    assertEquals(3.5146, Graph.convert(10, Graph.UNIT_PT, Graph.UNIT_MM), 1e-4);
    assertEquals(72, Graph.convert(1, Graph.UNIT_INCH, Graph.UNIT_BP), 1e-9);
    assertEquals(10, Graph.convert(1, Graph.UNIT_CM, 99), 1e-9);
    // The target's negative height flips y: (5,5) goes to (0,100) and (15,15) to (100,0).
    AffineTransform t = Graph.createTransform(new Rectangle2D.Double(5, 5, 10, 10), new Rectangle2D.Double(0, 100, 100, -100));
    assertEquals(new Point2D.Double(0, 100), t.transform(new Point2D.Double(5, 5), null));
    assertEquals(new Point2D.Double(100, 0), t.transform(new Point2D.Double(15, 15), null));
    // A null source gives the identity.
    assertTrue(Graph.createTransform(null, new Rectangle2D.Double()).isIdentity());
    // The only complete points are (0,0) and (2,2); pairs with a NaN coordinate are skipped, and
    // the path joins the two points with one line.
    Shape path = Graph.makePath(new double[] {Double.NaN, 0, 1, Double.NaN, 2}, new double[] {0, 0, Double.NaN, 1, 2});
    PathIterator pi = path.getPathIterator(null);
    double[] c = new double[6];
    assertEquals(PathIterator.SEG_MOVETO, pi.currentSegment(c));
    assertArrayEquals(new double[] {0, 0}, new double[] {c[0], c[1]}, 0);
    pi.next();
    assertEquals(PathIterator.SEG_LINETO, pi.currentSegment(c));
    assertArrayEquals(new double[] {2, 2}, new double[] {c[0], c[1]}, 0);
    pi.next();
    assertTrue(pi.isDone());
    BufferedImage icon = (BufferedImage) Graph.makeIconImage("G");
    assertEquals(48, icon.getWidth());
    // The icon is 48 pixels wide and its corner pixel is dark blue, (0,0,128).
    assertEquals(new Color(0, 0, 128).getRGB(), icon.getRGB(1, 1));
  }
}
