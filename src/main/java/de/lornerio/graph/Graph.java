/*
 * Builds vector drawings as a tree of Element nodes and paints them into a Swing label, a PDF page
 * through the com.lowagie PDF library, or a PNG image. Each Element carries drawing attributes and
 * an optional scale-to-view transform. Its paint walks the children (Shapes, nested Elements and
 * Paintables such as Label, Symbol, Bar, Shapes and Map) and hands each one the accumulated
 * transform. Geometry is therefore mapped to device coordinates while stroke widths and text keep
 * their device size. Graph owns the root Element, whose view is the page in UNIT_BP units and
 * whose scale is the page in the chosen unit; paintComponent flips y so page y grows upwards.
 * Diagram lays out a complete chart on a Graph, and IsoLine traces contour lines and filled bands
 * for makeIsoPicture.
 */
package de.lornerio.graph;

import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import de.lornerio.ibjutil.IBJMath;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.WindowConstants;

/**
 * A JLabel that paints its root Element in paintComponent. The nested classes and static helpers
 * work without an instance, while createAxis, makeScale and the writers depend on this instance's
 * unit, font, zoom and root.
 */
public class Graph extends JLabel {

  private static final long serialVersionUID = 1L;

  /**
   * An alignment code is one horizontal value (LEFT 0, XCENTER 4, RIGHT 8) plus one vertical value
   * (BOTTOM 0, BASE 1, YCENTER 2, TOP 3). Label.paintGraph splits it as (alignment/4)%3 and
   * alignment%4, so ALIGN_TOP+ALIGN_RIGHT = 11 gives horizontal 2 and vertical 3.
   */
  public static final int ALIGN_BASE = 1;
  public static final int ALIGN_BOTTOM = 0;
  public static final int ALIGN_LEFT = 0;
  public static final int ALIGN_RIGHT = 8;
  public static final int ALIGN_TOP = 3;
  public static final int ALIGN_XCENTER = 4;
  public static final int ALIGN_YCENTER = 2;
  /**
   * An axis type is a sum of bits: createAxis tests AXIS_Y (1), AXIS_OPPOSITE (2), AXIS_GRID (8)
   * and AXIS_LOG (16), so AXIS_X+AXIS_GRID+AXIS_LOG = 24 is a logarithmic x axis with grid lines;
   * the zero-valued names stand for the default choice of each bit.
   */
  public static final int AXIS_GRID = 8;
  public static final int AXIS_INSIDE = 4;
  public static final int AXIS_LOG = 16;
  public static final int AXIS_NOGRID = 0;
  public static final int AXIS_NORMAL = 0;
  public static final int AXIS_OPPOSITE = 2;
  public static final int AXIS_OUTSIDE = 0;
  public static final int AXIS_X = 0;
  public static final int AXIS_Y = 1;

  /**
   * Implemented by items placed in an Element. The transform maps the item's data coordinates to
   * device coordinates, and action is the enclosing Element's action, or "draw" when that is null;
   * Element.paint resets the g2 transform, color, font, stroke, clip and composite after each
   * item.
   */
  public interface Paintable {
    public void paintGraph(Graphics2D g2, AffineTransform t, String action);
  }


  /**
   * Collects the parts of a chart (scale, view, axes, data items, title, color scale) and turns
   * them into an element tree on a Graph in createGraph. The margins there are computed in
   * millimetres from the font size.
   */
  public static class Diagram {

    public Font fntStandard = new Font("SansSerif",Font.PLAIN,10);
    public Locale locale = Locale.ENGLISH;
    /**
     * Layout factors read by createGraph: index 0 is the font size in points; 1 to 4 are the left,
     * right, top and bottom margins in font heights; 5 is the color-scale band in font heights; 6
     * is the default page width; 7 is the axis stroke width; 8 is the title font enlargement.
     */
    public double sizes[] = {10.0,6.0,2.0,2.5,3.5,3.0,140.0,1.0,1.4};

    /**
     * Holds the addAxis arguments until createGraph turns each one into an axis Element through
     * Graph.createAxis.
     */
    public class Axis {
      String format;
      String label;
      double tick;
      int type;
      Color color;
    }

    /**
     * Holds the setColorScale arguments; createGraph draws them as a bar below the view through
     * makeColorScale.
     */
    private class ColorScale {
      Color colors[];
      String format;
      String label;
      double length;
      int type;
      double[] values;
      double xr;
      double yr;
    }


    /**
     * createGraph adds these to the data element in the order ground, bars, symbols, map, so later
     * groups paint over earlier ones; overlay elements go into a second element that paints after
     * the axes.
     */
    private ArrayList<Axis> axes = new ArrayList<Axis>();
    private ArrayList<Element> ground = new ArrayList<Element>();
    private ArrayList<Element> overlay = new ArrayList<Element>();
    private ArrayList<Symbol> symbols = new ArrayList<Symbol>();
    private ArrayList<Bar> bars = new ArrayList<Bar>();
    /**
     * When true, the title is drawn left-aligned at the view's top-left corner in the plain graph
     * font; otherwise it is centred and enlarged by sizes[8].
     */
    public boolean bTitleAdjust = false;

    private ColorScale cscale;
    private Map map;
    private Rectangle2D scale;

    private String title;
    private double width;
    private double height;
    private int unit = UNIT_MM;
    /**
     * Plot area on the page; a width or height of zero or less makes createGraph derive it from
     * the margins, and createGraph then stores the computed rectangle here.
     */
    private Rectangle2D view;

    private Graph graph;

    /**
     * A width or height of zero or less asks createGraph to derive that dimension from the
     * defaults, the view or the scale aspect.
     */
    public Diagram(double width, double height) {
      this.width = width;
      this.height = height;
    }

    /**
     * Same as the five-argument form with a black axis.
     */
    public Axis addAxis(int type, double tick, String format, String label) {
      return (addAxis(type,tick,format,label,Color.black));
    }

    /**
     * Axes are kept in call order and createGraph adds them to the root in that order, on top of
     * the data element.
     */
    public Axis addAxis(int type, double tick, String format, String label, Color clr) {
      Axis a = new Axis();
      a.type = type;
      a.tick = tick;
      a.format = format;
      a.label = label;
      a.color = clr;
      axes.add(a);
      return (a);
    }

    /**
     * The null checks recreate the list when a caller has replaced it through reflection-free code
     * paths such as a fresh instance; adding never replaces earlier entries.
     */
    public void addGround(Element g) {
      if (ground == null) ground = new ArrayList<Element>();
      ground.add(g);
    }

    public void addOverlay(Element g) {
      if (overlay == null) overlay = new ArrayList<Element>();
      overlay.add(g);
    }

    public void addSymbol(Symbol s) {
      if (symbols == null) symbols = new ArrayList<Symbol>();
      symbols.add(s);
    }

    public void addBar(Bar b) {
      if (bars == null) bars = new ArrayList<Bar>();
      bars.add(b);
    }

    /**
     * Wraps the path in its own Element so that it gets its own color and stroke, then queues it
     * with the overlays, which paint above the axes.
     */
    public void addPath(Path2D path, Color color, Stroke stroke) {
      Element ge = new Element();
      ge.color = color;
      ge.stroke = stroke;
      ge.add(path);
      addOverlay(ge);      
    }

    /**
     * Lays out the margins, builds the element tree on g, or on a new Graph when g is null, and
     * returns that Graph. It overwrites width, height and view with the computed values, so a
     * second call treats them as given. Margins scale with the font: 10 pt is about 3.51 mm,
     * giving a left margin of about 21.1 mm, right 7.0, top 8.8 and bottom 12.3.
     */
    public Graph createGraph(Graph g) {
      double szFont = sizes[0];  
      double sz = convert(szFont,UNIT_PT,UNIT_MM);
      double br = sizes[2]*sz;   // right extension beyond scale in view
      double bl = sizes[1]*sz;   // left extension beyond scale in view
      double bt = sizes[3]*sz;   // top extension beyond scale in view
      double bb = sizes[4]*sz;   // bottom extension beyond scale in view
      double lw = sizes[6];      // diagram width
      double lh = lw;            // diagram height
      double db = sizes[5]*sz;   // space below for color scale      
      double vx = 0.0;
      double vy = 0.0;
      double vw = 0.0;
      double vh = 0.0;
      
      // Without a color scale no band is reserved below the view; a color-scale label adds one
      // more font height for its text line.
      if (cscale==null) {
        db = 0.0;
      }
      else {
        if (cscale.label!=null) db += sz;
      }
      
      if (view!=null) {
        vx = view.getX();
        vy = view.getY();
        vw = view.getWidth();
        vh = view.getHeight();
      }
            
      // Width cases: with neither page width nor view width, the default 140 gives a view about
      // 140 - 7.0 - 21.1 = 111.9 wide starting at 21.1. A given view width fixes the page width as
      // left margin plus view plus right margin, and a positive view x replaces the left margin.
      if (width<=0.0) {
        if (vw<=0.0) {
          width = lw;
          vw = width - br - bl;
          vx = bl;
        }
        else {
          if (vx>0.0) bl = vx;
          else vx = bl;
          width = bl+vw+br;
        }
      }
      else {
        if (vw<=0.0) {
          vw = width - br - bl;
          vx = bl;
        }
        else {
          if (vx>0.0) bl = vx;
          else vx = bl;
        }        
      }
      
      // With no height given anywhere, the view height follows the scale's aspect: a view 111.9
      // wide over a scale 500 by 200 becomes 44.75 high. A result of zero or less, or above three
      // times the width, is dropped and the default height applies.
      if (scale!=null) {
        if (vh<=0.0 && height<=0.0 && scale.getWidth()!=0.0 && scale.getHeight()!=0.0) {
          vh = vw*scale.getHeight()/scale.getWidth();
          if (vh<=0.0 || vh>3.0*vw) vh = 0.0;
        }
      }
      
      // Height cases mirror the width cases, with the color band db added below the bottom margin.
      // In the example above, without a color scale, the page becomes 0 + 12.3 + 44.75 + 8.8,
      // about 65.8 high, with the view starting at y = 12.3.
      if (height<=0.0) {
        if (vh<=0.0) {
          height = lh+db;
          vy = bb+db;
          vh = height - bt - bb - db;
        }
        else {
          if (vy>0.0) bb = vy - db;
          else vy = bb + db;
          height = db + bb + vh + bt;
        }
      }
      
      // For a given page height these fill in whatever view height or bottom edge is still unset.
      if (vh<=0.0) vh = height - bt - bb - db;
      if (vy<=0.0) vy = bb + db;
            
      view = new Rectangle2D.Double(vx,vy,vw,vh);      
      
      // Reusing g clears its root and re-initialises its page size and unit, so the same label on
      // screen shows the new diagram.
      if (g!=null) {  
        graph = g;
        graph.clear();
        graph.init(width,height,unit);
      }
      else {
        graph = new Graph(width,height,unit);
      }
      // The graph font takes sizes[0] as its point size; axes, title and color-scale labels
      // inherit it.
      graph.font = fntStandard.deriveFont((float) szFont);
      graph.locale = locale;      
      Element root = graph.getRoot();      
      root.color = Color.BLACK;
      root.stroke = new BasicStroke(1.0f);
      
      // The data element maps the scale onto the view and clips to the view, so data outside the
      // scale range is cut off at the plot frame.
      Element ge = graph.createElement();
      ge.setView(view);
      ge.setScale(scale);
      ge.setClip();
      
      if (ground!=null) {
        for (Element groundElement : ground) ge.add(groundElement);        
      }
      if (bars!=null) {
        for (Bar bar : bars) ge.add(bar);        
      }
      if (symbols!=null) {
        for (Symbol symbol : symbols) ge.add(symbol);
      }
      if (map!=null) ge.add(map);
      root.add(ge);
      
      // The title sits just above the view's top edge: left-aligned at its left corner, or centred
      // and raised by half a font height.
      if (title!=null) {
        Label lbl;
        if (bTitleAdjust) {
          Font f = graph.font;
          lbl = new Label(vx,vy+vh,title,f);
          lbl.alignment = Graph.ALIGN_LEFT;
        }
        else {
          Font f = graph.font.deriveFont((float) sizes[8]*graph.font.getSize2D());
          lbl = new Label(vx+0.5*vw,vy+vh+sz/2,title,f);
          lbl.alignment = Graph.ALIGN_XCENTER;
        }
        root.add(lbl);
      }
            
      // Each axis Element is built against the data element's view and scale, then given the axis
      // color, the graph font and a stroke of sizes[7].
      for (Axis a : axes) {
        Element axis = graph.createAxis(ge,a.type,a.tick,a.format,a.label);
        axis.color = a.color;
        axis.font = graph.font;
        axis.stroke = new BasicStroke((float)sizes[7]);
        root.add(axis);
      }
      
      // The copy takes the data element's view, scale, transform and clip but not its children,
      // and it is added after the axes, so overlays paint on top of grid lines.
      if (overlay!=null) {
        ge = new Element(ge);
        for (Element overlayElement : overlay) ge.add(overlayElement);        
        root.add(ge);
      }
      
      // The bar hangs below y = db across the view width. With a label, db first drops by one font
      // height, so the label's bottom-left corner rests on the bar's top edge.
      if (cscale!=null) {
        if (cscale.label!=null) {
          db -= sz;
          Label lbl = new Label(vx,db,cscale.label);
          lbl.alignment = Graph.ALIGN_LEFT;
          root.add(lbl);
        }
        Element skala = graph.makeColorScale(Graph.AXIS_OUTSIDE, vx, db, vw, cscale.colors, cscale.values, cscale.format);
        skala.color = Color.BLACK;
        skala.font = graph.font;
        skala.stroke = new BasicStroke((float)sizes[7]);
        root.add(skala);        
      }
      
      return graph;
    }

    public double getHeight() {
      return height;
    }

    public Rectangle2D getScale() {
      return scale;
    }

    public String getTitle() {
      return title;
    }

    public int getUnit() {
      return unit;
    }

    public Rectangle2D getView() {
      return view;
    }

    public double getWidth() {
      return width;
    }

    private ColorScale getColorScale() {
      return (cscale);
    }

    /**
     * A null values array removes the color scale; null colors fall back to colorSet10.
     */
    public void setColorScale(Color[] colors, double[] values, String format, String label) {
      if (values==null) {
        cscale = null;
        return;
      }

      if (colors==null) colors = colorSet10;
      ColorScale s = new ColorScale();
      s.colors = colors;
      s.values = values;
      s.format = format;
      s.label = label;
      cscale = s;
    }

    public void setHeight(double d) {
      height = d;
    }

    public void setMap(Map map) {
      this.map = map;
    }

    /**
     * The scale is the data-coordinate rectangle that createGraph maps onto the view.
     */
    public void setScale(double x, double y, double width, double height) {
      scale = new Rectangle2D.Double(x,y,width,height);
    }

    public void setScale(Rectangle2D r) {
      scale = r;
    }

    public void setTitle(String s) {
      title = s;
    }

    /**
     * Sets the title together with bTitleAdjust.
     */
    public void setTitle(String s, boolean b) {
      title = s;
      bTitleAdjust = b;
    }

    public void setUnit(int i) {
      unit = i;
    }

    public void setView(double x, double y, double width, double height) {
      view = new Rectangle2D.Double(x,y,width,height);
    }

    public void setView(Rectangle2D r) {
      view = r;
    }

    public void setWidth(double d) {
      width = d;
    }


  }



  /**
   * A node of the drawing tree. Children are Shapes, nested Elements or Paintables, painted in
   * list order with this node's attributes; a null attribute leaves the parent's g2 setting in
   * effect.
   */
  public static class Element {

    /**
     * "fill" fills Shape children and is passed to Paintables; any other value, or null, draws
     * outlines.
     */
    public String action;
    /**
     * A clip in the parent's coordinates, applied before this element's own transform.
     */
    Shape clip;
    public Color color;
    ArrayList<Object> elements;
    public Font font;
    public String name;
    /**
     * An AlphaComposite rule; zero or less keeps the current composite, and an invalid rule is
     * ignored.
     */
    public int rule;
    Rectangle2D.Double scale;
    public Stroke stroke;
    /**
     * Maps scale onto view; setScale, setView and setTransform() rebuild it.
     */
    AffineTransform transform;
    Rectangle2D.Double view;

    public Element() {
      super();
    }

    public Element(String name) {
      super();
      this.name = name;
    }

    /**
     * Copies attributes, transform, view and scale but not the children; the clip shape is shared,
     * not copied. e must have a transform, since it is cloned without a null check.
     */
    public Element(Element e) {
      super();
      transform = (AffineTransform) e.transform.clone();
      color = e.color;
      stroke = e.stroke;
      action = e.action;
      font = e.font;
      if (e.view!=null) view = (Rectangle2D.Double) e.view.clone();
      if (e.scale!=null) scale = (Rectangle2D.Double)e.scale.clone();
      if (e.clip!=null) clip = e.clip;      
    }

    public void add(Object o) {
      if (elements==null) elements = new ArrayList<Object>();
      elements.add(o);
    }

    /**
     * The index is clamped to 0..size, so -1 inserts first and an index past the end appends.
     */
    public void insert(Object o, int index) {
      if (elements==null) elements = new ArrayList<Object>();
      int ne = elements.size();
      if (index<0) index = 0;
      else if (index>ne) index = ne;
      elements.add(index,o);
    }

    /**
     * Dropping the list makes paint return at once until something is added again.
     */
    public void clear() {
      elements = null;
    }

    public ArrayList<Object> getElements() {
      return (elements);
    }

    public Rectangle2D.Double getView() {
      return view;
    }    

    public Rectangle2D.Double getScale() {
      return scale;
    }
    
    public void paint(Graphics g) {
      paint(g,null);
    }

    /**
     * Saves the g2 state, applies this element's font, color, stroke and composite, then paints
     * each child with at (identity when null) followed by this element's transform. Geometry is
     * transformed into device coordinates before drawing, not through g2, so stroke widths and
     * fonts are not scaled by the data transform.
     */
    public void paint(Graphics g, AffineTransform at) {
      if (elements==null) return;
      if (at==null) at = new AffineTransform();
      Graphics2D g2 = (Graphics2D) g;
      AffineTransform origTransform = g2.getTransform();
      Font origFont = g2.getFont();
      Color origColor = g2.getColor();
      Stroke origStroke = g2.getStroke();
      Composite origComposite = g2.getComposite();
      Shape origClip = g2.getClip();
      if (font!=null) g2.setFont(font);
      if (color!=null) g2.setColor(color);
      if (stroke!=null) g2.setStroke(stroke);
      if (rule>0) {
        try {
          g2.setComposite(AlphaComposite.getInstance(rule));
        }
        catch (Exception e) {}
      }

      String act = action;
      if (act==null) act = "draw";
      AffineTransform trf = new AffineTransform(at);
      // The clip goes through the transform before this element's own transform is appended,
      // because it is stored in parent coordinates.
      if (clip!=null) {
        g2.clip(trf.createTransformedShape(clip));
      }
      if (transform!=null) { 
        trf.concatenate(transform);
      }
      // A copy of the full transform, restored after each child, since a Paintable receives trf
      // and could change it.
      AffineTransform atm = new AffineTransform(trf);
      
      // The state after this element's attributes are applied, which each child starts from.
      AffineTransform baseTransform = g2.getTransform();
      Font baseFont = g2.getFont();
      Color baseColor = g2.getColor();
      Stroke baseStroke = g2.getStroke();
      Composite baseComposite = g2.getComposite();
      Shape baseClip = g2.getClip();
      
      int n = elements.size();
      for (int i=0; i<n; i++) {
        Object o = elements.get(i);
        if (o==null) continue;
        {
          // Paintable is tested first, then nested Element, then plain Shape; any other object is
          // reported on standard output and skipped.
          if (o instanceof Paintable) { 
            ((Paintable)o).paintGraph(g2,trf,act);
          }
          else if (o instanceof Element) { 
            ((Element)o).paint(g,trf);
          }
          else if (o instanceof Shape) {
            Shape s = trf.createTransformedShape((Shape)o);
            if (act.equals("fill")) {
              g2.fill(s);
            }
            else {
              g2.draw(s);
            }
          }
          else { System.out.println("unknown graphics element: "+o.getClass()); }          
          // Resetting the transform and g2 state after each child keeps a child's changes, such as
          // Label's translate and rotate or Symbol's colors, from reaching its siblings.
          trf = new AffineTransform(atm);
          g2.setTransform(baseTransform);
          g2.setColor(baseColor);
          g2.setFont(baseFont);
          g2.setStroke(baseStroke);
          g2.setClip(baseClip);
          g2.setComposite(baseComposite);
        }
      }
      // Restores the caller's g2 state, so painting an element leaves the Graphics as it found it.
      g2.setTransform(origTransform);
      g2.setClip(origClip);
      g2.setColor(origColor);
      g2.setFont(origFont);
      g2.setStroke(origStroke);
      g2.setComposite(origComposite);
    }

    /**
     * Clips to the current view, which is in parent coordinates, so content is cut at the plot
     * area; setView keeps this clip in step with later view changes.
     */
    public void setClip() {
      clip = view;
    }

    /**
     * A rectangle given in this element's scale coordinates is mapped through the transform into
     * parent coordinates, where paint applies clips; with no transform it is used as given.
     */
    public void setClip(Rectangle2D r) {
      if (r==null) clip = null;
      else if (transform==null) clip = (Shape)r.clone();
      else clip = transform.createTransformedShape(r);
    }
    
    /**
     * Copies r so later changes to the caller's rectangle do not move the element, then rebuilds
     * the transform.
     */
    public void setScale(Rectangle2D r) {
      if (r==null) scale = null;
      else {
        scale = new Rectangle2D.Double();
        scale.setRect(r);
      }
      setTransform();
    }    
    
    /**
     * Builds x' = view.x + (x - scale.x)·view.width/scale.width, and the same for y. With view x
     * 20..135 and scale x 7400..8400, x = 7600 maps to 20 + 200·0.115 = 43. While view or scale is
     * missing it returns early and leaves any earlier transform in place.
     */
    public void setTransform() {
      if (view==null || scale==null) return;
      transform = new AffineTransform();
      transform.translate(view.x, view.y);
      transform.scale(view.width/scale.width, view.height/scale.height);
      transform.translate(-scale.x, -scale.y);
    }

    /**
     * A non-null transform is copied; null clears it and rebuilds it from view and scale when both
     * are set.
     */
    public void setTransform(AffineTransform at) {
      if (at!=null) transform = new AffineTransform(at);
      else {
        transform = null;
        setTransform();
      }
    }

    /**
     * A clip equal to the old view follows the new view, so setClip() before setView keeps
     * clipping to the view.
     */
    public void setView(Rectangle2D r) {
      boolean setc = (clip!=null) ? clip.equals(view) : false;      
      if (r==null) view = null;
      else {
        view = new Rectangle2D.Double();
        view.setRect(r);
      }
      if (setc) clip = view;
      setTransform();
    }

    /**
     * Page size is view size times factor, in PDF points. g2 is scaled by factor, and the transform
     * handed to paint flips y so that the bottom edge of view lands at the bottom of the page. The
     * flip stays out of g2, as in paintComponent, so that text and symbols stay upright.
     */
    public boolean writePDF(File f, double factor) {      
      boolean success = false;
      float w = Math.round(view.width*factor);
      float h = Math.round(view.height*factor);      
      Document document = new Document(new Rectangle(w,h), 0.0f, 0.0f, 0.0f, 0.0f);
      try {
        PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(f));
        writer.setPdfVersion(PdfWriter.VERSION_1_4);          
        document.open();
        DefaultFontMapper mapper = new DefaultFontMapper();
        PdfContentByte cb = writer.getDirectContent();
        PdfTemplate tp = cb.createTemplate(w, h);
        Graphics2D g2 = tp.createGraphics(w, h, mapper);
        tp.setWidth(w);
        tp.setHeight(h);
        g2.scale(factor,factor);
        paint(g2,createTransform(view,new Rectangle2D.Double(0.0,view.height,view.width,-view.height)));
        g2.dispose();
        cb.addTemplate(tp, 0.0f, 0.0f);
        success = true;
      }
      catch (Exception exc) {
        exc.printStackTrace(System.out);
      }
      finally {
        document.close();
      }      
      return (success);
    }

    /**
     * Pixel size is view size times factor. Example: a view 100 wide at factor 10 gives 1000 px.
     * White is painted first because the image has an alpha channel. Scaled and flipped as in
     * writePDF.
     */
    public boolean writePNG(File file, double factor) {
      boolean success = false;
      try {
        int w = (int) Math.round(view.width*factor);
        int h = (int) Math.round(view.height*factor);
        BufferedImage bi = new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = bi.createGraphics();
        g2.setPaint(Color.WHITE);
        g2.fillRect(0, 0, w, h);
        g2.scale(factor,factor);
        paint(g2,createTransform(view,new Rectangle2D.Double(0.0,view.height,view.width,-view.height)));
        ImageIO.write(bi, "png", file);
        success = true;
      }
      catch (Exception e) {
        e.printStackTrace(System.out);  
      }
      return (success);
    }

    /**
     * The extension match is case-sensitive, so a name ending in ".PDF" or ".PNG" writes nothing
     * and returns false.
     */
    public boolean write(File f, double factor) {
      String nm = f.getName();
      if (nm.endsWith(".pdf")) return (writePDF(f,factor));
      if (nm.endsWith(".png")) return (writePNG(f,factor));
      return (false);
    }

  }


  /**
   * Traces contour lines of a field given at grid nodes vv[i][j], placed at xp[i], yp[j] or at
   * their indices. getLine checks each cell's four corner values against the level, records each
   * crossing pair as a directed connection between encoded edge points, and adds virtual
   * connections along the grid border. Sorting the connections by start point lets the chaining
   * loop follow each line by binary search. Visible segments go to the returned path, and closed
   * outlines, border included, go to the optional second path.
   */
  public static class IsoLine {
    
    /**
     * Static, so switching it on prints grid values and chaining steps for every IsoLine.
     */
    public static boolean DEBUG = false;

    /**
     * Orders by the start point's ident and also accepts a bare IsoLocation, so
     * Arrays.binarySearch can look up the connection that starts where the previous one ended.
     */
    private final class IsoCompare implements Comparator<Object> {
      public int compare(Object o1, Object o2) {
        IsoLocation l1 = null;
        IsoLocation l2 = null;
        if (o1 instanceof IsoConnection) {
          l1 = ((IsoConnection) o1).from;
        }
        else {
          l1 = (IsoLocation) o1;
        }
        if (o2 instanceof IsoConnection) {
          l2 = ((IsoConnection) o2).from;
        }
        else {
          l2 = (IsoLocation) o2;
        }
        if (l1.ident<l2.ident) return(-1);
        if (l1.ident>l2.ident) return(1);
        return(0);
      }
    }
    
    /**
     * A directed step between two crossing points. Virtual steps run along the grid border and
     * become moveTo in the line path but lineTo in the outline path; getLine sets to to null once
     * the step has been used.
     */
    private final class IsoConnection {
      private IsoLocation from;
      private IsoLocation to;
      private boolean isVirtual;
      
      public IsoConnection(IsoLocation from, IsoLocation to, boolean isVirtual) {
        super();
        this.from = from;
        this.to = to;
        this.isVirtual = isVirtual;
      }
      
      public String toString() {
        return(from.toString()+(isVirtual ? " move to " : " line to ")+to.toString());
      }
    }
    
    /**
     * A point on the grid named by a node and an optional edge, packed into one int so that
     * sorting and binary search compare plain numbers.
     */
    private final class IsoLocation {      
      int ident;
      
      /**
       * Packs 2i+onHor into the upper 16 bits and 2j+onVer into the lower 16. Node (1, 2) with
       * onHor gives (3<<16) + 4 = 196612. onHor places the point on the edge from (i, j) to (i+1,
       * j), onVer on the edge to (i, j+1), and neither means the node itself; j must stay below
       * 32768 to fit.
       */
      public IsoLocation(int i, boolean onHor, int j, boolean onVer) {
        super();
        ident = 2*i;
        if (onHor) ident++;
        ident = (ident<<16) + 2*j;
        if (onVer) ident++;
      }
      
      /**
       * Prints "(i+, j.)", where + marks the flagged edge and . an unflagged index.
       */
      public String toString() {
        int i = (ident>>16);
        boolean onHor = (i&1)!=0;
        i>>=1;
        int j = ident&0xffff;
        boolean onVer = (j&1)!=0;
        j>>=1;
        return("("+i+(onHor?"+, ":"., ")+j+(onVer?"+)":".)"));
      }
    }
    
    /**
     * Debug helper that prints each segment type with its end point.
     */
    public static void printPath(Path2D gp) {
      float pc[] = new float[6];
      String form = " %7.2f %7.2f\n";
      PathIterator pi = gp.getPathIterator(new AffineTransform());
      while (!pi.isDone()) {
        int type = pi.currentSegment(pc);
        if (type==PathIterator.SEG_CLOSE) {
          System.out.println("close");
        }
        else {
          if (type==PathIterator.SEG_MOVETO) System.out.print("move to ");
          if (type==PathIterator.SEG_LINETO) System.out.print("line to ");            
          System.out.printf(form,pc[0],pc[1]);
        }
        pi.next();
      }      
    }
    
    double xp[];
    double yp[];
    /**
     * Node coordinates filled by init from xp and yp, so xx[i][j] = xp[i] and yy[i][j] = yp[j].
     */
    double xx[][];
    double yy[][];
    double vv[][];
    
    /**
     * Cell flags offset by one: isOut[ip][jp] is the cell between nodes ip-1..ip and jp-1..jp, and
     * the first and last row and column form a ring of outside cells around the grid.
     */
    boolean isOut[][];
    
    /**
     * The largest node indices, one less than the array lengths of vv.
     */
    int ni, nj;
    
    /**
     * The arrays are kept by reference; init derives the node tables and cell flags from them.
     */
    public IsoLine(double[] xp, double[] yp, double[][] vv) {
      super();
      this.xp = xp;
      this.yp = yp;
      this.vv = vv;
      init();      
    } 
    
    public IsoLine(double[][] vv) {
      super();
      this.vv = vv;
      init();      
    }
    
    /**
     * Runs along j = 0 with rising i, up the last column, back along the last row and down the
     * first column, giving a closed outline of the whole grid.
     */
    public Path2D getBorder() {
      Path2D gp = new Path2D.Double();
      gp.moveTo(xx[0][0], yy[0][0]);
      for (int i=1; i<=ni; i++) gp.lineTo(xx[i][0], yy[i][0]);
      for (int j=1; j<=nj; j++) gp.lineTo(xx[ni][j], yy[ni][j]);
      for (int i=ni-1; i>=0; i--) gp.lineTo(xx[i][nj], yy[i][nj]);
      for (int j=nj-1; j>=0; j--) gp.lineTo(xx[0][j], yy[0][j]);
      gp.closePath();
      return(gp);
    }  
    
    public Path2D getLine(double v) {
      return(getLine(v,null));
    }    
    
    /**
     * Returns the contour at level v as a path, and also writes closed outlines of the region
     * above v to go when go is given. When every node is at or below v no connection arises and
     * null is returned.
     */
    public Path2D getLine(double v, Path2D go) {
      ArrayList<IsoConnection> connections = new ArrayList<IsoConnection>();
      IsoLocation from = null;
      IsoLocation to = null;
      
      // Cell (ip, jp) spans nodes im..ip and jm..jp, so the loops start at 1.
      for (int ip=1; ip<=ni; ip++) {
        int im = ip-1;
        for (int jp=1; jp<=nj; jp++) {
          int jm = jp-1;          
          if (isOut[ip][jp]) continue;
          // Values are taken relative to v, and a node counts as above only when strictly greater.
          // Each crossing thus lies between one node above and one at or below, and interpolation
          // in getPoint never divides by zero.
          double v00 = vv[im][jm]-v;
          double v01 = vv[im][jp]-v;
          double v10 = vv[ip][jm]-v;
          double v11 = vv[ip][jp]-v;
          // The corners v00 (im,jm), v10 (ip,jm), v01 (im,jp) and v11 (ip,jp) decide the crossed
          // edges. Each connection is oriented so that one segment's end can be matched with a
          // neighbouring segment's start during chaining.
          if (v00>0) {
            if (v10<=0) {
              from = new IsoLocation(im,true,jm,false);
              if (v01<=0) {
                to = new IsoLocation(im,false,jm,true);
                connections.add(new IsoConnection(from,to,false));
                // v00 and v11 above, v10 and v01 not: a saddle, resolved by two separate segments
                // that cut off each high corner.
                if (v11>0) {
                  from = new IsoLocation(im,true,jp,false);
                  to = new IsoLocation(ip,false,jm,true);
                  connections.add(new IsoConnection(from,to,false));
                }
              }
              else {
                if (v11>0) to = new IsoLocation(ip,false,jm,true);
                else to = new IsoLocation(im,true,jp,false);
                connections.add(new IsoConnection(from,to,false));                
              }
            }
            else if (v01>0) {
              if (v11<=0) {
                from = new IsoLocation(ip,false,jm,true);
                to = new IsoLocation(im,true,jp,false);
                connections.add(new IsoConnection(from,to,false));                
              }
            }
            else {
              to = new IsoLocation(im,false,jm,true);
              if (v11>0) from = new IsoLocation(im,true,jp,false);
              else from = new IsoLocation(ip,false,jm,true);
              connections.add(new IsoConnection(from,to,false));                
            }
          }
          else if (v10>0) {
            to = new IsoLocation(im,true,jm,false);
            if (v11<=0) {
              from = new IsoLocation(ip,false,jm,true);
              connections.add(new IsoConnection(from,to,false));
              // The other saddle, with v10 and v01 above, again gets two segments, one cutting off
              // each high corner.
              if (v01>0) {
                from = new IsoLocation(im,false,jm,true);
                to = new IsoLocation(im,true,jp,false);
                connections.add(new IsoConnection(from,to,false));                
              }
            }
            else {
              if (v01<=0) from = new IsoLocation(im,true,jp,false);
              else from = new IsoLocation(im,false,jm,true);
              connections.add(new IsoConnection(from,to,false)); 
            }
          }
          else if (v01>0) {
            from = new IsoLocation(im,false,jm,true);
            if (v11>0) to = new IsoLocation(ip,false,jm,true);
            else to = new IsoLocation(im,true,jp,false);
            connections.add(new IsoConnection(from,to,false)); 
          }
          else if (v11>0) {
            from = new IsoLocation(im,true,jp,false);
            to = new IsoLocation(ip,false,jm,true);
            connections.add(new IsoConnection(from,to,false));
          }  
        }
      }
      
      //======= horizontal border sections =============================
      
      for (int i=0; i<=ni; i++) {
        // For node column i, this compares the cells on either side of the edge from (i, jm) to
        // (i, jp). Where exactly one is outside, the edge lies on the grid border, and its part
        // above v becomes a virtual connection so the outline can close along the border.
        for (int jp=1; jp<=nj; jp++) {
          int jm = jp-1;
          if (isOut[i][jp] != isOut[i+1][jp]) {            
            double v0 = vv[i][jm]-v;
            double v1 = vv[i][jp]-v;
            IsoLocation il0,il1;
            // The part above v is the whole edge when both ends are above, otherwise the stretch
            // from the node above to the crossing point.
            if (v0>0) {
              il0 = new IsoLocation(i,false,jm,false);
              if (v1>0) il1 = new IsoLocation(i,false,jp,false);
              else il1 = new IsoLocation(i,false,jm,true);
            }
            else if (v1>0) {
              il0 = new IsoLocation(i,false,jm,true);
              il1 = new IsoLocation(i,false,jp,false);
            }
            else continue;

            // The direction depends on which side is outside, keeping border steps in the same
            // sense as the inner segments they join.
            if (isOut[i][jp]) connections.add(new IsoConnection(il1,il0,true));
            else connections.add(new IsoConnection(il0,il1,true));
          }
        }
      }
      
      //===== vertical border sections ==============================
      
      for (int j=0; j<=nj; j++) {
        // The same for node row j, along the edge from (im, j) to (ip, j), with the direction rule
        // mirrored.
        for (int ip=1; ip<=ni; ip++) {
          int im = ip-1;
          if (isOut[ip][j] != isOut[ip][j+1]) {
            double v0 = vv[im][j]-v;
            double v1 = vv[ip][j]-v;
            IsoLocation il0,il1;
            if (v0>0) {
              il0 = new IsoLocation(im,false,j,false);
              if (v1>0) il1 = new IsoLocation(ip,false,j,false);
              else il1 = new IsoLocation(im,true,j,false);
            }
            else if (v1>0) {
              il0 = new IsoLocation(im,true,j,false);
              il1 = new IsoLocation(ip,false,j,false);
            }
            else continue;
            
            if (isOut[ip][j]) connections.add(new IsoConnection(il0,il1,true));
            else connections.add(new IsoConnection(il1,il0,true));
          }
        }
      }
      
      if (connections.isEmpty()) return(null);
      
      Path2D gp = new Path2D.Double();      
      // toArray allocates an array of the list's size when the given one is too small, so the
      // one-element array only fixes the type.
      IsoConnection ica[] = new IsoConnection[1];          
      ica = connections.toArray(ica);
      IsoCompare icm = new IsoCompare();
      // Sorting by start ident is what makes the binary search in the chaining loop possible.
      Arrays.sort(ica,icm);
      String form = " %5.1f";
      
      // Prints the grid with the highest j first, so the printout matches a y-up picture.
      if (DEBUG) {
      for (int j=nj; j>=0; j--) {
          for (int i=0; i<=ni; i++) {
            System.out.printf(form,vv[i][j]);
          }
          System.out.println();
        }        
        for (int i=0; i<ica.length; i++) System.out.println(i+" : "+ica[i].toString());
      }
      
      // Runs once per connection, and each pass consumes one. At a start it takes the first unused
      // connection; otherwise it follows the connection that begins where the current one ended.
      boolean start = true;
      IsoConnection ic = null;
      if (DEBUG) System.out.println("ica.length="+ica.length);
      for (IsoConnection ignored : ica) {
        if (start) {
          ic = null;
          // Used connections have a null to, so the first non-null one is still free.
          for (IsoConnection candidate : ica) {
            ic = candidate;
            if (ic.to!=null) break;
            ic = null;
          }
          if (ic==null) {
            System.out.println("start not found");
            return(null);
          }
          // A new chain begins with a moveTo in both paths.
          Point2D.Float p = getPoint(ic.from,v);
          if (DEBUG) System.out.printf("start @ ("+form+", "+form+")\n",p.x,p.y);
          gp.moveTo(p.x,p.y);
          if (go!=null) go.moveTo(p.x,p.y);
          start = false;
        }       
        Point2D.Float p = getPoint(ic.to,v);
        // Border steps only move the pen in the line path, so the returned path holds contour
        // segments only.
        if (ic.isVirtual) {
          if (DEBUG) System.out.printf("move to ("+form+", "+form+")\n",p.x,p.y);
          gp.moveTo(p.x,p.y);
        }
        else {
          if (DEBUG) System.out.printf("line to ("+form+", "+form+")\n",p.x,p.y);
          gp.lineTo(p.x,p.y);
        }
        // The outline path always draws, so border stretches become part of the filled region's
        // outline.
        if (go!=null) go.lineTo(p.x,p.y);
        // The search runs before ic is marked used. A miss, or a hit on an already used
        // connection, ends the chain, which closes the outline in go, and the next pass starts a
        // new chain.
        int m = Arrays.binarySearch(ica,ic.to,icm);
        ic.to = null;
        if (m<0 || ica[m].to==null) {            
          start = true;
          if (DEBUG) System.out.println("close");
          if (go!=null) go.closePath();
        }
        else ic = ica[m];
      }
      return(gp);
    }

    /**
     * Decodes the ident and interpolates linearly along the flagged edge. With 2 at (i, j), 1 at
     * (i+1, j) and v = 1.5, a = (1.5 - 2)/(1 - 2) = 0.5, so the point lies midway; an unflagged
     * location returns the node itself.
     */
    private Point2D.Float getPoint(IsoLocation l, double v) {
      if (vv==null || xx==null || yy==null) return(null);
      int i = (l.ident >>16);
      boolean onHor = (i&1)!=0;
      i>>=1;
      int j = (l.ident&0xffff);
      boolean onVer = (j&1)!=0;
      j>>=1;
      
      double x = xx[i][j];
      double y = yy[i][j];
      if (onHor) {
        double a = (v-vv[i][j])/(vv[i+1][j]-vv[i][j]);
        x += a*(xx[i+1][j]-xx[i][j]);
        y += a*(yy[i+1][j]-yy[i][j]);
      }
      else if (onVer) {
        double b = (v-vv[i][j])/(vv[i][j+1]-vv[i][j]);
        x += b*(xx[i][j+1]-xx[i][j]);
        y += b*(yy[i][j+1]-yy[i][j]);
      }
      return(new Point2D.Float((float)x,(float)y));
    }

    /**
     * Sets ni and nj from vv and builds the node coordinate tables from xp and yp, or from the
     * indices 0..ni and 0..nj when they are absent. vv must be rectangular, with at least one row.
     */
    private void init() {
      if (vv==null) return;
      ni = vv.length-1;
      nj = vv[0].length-1;
      if (xx==null) {
        xx = new double[ni+1][nj+1];
        if (xp==null) {
          xp = new double[ni+1];
          for (int i=0; i<=ni; i++) xp[i] = i;
        }
        for (int i=0; i<=ni; i++) {
          for (int j=0; j<=nj; j++) xx[i][j] = xp[i];
        }
      }
      if (yy==null) {
        yy = new double[ni+1][nj+1];
        if (yp==null) {
          yp = new double[nj+1];
          for (int j=0; j<=nj; j++) yp[j] = j;
        }
        for (int i=0; i<=ni; i++) {
          for (int j=0; j<=nj; j++) yy[i][j] = yp[j];
        }
      }
      // Inner cells stay false, so only the ring around the grid produces border connections.
      if (isOut==null) {
        // ===== mark the cells surrounding the field as outside ================
        
        isOut = new boolean[ni+2][nj+2];
        for (int i=0; i<=ni+1; i++) {
          isOut[i][0]    = true;          
          isOut[i][nj+1] = true;
        }
        for (int j=1; j<=nj; j++) {
          isOut[0][j]    = true;
          isOut[ni+1][j] = true;
        }        
      }
    }
      
  }


  /**
   * Text anchored at a data point. The point is transformed to device coordinates and the text
   * drawn there at its font size, optionally rotated, boxed, or shifted aside with a pointer.
   */
  public static class Label implements Paintable {

    /**
     * The default is left edge on the anchor with the baseline through it.
     */
    public int alignment = ALIGN_LEFT+ALIGN_BASE;
    /**
     * Degrees, counterclockwise on screen.
     */
    public double angle;
    public Font f;
    public Point2D p;
    public String t;

    /**
     * Padding between text and box in device units; a positive inset alone already makes
     * paintGraph compute a box.
     */
    int inset = 0;
    Color bgColor = null;
    boolean framed = false;
    boolean shifted = false;
    /**
     * A data-coordinate rectangle: labels whose anchor lies outside it are not drawn, and shifted
     * labels use its device bounds to decide which side to open to.
     */
    Rectangle2D region;
    
    public Label(double x, double y, String t) {
      this(x,y,t,null);
    }
    
    public Label(double x, double y, String t, Font f) {
      p = new Point2D.Double(x, y);
      this.t = t;
      this.f = f;
    }
    
    public void setBorder(int inset, Color bgColor, boolean framed) {
      this.inset = inset;
      this.bgColor = bgColor;
      this.framed = framed;
    }

    public void setShifted(boolean shifted, Rectangle2D region) {
      this.shifted = shifted;
      this.region = region;
    }    

    public void paintGraph(Graphics2D g2, AffineTransform transform, String action) {
      if (t==null) return;
      
      // The region test uses untransformed data coordinates, before the anchor is mapped to the
      // device.
      if (region!=null) {
        if (!region.contains(p)) return;
      }
      
      Point2D q = transform.transform(p, null);
      double xq = q.getX();
      double yq = q.getY();

      // Without its own font the label uses the g2 font, which Element.paint set from the nearest
      // element font.
      if (f!=null) g2.setFont(f);
      Font fnt = g2.getFont();
      // The bounds are baseline-relative: r.getY() is minus the ascent and h covers ascent plus
      // descent.
      Rectangle2D r = fnt.getStringBounds(t,g2.getFontRenderContext());
      double x = r.getX();
      double y = r.getY();
      double w = r.getWidth();
      double h = r.getHeight();

      // horizontal alignment index: 0 left, 1 centered, 2 right
      int xalign = (alignment/4)%3;
      int yalign = alignment%4; 
      double rx = w + 2*inset;
      double ry = h + 2*inset;
      // Half the box height, used as the gap between the anchor and a shifted box.
      double dsp = 0.5*ry;
      
      // Shifting needs a corner anchor, so a centred, baseline or vertically centred label clears
      // the field, and every later paint of this label also draws it unshifted.
      if (shifted) {
        if (yalign==ALIGN_YCENTER || yalign==ALIGN_BASE || xalign==1) {
          shifted = false;
        }
        else if (region!=null) {
          // The region's device bounds decide the side: a left-aligned box that would run past the
          // right edge flips to right alignment, and vertically it flips between BOTTOM and TOP.
          // Device y grows downwards, so a BOTTOM label sits above its anchor.
          Rectangle2D rr = transform.createTransformedShape(region).getBounds2D();
          if (xalign==0 && xq+rx>rr.getMaxX()) xalign = 2;
          else if (xalign==2 && xq-rx<rr.getMinX()) xalign = 0;
          if (yalign==ALIGN_BOTTOM && yq-ry-dsp<rr.getMinY()) yalign = ALIGN_TOP;
          else if (yalign==ALIGN_TOP && yq+ry+dsp>rr.getMaxY()) yalign = ALIGN_BOTTOM;
        }
      }
      
      double dx = 0;
      switch (xalign) {
        case 1 :
          dx = 0.5*w;
          break;
        case 2 :
          dx = w;
          break;
      }
      // BOTTOM uses y+h, the descent, so the text's lower edge meets the anchor; TOP uses y, minus
      // the ascent, so its upper edge does; BASE keeps 0 so the baseline does.
      double dy = 0;
      switch (yalign) {
        case ALIGN_BOTTOM :
          dy = y+h;
          break;
        case ALIGN_YCENTER :
          dy = y+0.5*h;
          break;
        case ALIGN_TOP :
          dy = y;
          break;
      }
      g2.translate(xq, yq);
      // The angle is negated because device y points down, so a positive angle turns the text
      // counterclockwise on screen, as for the 90 degree labels of createAxis.
      if (angle!=0) g2.rotate(-Math.toRadians(angle));
      double xs = -dx;
      double ys = -dy;
      
      if (framed || bgColor!=null || inset>0) {
        Color oldColor = null;
        if (bgColor!=null) {
          oldColor = g2.getColor();
          g2.setColor(bgColor);
        }
        // Box corner around the text at the current offset, extended by the inset.
        double x0 = xs - inset;
        double y0 = ys+y - inset;

        // For BOTTOM, TOP, LEFT and RIGHT the box corner, not the text, is put on the anchor, and
        // the text is moved inside it by the inset.
        if (yalign==ALIGN_BOTTOM) {
          ys -= y0+ry;
          y0 = -ry;
        }
        else if (yalign==ALIGN_TOP) {
          ys -= y0;
          y0 = 0;
        }
        if (xalign==0) {
          xs -= x0;
          x0 = 0;
        }
        else if (xalign==2) {
          xs -= x0+rx;
          x0 = -rx;          
        }
        // The box is moved dsp away from the anchor. The outline runs from the anchor along the
        // box's near edge and back in through a point half a dsp from the anchor, forming a
        // pointer to the anchored point.
        if (shifted) {
          double ya = 0.0;
          double yb = 0.0;
          double xa = 0.0;
          double xb = 0.0;
          if (yalign==ALIGN_BOTTOM) {
            ya = -dsp;
            yb = -ry-dsp;
          }
          else {
            ya = dsp;
            yb = ry+dsp;
          }
          ys += ya;
          if (xalign==0) {
            xa = 0.5*dsp;
            xb = rx;
          }
          else {
            xa = -0.5*dsp;
            xb = -rx;
          }
          Path2D border = new Path2D.Double();
          border.moveTo(0, 0);
          border.lineTo(0, yb);
          border.lineTo(xb, yb);
          border.lineTo(xb, ya);
          border.lineTo(xa, ya);
          border.closePath();
          
          if (bgColor!=null) {
            g2.fill(border);
            g2.setColor(oldColor);
          }
          if (framed) g2.draw(border);
        }
        else {
          Rectangle2D.Double lr = new Rectangle2D.Double(x0,y0,rx,ry);
          if (bgColor!=null) {
            g2.fill(lr);
            g2.setColor(oldColor);
          }
          if (framed) g2.draw(lr);
        }
      }
      // Drawn last so the text lies over the filled box.
      g2.drawString(t, (float)xs, (float)ys);
    }

    
  }

  /**
   * Vertical bars from data y = 0 up to each (x, y), size data units wide, drawn at device
   * positions.
   */
  public static class Bar implements Paintable {

    public Color drawColor;
    public Color fillColor;
    double size;
    double[] xpos;
    double[] ypos;

    /**
     * Copies the shorter length of the two arrays; with a null array the positions stay null.
     */
    public Bar(double size, double[] xx, double[] yy) {
      super();
      this.size = size;
      if (xx==null || yy==null) return;
      int n = xx.length;
      if (yy.length<n) n = yy.length;
      xpos = new double[n];
      ypos = new double[n];
      for (int i=0; i<n; i++) {
        xpos[i] = xx[i];
        ypos[i] = yy[i];
      }      
    }
    
    public void paintGraph(Graphics2D g2, AffineTransform transform, String action) {
      // Half the bar width in device units, measured by transforming (0.5·size, 0) and the origin
      // and taking the difference of the x values.
      Point2D p0 = new Point2D.Double(0,0);
      Point2D q0 = transform.transform(p0,null);

      Point2D p1 = new Point2D.Double(0.5*size,0.0);
      Point2D q1 = transform.transform(p1, null);
      float dd = (float) (q1.getX() - q0.getX());
      
      // Points with a NaN coordinate are skipped.
      for (int j=0; j<xpos.length; j++) {
        AffineTransform t = g2.getTransform();
        if (Double.isNaN(xpos[j]) || Double.isNaN(ypos[j])) continue;
        Point2D p = new Point2D.Double(xpos[j],ypos[j]);
        Point2D q = transform.transform(p, null);    
        
        // A rectangle relative to the bar's top in device units, reaching from there to the device
        // y of data y = 0.
        GeneralPath gg = new GeneralPath();
        gg.moveTo(dd, 0);
        gg.lineTo(dd, q0.getY()-q.getY());
        gg.lineTo(-dd,q0.getY()-q.getY());
        gg.lineTo(-dd, 0);
        gg.lineTo(dd, 0);
          
        g2.translate((float) q.getX(), (float) q.getY());          
        if ( fillColor != null) {
          g2.setColor(fillColor);
          g2.fill(gg);
        }
        if (drawColor != null) {          
          g2.setColor(drawColor);
          g2.draw(gg);
        }                      
        // Restoring the transform lets the next bar translate from the same base.
        g2.setTransform(t);
      }      
    }
  }
  
  
  /**
   * A raster image placed in data coordinates by its own transform from pixel units to data units.
   */
  public static class Map implements Paintable {

    BufferedImage image;
    AffineTransform transform;

    public Map(BufferedImage image, AffineTransform transform) {
      super();
      this.transform = transform;
      this.image = image;
    }

    /**
     * Stretches the image over the rectangle: an image 500 px wide over a width of 200 gets 0.4
     * units per pixel, starting at the rectangle's x and y.
     */
    public Map(BufferedImage image, Rectangle2D rectangle) throws Exception {
      if (image==null || rectangle==null) throw new Exception("invalid argument");
      this.image = image;
      double wImage = image.getWidth();
      double hImage = image.getHeight();
      double wRectangle = rectangle.getWidth();
      double hRectangle = rectangle.getHeight();
      transform = new AffineTransform(wRectangle/wImage,0,0,hRectangle/hImage,rectangle.getX(),rectangle.getY());
    }

    /**
     * ll is the data position of the image's lower-left corner and pxsize the data size of one
     * pixel; with 0.4 and ll x = 7560, pixel column 100 starts at x = 7600.
     */
    public Map(File f, Point2D ll, double pxsize) throws Exception {
      image = ImageIO.read(f);
      transform = new AffineTransform(pxsize,0,0,pxsize,ll.getX(),ll.getY());
    }

    public void makeTransparent(double intensity) {
      makeTransparent(intensity,255);
    }

    /**
     * Scales each pixel's alpha by intensity·(3·mul - r - g - b)/(3·mul), clamped to 0..255. With
     * mul 255, white becomes fully transparent and black keeps intensity times its alpha. Grey 128
     * at alpha 255 and intensity 1 gives (765 - 384)/765, about 0.498, so alpha 127.
     */
    public void makeTransparent(double intensity, int mul) {
      if (image==null) return;
      int w = image.getWidth();
      int h = image.getHeight();
      int m = 3*mul;
      BufferedImage bim = new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
      for (int i=0; i<w; i++) {
        for (int j=0; j<h; j++) {
          int rgb = image.getRGB(i, j);
          int alpha = (rgb & 0xff000000)>>>24;
          int red = (rgb & 0x00ff0000)>>>16;
          int green = (rgb & 0x0000ff00)>>>8;
          int blue = (rgb & 0x000000ff);         
          alpha = (int) (intensity*(alpha*(m-red-green-blue))/m);
          if (alpha>255) alpha = 255;
          if (alpha<0) alpha = 0;
          rgb = (rgb & 0x00ffffff) | (alpha << 24);
          bim.setRGB(i, j, rgb);
        }
      }
      // The ARGB copy replaces the image, so a second call works on the already reduced alpha.
      image = bim;
    }
    public void paintGraph(Graphics2D g2, AffineTransform transform, String action) {
      // An image file that could not be read (testGraph2) leaves nothing to draw.
      if (image==null) return;
      // Applied right to left: pixel (x, y) goes to (x, H - y) so image row 0 ends at the top when
      // data y grows upwards, then to data units, then to device coordinates.
      AffineTransform a = new AffineTransform(transform);
      a.concatenate(this.transform);
      a.concatenate(new AffineTransform(1,0,0,-1,0,image.getHeight()));
      if (transform!=null) g2.drawImage(image,a,null);
    }

  }


  /**
   * Checks both press and release, because the popup trigger comes with a different one of them on
   * different platforms.
   */
  class PopupListener extends MouseAdapter {
    private void maybeShowPopup(MouseEvent e) {
      if (e.isPopupTrigger()) {
        popup.show(e.getComponent(), e.getX(), e.getY());
      }
    }
    public void mousePressed(MouseEvent e) {
      maybeShowPopup(e);
    }
    public void mouseReleased(MouseEvent e) {
      maybeShowPopup(e);
    }
  }


  /**
   * A marker shape drawn at each (x, y): its position follows the data transform, while its size
   * stays fixed on the page.
   */
  public static class Symbol implements Paintable {

    public Color drawColor;
    public Color fillColor;
    Shape shape;
    double[] xpos;
    double[] ypos;

    public Symbol(Shape shape, int unit, double x, double y) {
      this(shape,unit,new double[] {x},new double[] {y});
    }

    /**
     * Passes yy twice to size both position arrays, then sets every x to the single value.
     */
    public Symbol(Shape shape, int unit, double x, double[] yy) {
      this(shape,unit,yy,yy);
      for (int i=0; i<yy.length; i++) xpos[i] = x;
    }

    /**
     * Passes xx twice to size both position arrays, then sets every y to the single value.
     */
    public Symbol(Shape shape, int unit, double[] xx, double y) {
      this(shape,unit,xx,xx);
      for (int i=0; i<xx.length; i++) ypos[i] = y;
    }

    /**
     * Converts the shape from unit to points by convFactors[unit]/convFactors[UNIT_PT], about 2.85
     * per mm, and negates y because the shape is drawn in device space. An out-of-range unit
     * counts as millimetres, and only the shorter array length is kept.
     */
    public Symbol(Shape shape, int unit, double[] xx, double[] yy) {
      if (unit<0 || unit>UNIT_BP) unit = UNIT_MM;
      double fac = convFactors[unit]/convFactors[UNIT_PT];
      AffineTransform aff = AffineTransform.getScaleInstance(fac, -fac);
      this.shape = aff.createTransformedShape(shape);
      if (xx==null || yy==null) return;
      int n = xx.length;
      if (yy.length<n) n = yy.length;
      xpos = new double[n];
      ypos = new double[n];
      for (int i=0; i<n; i++) {
        xpos[i] = xx[i];
        ypos[i] = yy[i];
      }
    }

    /**
     * Each point translates g2 to its device position, fills then outlines the shape, and restores
     * the transform; NaN points are skipped.
     */
    public void paintGraph(Graphics2D g2, AffineTransform transform, String action) {
      for (int j=0; j<xpos.length; j++) {
        AffineTransform t = g2.getTransform();
        if (Double.isNaN(xpos[j]) || Double.isNaN(ypos[j])) continue;
        Point2D p = new Point2D.Double(xpos[j],ypos[j]);
        Point2D q = transform.transform(p, null);
        g2.translate(q.getX(), q.getY());
        if (fillColor!=null) {
          g2.setColor(fillColor);
          g2.fill(shape);
        }
        if (drawColor!=null) {
          g2.setColor(drawColor);
          g2.draw(shape);
        }
        g2.setTransform(t);
      }
    }

  }

  
  /**
   * Shapes placed at data positions and sized in data units, each with its own color; unlike
   * Symbol, the whole shape goes through the data transform and grows with the scale.
   */
  public static class Shapes implements Paintable {
    
    Shape[] shapes;
    Color[] colors;
    double[] xx;
    double[] yy;
    int cntShapes;
    
    public Shapes(Shape shape, Color[] colors, double xx[], double yy[]) {
      this(new Shape[] {shape},colors,xx,yy);
    }
    
    public Shapes(Shape[] shapes, Color color, double xx[], double yy[]) {
      this(shapes,new Color[] {color},xx,yy);
    }
    
    public Shapes(Shape shape, Color color, double xx[], double yy[]) {
      this(new Shape[] {shape},new Color[] {color},xx,yy);
    }
    
    /**
     * A single shape or color is repeated to the point count, and cntShapes is the smallest of the
     * four lengths, so surplus entries in any array are ignored.
     */
    public Shapes(Shape[] shapes, Color[] colors, double xx[], double yy[]) {      
      int n = xx.length;
      if (yy.length<n) n = yy.length;
      if (shapes.length==1 && n>1) {
        Shape[] ss = new Shape[n];
        for (int i=0; i<n; i++) ss[i] = shapes[0];
        shapes = ss;
      }
      if (colors.length==1 && n>1) {
        Color[] cc = new Color[n];
        for (int i=0; i<n; i++) cc[i] = colors[0];
        colors = cc;
      }      
      this.shapes = shapes;
      this.colors = colors;
      this.xx = xx;
      this.yy = yy;
      cntShapes = shapes.length;
      if (cntShapes>colors.length) cntShapes = colors.length;
      if (cntShapes>xx.length) cntShapes = xx.length;
      if (cntShapes>yy.length) cntShapes = yy.length;
    }
    
    /**
     * Each shape is shifted to its position in data units, transformed to the device, and filled
     * or outlined according to the element's action.
     */
    public void paintGraph(Graphics2D g2, AffineTransform transform, String action) {
      for (int k=0; k<cntShapes; k++) {
        Shape st = AffineTransform.getTranslateInstance(xx[k],yy[k]).createTransformedShape(shapes[k]);
        Shape s = transform.createTransformedShape(st);      
        g2.setColor(colors[k]);
        if (action.equals("fill")) {
          g2.fill(s);      
        }
        else {
          g2.draw(s);
        }
      }    
    }    
  }


  /**
   * A panel that paints one Element, mapping the element's view onto a destination rectangle
   * flipped so that y grows upwards.
   */
  public static class GPanel extends JPanel {
    
    Element ge;
    Rectangle2D view;
    Rectangle2D dest;
    AffineTransform t;
    
    public GPanel(Element ge, Rectangle2D dst) {
      super();
      this.ge = ge;
      view = ge.getView();
      // Without a view there is nothing to map, so paint gets the identity and the preferred size
      // is left alone.
      if (view==null) {
        t = new AffineTransform();        
        return;
      }
      if (dst==null) dst = view;
      // The destination starts at the bottom edge with a negative height, so createTransform sends
      // the view's lower edge to the panel's bottom: with no dst, view (0, 0, 100, 50) gives (0,
      // 50, 100, -50).
      dest = new Rectangle2D.Double(dst.getX(),dst.getY()+dst.getHeight(),dst.getWidth(),-dst.getHeight());
      t = createTransform(view,dest);
      // The preferred size covers the destination's far corner, taken as whole pixels.
      int xmax = (int) Math.max(dest.getMinX(),dest.getMaxX());
      int ymax = (int) Math.max(dest.getMinY(),dest.getMaxY());
      setPreferredSize(new Dimension(xmax,ymax));
    }
    
    public void paintComponent(Graphics g) {
      super.paintComponent(g);
      ge.paint(g,t);
    }
  }

  
  
  /**
   * Ten default fill colors, used by setColorScale and makeIsoPicture when no colors are given.
   */
  public static Color colorSet10[] = { new Color(0.9f,0.9f,1.0f),
                                       new Color(0.6f,1.0f,1.0f),
                                       new Color(0.4f,0.9f,0.7f),
                                       new Color(0.3f,0.8f,0.5f),
                                       new Color(0.2f,0.9f,0.0f),
                                       new Color(0.6f,1.0f,0.0f),
                                       new Color(1.0f,1.0f,0.0f),
                                       new Color(1.0f,0.8f,0.1f),
                                       new Color(1.0f,0.5f,0.0f),
                                       new Color(1.0f,0.0f,0.0f)  };

  /**
   * Millimetres per unit, indexed by the UNIT_ constants; convert(10, UNIT_PT, UNIT_MM) is about
   * 3.51.
   */
  private static final double convFactors[] = {1.0,10.0,25.4,0.35145980351459805,0.35277777777777775};

  public static final int DIAGRAM_SYMBOLS = 1;
  
  
  /**
   * Files that the test methods below read and write.
   */
  static File fMAP = new File("/data/test/plan100.png");
  static File fPDF = new File("/d/test/test.pdf");
  static File fPNG = new File("/d/test/test.png");

  /**
   * The Graph that the test methods draw into; main creates it before calling one of them.
   */
  static Graph graph;

  /**
   * Directory last chosen in the PDF save dialog; it is static, so all Graph instances start their
   * next PDF dialog there.
   */
  public static String pathSave;
  
  /**
   * Codes for createShape; SHAPE_BAR has no case of its own and yields the square.
   */
  public static final int SHAPE_ASTERISK = 8;
  public static final int SHAPE_CIRCLE = 4;
  public static final int SHAPE_CROSS = 5;
  public static final int SHAPE_DIAMOND = 1;
  public static final int SHAPE_PYRAMIDE = 3;
  public static final int SHAPE_BAR = 11;
  public static final int SHAPE_SQUARE = 0;
  public static final int SHAPE_STAR = 7;
  public static final int SHAPE_TIMES = 6;
  public static final int SHAPE_TRIANGLE = 2;
  /**
   * Indices into convFactors.
   */
  public static final int UNIT_BP = 4;
  public static final int UNIT_CM = 1;
  public static final int UNIT_INCH = 2 ;
  public static final int UNIT_MM = 0;
  public static final int UNIT_PT = 3;


  /**
   * An out-of-range unit on either side counts as millimetres; the value goes through millimetres,
   * as in 2 inch to cm = 2·25.4/10 = 5.08.
   */
  public static double convert(double value, int from, int to) {
    if (from<0 || from>=convFactors.length) from = UNIT_MM;
    if (to<0 || to>=convFactors.length) to = UNIT_MM;
    return(value*convFactors[from]/convFactors[to]);
  }

  /**
   * Builds a closed marker centred on the origin whose overall extent is size, so it can be placed
   * by translation alone.
   */
  public static Shape createShape(int type, double size) {
    switch(type) {
      case SHAPE_DIAMOND: {
        Path2D g = new Path2D.Double();
        double s = size/2.0;
        g.moveTo(s, 0.0);
        g.lineTo(0.0, s);
        g.lineTo(-s, 0.0);
        g.lineTo(0.0, -s);
        g.lineTo(s, 0.0);
        return(g);        
      }
      case SHAPE_TRIANGLE: {
        Path2D g = new Path2D.Double();
        double s = size/6.0;
        g.moveTo(3.0*s,2.0*s);
        g.lineTo(-3.0*s,2.0*s);
        g.lineTo(0.0,-4.0*s);
        g.lineTo(3.0*s,2.0*s);
        return(g);
      }      
      case SHAPE_PYRAMIDE: {
        Path2D g = new Path2D.Double();
        double s = size/6.0;
        g.moveTo(-3.0*s,-2.0*s);
        g.lineTo(3.0*s,-2.0*s);
        g.lineTo(0.0,4.0*s);
        g.lineTo(-3.0*s,-2.0*s);
        return(g);
      }      
      // Four cubic segments through the axis points, with control points half a radius from each
      // axis point.
      case SHAPE_CIRCLE: {
        Path2D g = new Path2D.Double();
        double s2 = size/2.0;
        double s1 = size/4.0;
        g.moveTo(-s2, 0.0);
        g.curveTo(-s2,-s1,-s1,-s2, 0.0,-s2);
        g.curveTo(s1 ,-s2,s2 ,-s1,s2, 0.0);
        g.curveTo(s2 ,s1 ,s1 ,s2 ,0.0,s2);
        g.curveTo(-s1,s2 ,-s2,s1 ,-s2,0.0);
        return(g);
      }
      case SHAPE_CROSS: {
        Path2D g = new Path2D.Double();
        double s = size/8.0;
        g.moveTo(-4.0*s,0.0);
        g.lineTo(-s,-s);
        g.lineTo(0.0,-4.0*s);
        g.lineTo(s,-s);
        g.lineTo(4.0*s,0.0);
        g.lineTo(s,s);
        g.lineTo(0.0,4.0*s);
        g.lineTo(-s,s);          
        g.lineTo(-4.0*s,0.0);
        return(g);
      }
      case SHAPE_TIMES: {
        Path2D g = new Path2D.Double();        
        double s = size/4.0;
        g.moveTo(-2.0*s,-2.0*s);
        g.lineTo(0.0,-s);
        g.lineTo(2.0*s,-2.0*s);
        g.lineTo(s,0.0);
        g.lineTo(2.0*s,2.0*s);
        g.lineTo(0.0,s);
        g.lineTo(-2.0*s,2.0*s);
        g.lineTo(-s,0.0);
        g.lineTo(-2.0*s,-2.0*s);
        return(g);
      }
      case SHAPE_STAR: {
        Path2D g = new Path2D.Double();
        double s = size/16.0;
        g.moveTo(-8.0*s,0.0);
        g.lineTo(-2.0*s,-s);
        g.lineTo(-4.0*s,-6.0*s);
        g.lineTo(0.0,-2.0*s);
        g.lineTo(4.0*s,-6.0*s);
        g.lineTo(2.0*s,-s);
        g.lineTo(8.0*s,0.0);
        g.lineTo(2.0*s,s);
        g.lineTo(4.0*s,6.0*s);
        g.lineTo(0.0,2.0*s);
        g.lineTo(-4.0*s,6.0*s);
        g.lineTo(-2.0*s,s);
        g.lineTo(-8.0*s,0.0);
        return(g);
      }
      case SHAPE_ASTERISK: {
        Path2D g = new Path2D.Double();        
        double s = size/8.0;
        double sy = size/6.0;
        g.moveTo(-4.0*s,0.0);
        g.lineTo(-2.0*s,-sy);
        g.lineTo(-2.0*s,-3.0*sy);
        g.lineTo(0.0,-2.0*sy);
        g.lineTo(2.0*s,-3.0*sy);
        g.lineTo(2.0*s,-sy);
        g.lineTo(4.0*s,0.0);
        g.lineTo(2.0*s,sy);
        g.lineTo(2.0*s,3.0*sy);
        g.lineTo(0.0,2.0*sy);
        g.lineTo(-2.0*s,3.0*sy);
        g.lineTo(-2.0*s,sy);
        g.lineTo(-4.0*s,0.0);
        return(g);        
      }
      default : {
        return(new Rectangle2D.Double(-0.5*size,-0.5*size,size,size));
      }
    }
  }

  /**
   * Maps src onto dst, and a negative dst height flips y. With src (50, 70, 1000, 2000) and dst
   * (10, 20, 100, 200) the factor is 0.1, so x = 50 goes to 10 and x = 1050 to 110. A null
   * rectangle gives the identity.
   */
  public static AffineTransform createTransform(Rectangle2D src, Rectangle2D dst) {
    AffineTransform t = new AffineTransform();
    if (src==null || dst==null) return(t);
    t.translate(dst.getX(), dst.getY());
    t.scale(dst.getWidth()/src.getWidth(), dst.getHeight()/src.getHeight());    
    t.translate(-src.getX(), -src.getY());      
    return(t);
  }  
  
  /**
   * Creates the default 140 by 140 mm Graph that the test methods use and runs one of them.
   */
  public static void main(String[] args) {    
    graph = new Graph();
    testGraph11();
  }

  /**
   * A 48 px square with the text drawn at (6, 24), for use as a frame icon.
   */
  public static Image makeIconImage(String t) {
    BufferedImage bi = new BufferedImage(48,48,BufferedImage.TYPE_3BYTE_BGR);
    Graphics g2 = bi.createGraphics();
    g2.setColor(new Color(0,0,128));
    g2.fillRect(0, 0, 48, 48);
    Font f = new Font("SansSerif",Font.BOLD,16);
    g2.setFont(f);
    g2.setColor(new Color(255,0,0));
    g2.drawString(t,6,24);
    return(bi);
  }

  /**
   * Uses grey contour lines one unit wide.
   */
  public static Element makeIsoPicture(IsoLine g, double[] values, Color[] colors) {
    return(makeIsoPicture(g,values,colors,Color.gray,1));
  }

  /**
   * Builds a filled contour picture: the whole grid in colors[0], each band above values[n] in
   * colors[n+1], and the contour lines on top when lwidth is positive. values should rise, since
   * each band is the region above one level minus the region above the next.
   */
  public static Element makeIsoPicture(IsoLine g, double[] values, Color[] colors, Color lcolor, double lwidth) {
    if (g==null || values==null) return(null);
    
    int nv = values.length;
    int nc;

    // Default colors cycle through colorSet10: 12 values need 13 colors, and color 10 wraps to
    // colorSet10[0].
    if (colors==null) {
      nc = nv+1;        
      colors = new Color[nc];
      for (int i=0; i<=nv; i++) {
        int j = i % 10;
        colors[i] = colorSet10[j];
      }
    }
    else {
      // Given colors cap the number of levels at one less than the color count.
      nc = colors.length;
      if (nv>nc-1) nv = nc-1;
    }

    Element base = new Element();
    base.color = new Color(0.3f,0.3f,0.3f);
    base.stroke = new BasicStroke(1.0f);

    Path2D gp = g.getBorder();
    Element area = new Element();
    area.color=colors[0];
    area.action = "fill";
    area.add(gp);
    base.add(area);

    Element lines = new Element();
    lines.action = "draw";
    lines.color = lcolor;
    lines.stroke = new BasicStroke((float)lwidth);

    ArrayList<Path2D> areas = new ArrayList<Path2D>();

    // Stops at the first level for which getLine finds nothing, so all later levels are dropped
    // too.
    for (int n=0; n<nv; n++) {
      Path2D go = new Path2D.Double();
      gp = g.getLine(values[n],go);
      if (gp==null) break;
      areas.add(go);
      lines.add(gp);
    }

    int lastArea = areas.size()-1;

    // Appending the next level's outline and filling with the even-odd rule leaves a ring between
    // the two levels; the last level keeps its full region.
    for (int n=0; n<=lastArea; n++) {
      Path2D go = areas.get(n);
      if (n<lastArea) {
        Path2D gn = areas.get(n+1);
        go.append(gn,false);
      }
      go.setWindingRule(Path2D.WIND_EVEN_ODD);
      area = new Element();
      area.color = colors[n+1];
      area.action = "fill";
      area.add(go);
      base.add(area);
      lines.add(gp);
    }

    if (lwidth>0) base.add(lines);

    return(base);
  }

  /**
   * Connects the points in order with straight lines. A NaN point is skipped, and the line
   * continues from the previous valid point to the next one.
   */
  public static Path2D makePath(double[] xx, double[] yy) {
    Path2D gp = new Path2D.Double();
    boolean started = false;
    for (int i=0; i<xx.length; i++) {
      if (Double.isNaN(xx[i]) || Double.isNaN(yy[i])) continue;
      if (started) gp.lineTo(xx[i],yy[i]);
      else {
        gp.moveTo(xx[i],yy[i]);
        started = true;
      }
    }
    return(gp);
  }
  
  /**
   * Traces level 1.5 on a 4 by 4 grid falling from 2 to 1 and shows the filled outline in green
   * under the red contour.
   */
  public static String test_iso() {        
    IsoLine.DEBUG = true;
    
    double v = 1.5;
    double[][] vv = {
        {2,2,2,1},
        {2,2,1,1},
        {2,1,1,1},
        {1,1,1,1}
    };
    IsoLine iso = new IsoLine(vv);
    Path2D go = new Path2D.Double();
    Path2D gp = iso.getLine(v,go);
    
    Graph.Diagram dgm = new Diagram(120,0);
    
    dgm.setScale(0,-1,3,4);
    dgm.addAxis(AXIS_X+AXIS_GRID,1,"%1.0f","x-Achse");
    dgm.addAxis(AXIS_Y+AXIS_GRID,1,"%1.0f","y-Achse");
    Element ge;
    ge  = new Element();    
    ge.color = Color.GREEN;
    ge.action = "fill";
    ge.add(go);
    dgm.addOverlay(ge);
    ge  = new Element();    
    ge.color = Color.RED;
    ge.stroke = new BasicStroke(3);
    ge.action = "draw";
    ge.add(gp);
    dgm.addOverlay(ge);    
    Graph grp = dgm.createGraph(null);    
    grp.show("test",null);
    return(null);
 }
  
  /**
   * Shows testGraph4 in a frame whose button writes the graph as PDF and as a 300 dpi PNG to fixed
   * files.
   */
  public static String test_windfield() {

    graph = new Graph(140,140,UNIT_MM);

    JFrame frame = new JFrame();
    frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
    frame.setTitle("TEST WindField");
    frame.setIconImage(null);
    Container content = frame.getContentPane();
    content.setBackground(Color.WHITE);
    content.setLayout(new BorderLayout());

    content.add(graph);
    JButton butPdfOut = new JButton("write to "+fPDF);
    butPdfOut.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        boolean success = false;
        System.out.println("writing PDF to "+fPDF);
        success = graph.writePDF(fPDF);
        System.out.println("success = "+success);
        System.out.println("writing PNG to "+fPNG);
        success = graph.writePNG(fPNG,300.0);
        System.out.println("success = "+success);
      }
    });
    content.add(butPdfOut,BorderLayout.SOUTH);

    testGraph4();

    frame.pack();
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension frameSize = frame.getSize();
    if (frameSize.height > screenSize.height) frameSize.height = screenSize.height;
    if (frameSize.width > screenSize.width) frameSize.width = screenSize.width;
    frame.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
    frame.setVisible(true);
    return(null);
  }

  /**
   * One path with several moves, drawn twice: once filled in red, once outlined in black.
   */
  public static void testGraph1() {
    Path2D path;
    Element ge = graph.createElement();
    path = new Path2D.Double();
    path.moveTo(100,100);
    path.lineTo(300,100);
    path.moveTo(100,300);
    path.lineTo(300,300);
    path.lineTo(100,100);
    path.moveTo(50,100);
    path.closePath();
    path.moveTo(50,100);
    ge.add(path);
    ge.color = Color.RED;
    ge.action = "fill";
    graph.getRoot().add(ge);

    ge = graph.createElement();    
    ge.add(path);
    ge.color = Color.BLACK;
    ge.stroke = new BasicStroke(2.0f);
    ge.action = "draw";
    graph.getRoot().add(ge);
    
    graph.show("TEST 1",null);
  }

  /**
   * Nests a scaled element with an image, crosshair and rotated label inside a grid element, then
   * puts axes against the nested element's scale.
   */
  public static void testGraph2() {

    BufferedImage bi = null;

    File file = new File("/d/test/verlauf.png");
    try {
      bi = ImageIO.read(file);
    }
    catch (IOException ioe) {
      System.out.println("image "+file+" not found");
    }

    Element root = graph.getRoot();
    root.name = "ROOT";

    Element ge = graph.createElement();
    ge.name = "A";
    Path2D path = new Path2D.Double();
    for (int i=0; i<=8; i++) {
      path.moveTo(0,i*50);
      path.lineTo(400,i*50);
      path.moveTo(i*50,0);
      path.lineTo(i*50,400);
    }
    ge.add(path);
    ge.color = Color.RED;
    ge.stroke = new BasicStroke(1.0f);
    ge.action = "draw";
    root.add(ge);

    Font f = new Font("SansSerif", Font.PLAIN, 25);
    Element gg = graph.createElement();
    gg.name = "B";
    // The image is drawn at half size in the element's 100 by 100 scale, starting at (25, 25).
    gg.add(new Map(bi,new AffineTransform(0.5,0,0,0.5,25,25)));
    gg.setView(new Rectangle2D.Double(150,100,200,200));
    gg.setScale(new Rectangle2D.Double(0,0,100,100));
    gg.color = Color.BLUE;
    gg.stroke = new BasicStroke(3.0f);
    gg.add(new Rectangle2D.Double(0,0,100,100));
    path = new Path2D.Double();
    path.moveTo(12.5,25);
    path.lineTo(37.5,25);
    path.moveTo(25,12.5);
    path.lineTo(25,37.5);
    gg.add(path);

    Label l = new Label(25,25,"Ag\ufffd",f);
    l.alignment = ALIGN_XCENTER;
    l.angle = 90;
    gg.add(l);
    ge.add(gg);    
    
    // createAxis takes its font from the graph font, so it is changed before the axes are built.
    graph.setGraphFont(graph.getGraphFont().deriveFont(16.0f));
    Element xaxis = graph.createAxis(gg,AXIS_X+AXIS_GRID,25,"%1.0f","x-Achse");
    xaxis.color = new Color(0.0f,0.0f,0.0f,0.3f);
    xaxis.name = "X";
    Element yaxis = graph.createAxis(gg,AXIS_Y+AXIS_GRID,30,"%2.0f","y-Achse");
    yaxis.color = new Color(0.0f,0.0f,0.0f,0.3f);
    yaxis.name = "Y";
    root.add(xaxis);
    root.add(yaxis);

    graph.show("TEST 2",null);
  }

  /**
   * Shows a partly transparent image over a green rectangle in a 400 by 400 data window; the
   * program exits when the image can't be read.
   */
  public static void testGraph3() {
    graph = new Graph(200,200,UNIT_MM);
    Element root = graph.getRoot();
    root.name = "ROOT";

    Element ge = graph.createElement();
    ge.name = "A";
    ge.setView(new Rectangle2D.Double(30,20,160,160));
    ge.setScale(new Rectangle2D.Double(7550.0,5700.0,400.0,400.0));
    ge.color = new Color(0.0f,1.0f,0.0f,1.0f);
    ge.stroke = new BasicStroke(2.0f);
    ge.add(new Rectangle2D.Double(7550.0,5900.0,400.0,200.0));
    ge.action = "fill";

    Map map = null;

    try {
      map = new Map(fMAP,new Point2D.Double(7560.0,5800.0),0.4);
      System.out.printf("image=%dx%d",map.image.getWidth(),map.image.getHeight());
    }
    catch (Exception e) {
      e.printStackTrace(System.out);
    }
    if (map==null) {
      System.out.println("can't read "+fMAP);
      System.exit(1);
    }

    map.makeTransparent(1.0);
    ge.add(map);
    root.add(ge);

    graph.show("TEST 3",null);
    System.out.println("size="+graph.getSize());
  }

  /**
   * Like testGraph3 over a 1000 by 1000 window with a clip, three circle markers and axes every
   * 200 units.
   */
  public static void testGraph4() {

    Element root = graph.getRoot();
    root.name = "ROOT";
    root.stroke = new BasicStroke(1.0f);

    Element ge = graph.createElement();
    ge.name = "A";
    ge.setView(new Rectangle2D.Double(20,15,115,115));
    ge.setClip();
    ge.setScale(new Rectangle2D.Double(7400.0,5600.0,1000.0,1000.0));
    ge.color = new Color(0.0f, 1.0f, 0.0f, 1.0f);
    ge.stroke = new BasicStroke(3.0f);
    ge.add(new Rectangle2D.Double(7400.0, 5600.0, 1000.0, 500.0));
    ge.action = "fill";

    Map map = null;

    try {
      map = new Map(fMAP, new Point2D.Double(7400.0, 5600.0), 0.4);
    }
    catch (Exception e) {
      e.printStackTrace(System.out);
    }
    if (map == null) {
      System.out.println("cant read " + fMAP);
      System.exit(1);
    }

    map.makeTransparent(1.5);
    ge.add(map);
    Shape rs = Graph.createShape(SHAPE_CIRCLE, 23);
    Symbol sym = new Symbol(rs,UNIT_MM,new double[]{7600.0,7800.0,8000.0},6200.0);
    sym.fillColor = Color.RED;
    sym.drawColor = Color.BLUE;
    ge.add(sym);
    root.add(ge);
    
    Element xaxis = graph.createAxis(ge, AXIS_X+AXIS_GRID, 200, "%1.0f", "x-Koordinate (m)");
    xaxis.color = Color.BLACK;
    xaxis.stroke = new BasicStroke(1.0f);
    xaxis.name="X";
    Element yaxis = graph.createAxis(ge, AXIS_Y+AXIS_GRID, 200, "%4.0f", "y-Koordinate (m)");
    yaxis.color = Color.BLACK;
    yaxis.stroke = new BasicStroke(1.0f);
    yaxis.name="Y";
    
    root.add(xaxis);
    root.add(yaxis);

    graph.show("Test 4",null);
  }
  
  /**
   * A log x axis over logarithmic data: the scale runs from ln 10 over a width of ln 50, so its
   * right edge is ln 500, and the axis labels show 10 to 500.
   */
  public static void testGraph5() {
     
    Graph.Diagram dgm = new Diagram(0.0, 0.0);
    dgm.setTitle("Test eines Diagramms");
    dgm.setView(0.0,0.0,0.0,150.0);
    dgm.setScale(Math.log(10.0), 0.0, Math.log(50), 150);      
    Symbol smb1,smb2;
    double[] xx = new double[]{50,100,200,300,400};
    for (int i=0; i<xx.length; i++) xx[i] = Math.log(xx[i]);
    smb1 = new Symbol(Graph.createShape(SHAPE_STAR, 6.0),UNIT_MM,xx,new double[]{120,70,45,37,32.5});
    smb1.fillColor = Color.RED;
    dgm.addSymbol(smb1);
    smb2 = new Symbol(Graph.createShape(SHAPE_SQUARE, 2.0),UNIT_MM,xx,new double[]{100,50,25,17,12.5});
    smb2.drawColor = Color.BLUE;
    dgm.addSymbol(smb2);
    dgm.addAxis(AXIS_X+AXIS_GRID+AXIS_LOG,2.0,"%1.0f","Quellentfernung (m)");
    dgm.addAxis(AXIS_Y+AXIS_GRID,10.0,"%3.0f","Konzentration (\ufffdg/m\ufffd)");
    dgm.setColorScale(null, new double[]{1,2,3,4,5,6,7,8,9}, "%1.0f", "Beliebige Einheiten");    
    dgm.createGraph(graph);    
    graph.show("TEST 5",null);    
  }
  
  /**
   * Two colored rectangles placed in data units behind the symbols, plus a boxed label shifted
   * within the scale region.
   */
  public static void testGraph6() {
     
    Graph.Diagram dgm = new Diagram(0.0, 0.0);
    dgm.setTitle("Test eines Diagramms");
    dgm.setView(0.0,0.0,0.0,150.0);
    dgm.setScale(0, 0, 500, 200);

    Element ge;
    double[] xx = new double[]{50,100,200,300,400};
    Rectangle2D.Double rr = new Rectangle2D.Double(0,0,100,50); 
    Shapes ss = new Shapes(rr,new Color[] {Color.RED,Color.GREEN},
                           new double[]{100,0},new double[] {50,100});
    ge = new Element();
    ge.add(ss);
    ge.action = "fill";
    dgm.addGround(ge);

    Symbol smb1,smb2;
    smb1 = new Symbol(createShape(SHAPE_STAR, 6.0),
                      UNIT_MM,xx,new double[]{120,70,45,37,32.5});
    smb1.fillColor = Color.RED;
    dgm.addSymbol(smb1);
    
    smb2 = new Symbol(createShape(SHAPE_SQUARE, 2.0),
                      UNIT_MM,xx,new double[]{100,50,25,17,12.5});
    smb2.drawColor = Color.BLUE;
    dgm.addSymbol(smb2);
    
    Label lbl = new Label(50,15,"TEST yes LONG");
    lbl.angle = 0.0;
    lbl.alignment = ALIGN_TOP+ALIGN_RIGHT;
    lbl.setBorder(2,Color.yellow,true);
    lbl.setShifted(true, dgm.getScale());
    
    ge = graph.createElement();
    ge.add(lbl);
    ge.color = Color.blue;
    ge.stroke = new BasicStroke(1,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND);
    dgm.addOverlay(ge);
    
    dgm.addAxis(AXIS_X+AXIS_GRID ,100.0,"%1.0f","Quellentfernung (m)");
    dgm.addAxis(AXIS_Y+AXIS_GRID ,10.0,"%3.0f","Konzentration (\ufffdg/m\ufffd)");
    dgm.setColorScale(null, new double[]{1,2,3,4,5,6,7,8,9}, "%1.0f", "Beliebige Einheiten");    
    dgm.setView(0.0,0.0,0.0,150.0);
    dgm.createGraph(graph);    
    graph.zoom = 2.0;
    graph.show("TEST 6",null);    
  }
  
  /**
   * Prints the corners of src after createTransform, to check the mapping onto dst.
   */
  public static void testGraph7() {
    Rectangle2D src = new Rectangle2D.Double(50,70,1000,2000);
    Rectangle2D dst = new Rectangle2D.Double(10,20,100,200);  
    AffineTransform t = createTransform(src,dst);
    Shape s = t.createTransformedShape(src);
    System.out.println("src="+src);
    System.out.println("dst="+dst);
    System.out.println("shp="+s);
    PathIterator  pi = s.getPathIterator(new AffineTransform());
    double[] xy = new double[8];
    while (!pi.isDone()) {
      pi.currentSegment(xy);
      System.out.println("x="+xy[0]+", y="+xy[1]);
      pi.next();      
    }
  }
  
  /**
   * Five green bars 20 data units wide on a 500 by 150 scale.
   */
  public static void testGraph8() {
     
    Graph.Diagram dgm = new Diagram(0.0, 0.0);
    dgm.setTitle("Test eines Balkendiagramms");
    dgm.setView(0.0,0.0,150.0,150.0);
    dgm.setScale(0.0, 0.0, 500.0, 150.0);      
    Bar bar;
    double[] xx;
    xx = new double[]{50,100,200,300,400};
    bar = new Bar(20.0,xx,new double[]{120,70,45,37,32.5});
    bar.drawColor = Color.BLACK;
    bar.fillColor = Color.green;
    dgm.addBar(bar);
    
    dgm.addAxis(AXIS_X+AXIS_GRID ,100.0,"%1.0f","Quellentfernung (m)");
    dgm.addAxis(AXIS_Y+AXIS_GRID ,10.0,"%3.0f","Konzentration (\u00b5g/m\u00b3)");
    dgm.createGraph(graph);
    
    graph.show("TEST",null);
  }
  
  /**
   * Two diagrams side by side in one 200 by 100 mm graph: setting each diagram root's view places
   * its whole page in a 100 by 100 square of the parent's millimetre scale.
   */
  public static void testGraph10() {    
    Graph.Diagram dg1 = new Diagram(0.0,0.0);
    dg1.setScale(2.0,2.0,3.0,7.0);
    dg1.setView(0,0,100,100);
    dg1.addAxis(AXIS_X+AXIS_GRID+AXIS_LOG,1.0, "%3.1f", "x");
    dg1.addAxis(AXIS_Y+AXIS_GRID+AXIS_LOG,1.0, "%4.1f", "y");
    Element r1 = dg1.createGraph(null).getRoot();
    r1.setView(new Rectangle2D.Double(0,0,100,100));
  
    Diagram dg2 = new Diagram(0.0,0.0);
    dg2.setScale(1.0, 1.0, 1.0, 4.0);
    dg2.addAxis(AXIS_X+AXIS_GRID+AXIS_LOG,1.0, "%3.1f", "x");
    dg2.addAxis(AXIS_Y+AXIS_GRID+AXIS_LOG,1.0, "%4.1f", "y");
    Element r2 = dg2.createGraph(null).getRoot();
    r2.setView(new Rectangle2D.Double(100,0,100,100));
  
    Graph g = new Graph(200,100,UNIT_MM);
    Element root = g.getRoot();   
    root.add(r1);
    root.add(r2);
    g.show("TEST",null);  
  }

  /**
   * Plots a curve over 500 logarithmically spaced concentrations from 0.1 up to 10 and shades the
   * x range where it passes from p1 to p2.
   */
  public static void testGraph11() {
    double cmin = 0.1;
    double cmax = 10;
    double lambda = 0.6;
    double p1 = 0.16, p2=0.84, c1=0, c2=0;
    int n = 500;
    double[][] xy = new double[2][n];
    for (int i=0; i<n; i++) {
      double clog = Math.log(cmin)+i*(Math.log(cmax)-Math.log(cmin))/n;
      double c = Math.exp(clog);
      xy[0][i] = clog;
      xy[1][i] = 0.5*(1.0+IBJMath.erf(Math.log(c)/(Math.sqrt(2.0)*lambda)));
      // c1 and c2 keep the first log concentration at which the curve exceeds p1 and p2; a value
      // of exactly 0 would be treated as not yet found.
      if (c1==0 && xy[1][i]>p1) c1 = clog;
      if (c2==0 && xy[1][i]>p2) c2 = clog;
    }
    Diagram dgm = new Diagram(0.0, 0.0);
    dgm.setTitle("Geruchs-Wahrnehmungsfunktion");
    dgm.setView(0.0,0.0,150.0,100.0);
    dgm.setScale(Math.log(cmin), 0.0, Math.log(cmax)-Math.log(cmin), 1);      
    
    Element ge;
    // The band is c2 - c1 wide and the full probability height, placed at x = c1.
    Rectangle2D.Double rr = new Rectangle2D.Double(0,0,c2-c1,1); 
    Shapes ss = new Shapes(rr,new Color[] {Color.cyan},
                           new double[]{c1},new double[] {0});
    ge = new Element();
    ge.add(ss);
    ge.action = "fill";
    dgm.addGround(ge);
    
    Symbol smb = new Symbol(createShape(SHAPE_CIRCLE, 1.5),UNIT_MM,xy[0],xy[1]);
    smb.fillColor = Color.blue;
    dgm.addSymbol(smb);
    
    // The label anchor lies left of the band, and shifting inside the scale region keeps its box
    // on the visible side.
    Label lbl = new Label(0.8*c1,0.57,"Aufl\u00f6sungsverm\u00f6gen");
    lbl.angle = 0.0;
    lbl.alignment = ALIGN_TOP+ALIGN_RIGHT;
    lbl.setBorder(2,Color.white,true);
    lbl.setShifted(true, dgm.getScale());
    
    ge = graph.createElement();
    ge.add(lbl);
    ge.color = Color.gray;
    ge.stroke = new BasicStroke(1,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND);
    dgm.addOverlay(ge);
    
    dgm.addAxis(AXIS_X+AXIS_GRID+AXIS_LOG,2.0,"%4.1f","Konzentration bezogen auf die Geruchsschwelle");
    dgm.addAxis(AXIS_Y+AXIS_GRID,0.1,"%3.1f","Wahrnehmungswahrscheinlichkeit");
    dgm.createGraph(graph);    
    graph.zoom = 2.0;    
    graph.show("TEST 11",null);    
  }
  
  
  /**
   * Locale for tick and color-scale label formatting, which decides the decimal separator.
   */
  public Locale locale = Locale.ENGLISH;
  /**
   * On-screen scale factor applied to g2 in paintComponent; writePDF and writePNG set it to 1
   * while painting.
   */
  public double zoom = 1.0;
  
  private JFileChooser fchSave = new JFileChooser(System.getProperty("user.home"));
  /**
   * Graph font used for the default g2 font and by createAxis and makeScale for their labels and
   * sizes.
   */
  private Font font;
  private double height;
  private JPopupMenu popup;
  private Element root;
  private int unit;
  private double width;
  private JFrame frame;
  
  
  /**
   * A 140 by 140 mm graph.
   */
  public Graph() {
    this(140.0, 140.0, UNIT_MM);
  }

  /**
   * Sets up page and root through init, then adds a context menu whose items save through a file
   * dialog, because they pass a null file.
   */
  public Graph(double width, double height, int unit) {
    super();

    init(width, height,unit);

    popup = new JPopupMenu();    
    JMenuItem menuItem = new JMenuItem("Als PDF-Datei speichern");
    menuItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent a) {
        writePDF(null);
      }
    });
    popup.add(menuItem);

    menuItem = new JMenuItem("Als PNG-Datei (150 dpi) speichern");
    menuItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent a) {
        writePNG(null,150.0);
      }
    });
    popup.add(menuItem);

    menuItem = new JMenuItem("Als PNG-Datei (300 dpi) speichern");
    menuItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent a) {
        writePNG(null,300.0);
      }
    });
    popup.add(menuItem);

    MouseListener popupListener = new PopupListener();
    addMouseListener(popupListener);  
  }

  /**
   * Empties the root's children but keeps its view and scale.
   */
  public void clear() {    
    root.clear();        
  }
  
  /**
   * Returns an Element with the axis frame lines, ticks, tick labels and axis label for pe's view
   * and scale, in pe's parent coordinates, or null when pe, its view or its scale is missing or
   * the view has no extent. Tick spacing is in scale units; for a logarithmic axis the scale holds
   * natural logs.
   */
  public Element createAxis(Element pe, int type, double tick, String format, String label) {
    if (pe==null) return(null);
    if (pe.view==null) return(null);
    if (pe.scale==null) return(null);
    
    Font fnt = getGraphFont();
    Element ge = new Element();
    ge.color = pe.color;
    ge.stroke = pe.stroke;
    ge.font = fnt;
    
    // Width of the formatted scale start; it is used below to estimate how far y tick labels reach
    // to the left.
    int field_length = 0;    
    // Font size converted to this graph's unit: 10 pt is about 3.51 mm, giving ticks about 1.05 mm
    // long.
    double fontSize = convert(fnt.getSize2D(),UNIT_PT,unit);
    double tickLength = 0.3*fontSize;

    boolean yaxis  = (type & AXIS_Y)!=0;
    boolean xaxis  = !yaxis;
    boolean opposite = (type & AXIS_OPPOSITE)!=0;
    boolean normal = !opposite;
    boolean grid = (type & AXIS_GRID)!=0;
    boolean logarithmic = (type & AXIS_LOG)!=0;
    boolean linear = !logarithmic;
    boolean labels = format!=null;

    Label l = null;

    double a,a1,a2;
    double b,b1,b2;
    double dl,da,db;
    double d,v,vmin,vmax,v1,v2;
    double[] logTick10 = new double[] {1,10};
    double[] logTick3 = new double[] {1,3,10};
    double[] logTick2 = new double[] {1,2,5,10};
    double[] logTick1 = new double[] {1,1.5,2,3,5,7,10};
    double logTick[] = null;
    
    dl=0; da=0; db=0; a=0; a1=0; a2=0; b=0; b1=0; b2=0; d=0; v=0; vmin=0; vmax=0; v1=0; v2=0;
    
    
    // Reads the width digits between % and the first ., d or s: "%4.1f" yields 4. A format without
    // a width, such as "%.1f", fails to parse and leaves 0.
    int frmlen =0;
    if (format!=null) {
      
      int ip1 = -1;
      int ip2 = -1;
      
      ip1 = format.indexOf("%");
      if (ip1>=0) {
        ip2 = format.substring(ip1+1).indexOf(".");
        if (ip2<0) ip2 = format.substring(ip1+1).indexOf("d");
        if (ip2<0) ip2 = format.substring(ip1+1).indexOf("s");
        if (ip2>=0) ip2 += ip1+1;
      }
      if (ip1>=0 && ip2>=0) {
        try {
          frmlen = Integer.parseInt(format.substring(ip1+1,ip2)); 
        }
        catch (Exception e) {}
      } 
    }
    int nt = 0;
    Path2D ticks = new Path2D.Double();

    // The tick argument picks a set of mantissas per decade, and the step becomes one decade in
    // natural logs, ln 10. For example 2 selects ticks at 1, 2 and 5 times each power of ten.
    if (logarithmic) {
      if (tick<=1.5) logTick = logTick1;
      else if (tick<=2) logTick = logTick2;
      else if (tick<=3) logTick = logTick3;
      else logTick = logTick10;
      tick = Math.log(10.0);
    }
    
    if (xaxis) {
      // A scale 500 wide gives a tolerance of 0.05, which keeps ticks at the exact range ends
      // despite rounding.
      d = 0.0001*Math.abs(pe.scale.width);   // Rundungsfehlerschutz
      v1 = pe.scale.x;
      v2 = v1 + pe.scale.width;
      if (format!=null) field_length = String.format(format,pe.scale.x).length();
    }
    else {
      d = 0.0001*Math.abs(pe.scale.height);   // Rundungsfehlerschutz
      v1 = pe.scale.y;
      v2 = v1 + pe.scale.height;
      if (format!=null) field_length = String.format(format,pe.scale.y).length();
    }
    // A reversed scale is swapped so that v1 is the lower end.
    if (v2<v1) {
      v = v1;
      v1 = v2;
      v2 = v;      
    }
    // Range rounded outward to whole steps: 0..500 with tick 100 stays 0..500, and 30..470 becomes
    // 0..500.
    vmin = tick*Math.floor(v1/tick);
    vmax = tick*Math.ceil(v2/tick);

    double vv[];
    if (!linear) {
      // Upper bound on the tick count: decades times ticks per decade, plus one and a half for the
      // end tick and rounding.
      nt = (int) (1.5+(vmax-vmin)*(logTick.length-1)/tick);
      vv = new double[nt];
      nt = 0;
      int ii = 0;
      v = vmin;
      // Steps through the mantissas of each decade and keeps values within v1..v2 plus the
      // tolerance. The last mantissa, 10, is the next decade's 1, so the index wraps before it.
      while (v<=vmax+d) {
        double vi = v + Math.log(logTick[ii]);
        if (vi>v2+d) break;
        if (vi>v1-d) {
          vv[nt] = vi;
          nt++;
        }
        if (++ii >= logTick.length-1) {
          v += tick;
          ii = 0;
        }      
      }
    }
    else {
      // Outward-rounded ends that fall outside the range are pulled in by one step. The count adds
      // 0.5 for rounding and 1 for the end point, so 0..500 with tick 100 gives 6 ticks.
      if (vmin<v1-d) vmin += tick;
      if (vmax>v2+d) vmax -= tick;
      nt = (int) (1.5+(vmax-vmin)/tick);
      vv = new double[nt];
      for (int i=0; i<nt; i++) vv[i] = vmin+i*tick;
    }
    
    if (xaxis) {
      if (pe.view.width==0) return(null);
      // The normal side is the bottom. With a grid, b1 is the top edge and b2 the bottom, so each
      // tick runs across the whole view as a grid line and ends tickLength below; without a grid
      // both are the bottom edge.
      if (normal) {
        if (grid) {
          b1 = pe.view.y+pe.view.height;
          b2 = pe.view.y;
          db = -tickLength; 
        }
        else {
          b1 = pe.view.y;
          b2 = pe.view.y;
          db = -tickLength;          
        }
      }
      else {
        if (grid) {
          b1 = pe.view.y;
          b2 = pe.view.y+pe.view.height;
          db = tickLength;
        }
        else {
          b1 = pe.view.y+pe.view.height;
          b2 = pe.view.y+pe.view.height;
          db = tickLength;          
        }
      }
      // A grid without labels has its lines end at the frame instead of overshooting it.
      if (format==null && grid) db = 0.0;
      ticks.moveTo((float)pe.view.x,(float)b1);
      ticks.lineTo((float)(pe.view.x+pe.view.width),(float)b1);
      if (b1!=b2) {
        ticks.moveTo((float)pe.view.x,(float)b2);
        ticks.lineTo((float)(pe.view.x+pe.view.width),(float)b2);
      }
      if (!(pe.scale==null || tick<=0)) {
        // Distance from the frame to the axis label: the tick length plus one and a half font
        // heights when tick labels are present.
        dl+=tickLength;
        if (labels) dl+=1.5*fontSize;
        for (int i=0; i<nt; i++) {
          v = vv[i]; 
          // Linear mapping from scale to view, as in Element.setTransform; with view x 20..135
          // over scale 7400..8400, the tick at 7600 lands at 43.
          a = pe.view.x+(v-pe.scale.x)*pe.view.width/pe.scale.width;
          ticks.moveTo((float)a, (float)b1);
          ticks.lineTo((float)a, (float)(b2+db));
          if (labels) {
            // A log axis shows the real value, exp(v), so the tick at ln 200 is labelled 200.
            if (logarithmic) v = Math.exp(v);
            l = new Label(a,b2+db,String.format(locale,format,v),
                          fnt);
            // Labels hang below the ticks on the bottom side and stand above them on the top side.
            l.alignment = (normal ? ALIGN_XCENTER+ALIGN_TOP : ALIGN_XCENTER);
            ge.add(l);
          }
        }
      }
      if (label!=null) {
        b = b2+(normal ? -dl : dl);
        l = new Label(pe.view.x+0.5*pe.view.width,b,label,fnt);
        l.alignment = (normal ? ALIGN_XCENTER+ALIGN_TOP : ALIGN_XCENTER);
      }
    }
    else {
      // Same layout for a y axis: the normal side is the left edge, a grid makes ticks run across
      // to the right edge, and a grid without labels ends at the frame.
      if (pe.view.height==0) return(null);
      if (normal) {
        if (grid) {
          a1 = pe.view.x+pe.view.width;
          a2 = pe.view.x;
          da = -tickLength;
        }
        else {
          a1 = pe.view.x;
          a2 = pe.view.x;                 
          da = -tickLength;
        }
      }
      else {
        if (grid) {
          a1 = pe.view.x;
          a2 = pe.view.x + pe.view.width;
          da = tickLength;
        }
        else {
          a1 = pe.view.x + pe.view.width;
          a2 = pe.view.x + pe.view.width;
          da = tickLength;          
        }
      }      
      if (format==null && grid) da = 0;
      ticks.moveTo((float)a1,(float)pe.view.y);
      ticks.lineTo((float)a1,(float)(pe.view.y+pe.view.height));
      
      if (a1!=a2) {
        ticks.moveTo((float)a2,(float)pe.view.y);
        ticks.lineTo((float)a2,(float)(pe.view.y+pe.view.height));
      }

      if (!(pe.scale==null || tick<=0)) {
        // The label distance counts about 0.6 font heights per character of the formatted start
        // value plus one: with 3 characters and 3.51 mm text, about 2.1 + 0.6·3.51·4 = 10.5 mm.
        dl+=2*tickLength;
        if (labels) dl+=0.6*fontSize*(1+field_length);
        for (int i=0; i<nt; i++) {
          v = vv[i];
          b =  pe.view.y+(v-pe.scale.y)*pe.view.height/pe.scale.height;
          ticks.moveTo((float)a1,(float)b);
          ticks.lineTo((float)(a2+da), (float)b);
          if (labels) {
            if (logarithmic) v = Math.exp(v);
            // Tick labels sit two tick lengths out, right-aligned on the left side and
            // left-aligned on the right side, vertically centred on the tick.
            l = new Label(a2+2*da,b,String.format(locale,format,v),fnt);
            l.alignment = (normal ? ALIGN_RIGHT+ALIGN_YCENTER : ALIGN_LEFT+ALIGN_YCENTER);
            ge.add(l);                        
          }
        }
      }
      if (label!=null) {
        a = a2+(normal ? -dl : dl);
        l = new Label(a,pe.view.y+0.5*pe.view.height,label,fnt);
        // The y axis label is turned by 90 degrees so it reads upwards along the axis.
        l.alignment = (normal ? ALIGN_XCENTER : ALIGN_XCENTER+ALIGN_TOP);
        l.angle = 90.0;
      }
    }
    
    // The tick path is added after the tick labels, so lines paint over their text.
    ge.add(ticks);
    if (l!=null) ge.add(l);

    return(ge);
  }  

  public Element createElement() {
    return(new Element());
  }  

  public Font getGraphFont() {
    return(font);
  }
  
  public double getGraphHeight() {
    return(height);
  }

  public int getGraphUnit() {
    return(unit);
  }

  public double getGraphWidth() {
    return(width);
  }

  public Element getRoot() {
    return(root);
  }

  public JPopupMenu getPopup() {
    return  (popup);
  }
  
  public JFrame getFrame() {
    return(frame);
  }
  
  /**
   * Sets page size and unit and creates a fresh root. The root's view is the page in UNIT_BP units
   * and its scale is the page in the given unit, so children use the graph's unit; 140 mm becomes
   * about 396.85, rounded to 397. The font is also reset to 10 pt SansSerif.
   */
  public final void init(double width, double height, int unit) {
    this.unit = unit;
    this.width = width;
    this.height = height;
    
    int w = (int) Math.round(convert(width,unit,UNIT_BP));
    int h = (int) Math.round(convert(height,unit,UNIT_BP));

    root = new Element();
    root.setView(new Rectangle2D.Double(0,0,w, h));
    root.setScale(new Rectangle2D.Double(0,0,width,height));
    root.color = Color.BLACK;

    Dimension d = new Dimension(w,h);
    setPreferredSize(d);
    font = new Font("SansSerif",Font.PLAIN,10);
  }
 
  /**
   * A scale without the extended option; see makeScale.
   */
  public Element makeColorScale(int type, double xr, double yr, double length, Color[] colors, double[] values, String format) {
    return(makeScale(type,xr,yr,length,colors,values,format,false));
  }
  
  /**
   * Builds a bar of equal color fields with a tick and a value label at each inner boundary,
   * horizontal and hanging below yr for AXIS_OUTSIDE, vertical to the right of xr otherwise. It
   * returns null when length is zero or less or when colors, values or format is null.
   */
  public Element makeScale(int type, double xr, double yr, double length, Color[] colors, double[] values, String format, boolean extended) {
    // colors[0] : unterhalb values[0]
    // colors[1] : values[0] bis values[1]
    // colors[n] : oberhalb values[n-1]
    
    Element ge;
    if (length<=0) return(null);
    if (colors==null) return(null);
    if (values==null) return(null);
    if (format==null) return(null);
    Element scale = createElement();
    ge = null;
    int nc = colors.length;
    // With more colors than values + 1, the extra colors are dropped; nine values with colorSet10
    // keep all 10 colors.
    if (nc>values.length+1) nc = values.length +1;
    // Bar thickness is the font size read as UNIT_BP and converted to this unit: 10 becomes about
    // 3.53 mm.
    double d1 = convert(font.getSize2D(),UNIT_BP,unit);
    // Field length: a bar 111.9 long with 10 colors gets fields 11.19 long.
    double d2 = nc>0 ? length/nc : 0.0;
    for (int i=0; i<nc; i++) {
      ge = createElement();
      ge.action = "fill";
      ge.color = colors[i];
      if (type==AXIS_OUTSIDE) {
        ge.add(new Rectangle2D.Double(xr+i*d2,yr-d1,d2,d1));
      }
      else {
        ge.add(new Rectangle2D.Double(xr,yr+i*d2,d1,d2));
      }
      scale.add(ge);
    }
    ge = createElement();
    ge.action = "draw";
    Path2D gp = new Path2D.Double();
    Label l = null;
    if (type==AXIS_OUTSIDE) {
      gp.moveTo((float)xr,(float)yr);
      gp.lineTo((float)(xr+length),(float)yr);
      gp.lineTo((float)(xr+length),(float)(yr-d1));
      gp.lineTo((float)xr,(float)(yr-d1));
      gp.closePath();
      // Boundary i carries values[i-1], the value that separates color i-1 from color i; its tick
      // reaches 0.3 bar thicknesses past the bar.
      for (int i=1; i<nc; i++) {
        gp.moveTo((float)(xr+i*d2),(float)yr);
        gp.lineTo((float)(xr+i*d2),(float)(yr-1.3*d1));
        l = new Label(xr+i*d2,yr-1.3*d1,String.format(locale,format,values[i-1]),font);
        l.alignment = ALIGN_XCENTER+ALIGN_TOP;
        scale.add(l);                        
      }      
    }
    else {
      gp.moveTo((float)xr,(float)yr);
      gp.lineTo((float)(xr+d1),(float)yr);
      gp.lineTo((float)(xr+d1),(float)(yr+length));
      gp.lineTo((float)xr,(float)(yr+length));
      gp.closePath();
      for (int i=1; i<nc; i++) {
        gp.moveTo((float)xr,(float)(yr+i*d2));
        gp.lineTo((float)(xr+1.3*d1),(float)(yr+i*d2));
        l = new Label(xr+1.6*d1,yr+i*d2,String.format(locale,format,values[i-1]),font);
        l.alignment = ALIGN_YCENTER;
        scale.add(l);                        
      }            
    }    
    ge.add(gp);    
    scale.add(ge);
    return(scale);
  }
  
  /**
   * Flips y about root.view.height so that page y = 0 is the bottom edge. zoom scales g2 itself,
   * so unlike the data transforms it also enlarges strokes and text.
   */
  public void paintComponent(Graphics g) {    
    Graphics2D g2 = (Graphics2D) g;        
    Font oldFont = g2.getFont();
    if (font!=null) g2.setFont(font);
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
        RenderingHints.VALUE_ANTIALIAS_ON);    
    AffineTransform tp = new AffineTransform(1, 0, 0, -1, 0, root.view.height);
    super.paintComponent(g);
    g2.scale(zoom,zoom);
    root.paint(g,tp);
    if (oldFont!=null) g2.setFont(oldFont);
  }

  /**
   * A null font is ignored and the current one kept.
   */
  public void setGraphFont(Font font) {
    if (font!=null) this.font = font;
  }

  /**
   * A null root is replaced by an empty Element that has no view or scale.
   */
  public void setRoot(Element root) {
    this.root = root!=null ? root : new Element();
  }
  
  /**
   * Puts this label into a new frame and enlarges its preferred size by zoom before packing; each
   * call enlarges it again from the current size. Closing the frame disposes it without ending the
   * program.
   */
  public JFrame show(String title, Image icon) {
    JFrame f = new JFrame();
    if (icon!=null) f.setIconImage(icon);
    f.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    f.setTitle(title);
    f.setIconImage(icon);
    Container content = f.getContentPane();
    content.setBackground(Color.WHITE);
    content.add(this);
    Dimension dim = getPreferredSize();
    setPreferredSize(new Dimension((int)(zoom*dim.width),(int)(zoom*dim.height)));
    f.pack();
    f.setVisible(true);
    frame = f;
    return(f);    
  }
  
  public boolean writePDF(File f) {
    
    boolean success = false;
    // The PDF page is the graph's size in UNIT_BP units, the same units as the root view, so the
    // page is painted at one PDF unit per root unit.
    float w = (float) convert(width,unit,UNIT_BP);
    float h = (float) convert(height,unit,UNIT_BP);
    double zm = 1.0;
    
    // A null file opens a save dialog that starts in the last chosen directory and remembers the
    // new one; a missing .pdf or .PDF ending is appended.
    if (f==null) {
      fchSave.setDialogTitle("Save as PDF file");
      if (pathSave!=null) fchSave.setCurrentDirectory(new File(pathSave));
      else fchSave.setCurrentDirectory(new File(System.getProperty("user.dir")));
      fchSave.rescanCurrentDirectory();
      int r = fchSave.showSaveDialog(this);    
      if (r!=JFileChooser.APPROVE_OPTION) return(false);
      pathSave = fchSave.getCurrentDirectory().getPath();
      f = fchSave.getSelectedFile();
      String fn = f.getPath();    
      if (!(fn.endsWith(".pdf") || fn.endsWith(".PDF"))) f = new File(fn+".pdf");    
    }
    
    Document document = new Document(new Rectangle(w,h), 0.0f, 0.0f, 0.0f, 0.0f);
    try {
      PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(f));
      writer.setPdfVersion(PdfWriter.VERSION_1_4);          
      document.open();
      DefaultFontMapper mapper = new DefaultFontMapper();
      PdfContentByte cb = writer.getDirectContent();
      PdfTemplate tp = cb.createTemplate(w, h);
      Graphics2D g2 = tp.createGraphics(w, h, mapper);
      tp.setWidth(w);
      tp.setHeight(h);
      // zoom is set to 1 while painting so the drawing matches the page size, and restored
      // afterwards.
      zm = zoom;
      zoom = 1.0;
      paintComponent(g2);
      zoom = zm;
      g2.dispose();
      cb.addTemplate(tp, 0.0f, 0.0f);
      success = true;
    }
    catch (Exception e) {
      e.printStackTrace(System.out);
    }
    finally {
      document.close();
    }      
    
    return(success);
  }
  
  /**
   * Scales the image against the component's current on-screen size rather than the page size, and
   * paintComponent still applies zoom here.
   */
  public boolean writePNGold(File f, double resolution) {
    boolean success = false;
    if (root==null) return(false);
    if (f==null) {
      fchSave.setDialogTitle("Save as PNG file ("+(int)resolution+" dpi)");
      int r = fchSave.showSaveDialog(this);    
      if (r!=JFileChooser.APPROVE_OPTION) return(false);
      f = fchSave.getSelectedFile();
      String fn = f.getPath();
      if (!(fn.endsWith(".png") || fn.endsWith(".PNG"))) f = new File(fn+".png");
    }
    
    int w = (int) Math.round(convert(width,unit,UNIT_INCH)*resolution);
    int h = (int) Math.round(convert(height,unit,UNIT_INCH)*resolution);
    BufferedImage bi = new BufferedImage(w,h,BufferedImage.TYPE_4BYTE_ABGR);
    Graphics2D g2 = bi.createGraphics();
    g2.setPaint(Color.WHITE);
    g2.fillRect(0, 0, w, h); 
    Dimension dim = getSize();
    g2.scale((double)w/dim.width, (double)h/dim.height);
    paintComponent(g2);
    try {
      ImageIO.write(bi, "png", f);
      success = true;
    } 
    catch (Exception e) {}
    return(success);    
  }

  /**
   * Image size is page size in inches times resolution. Example: 140 mm at 300 dpi is about 5.51
   * in, which gives 1654 px. The page, painted in points, is scaled onto the whole image.
   */
  public boolean writePNG(File file, double resolution) {
    boolean success = false;
    if (file==null) {
      fchSave.setDialogTitle("Save as PNG file ("+(int)resolution+" dpi)");
      int r = fchSave.showSaveDialog(this);
      if (r!=JFileChooser.APPROVE_OPTION) return(false);
      file = fchSave.getSelectedFile();
      String fn = file.getPath();
      if (!(fn.endsWith(".png") || fn.endsWith(".PNG"))) file = new File(fn+".png");
    }
    int w = (int) Math.round(convert(width,unit,UNIT_INCH)*resolution);
    int h = (int) Math.round(convert(height,unit,UNIT_INCH)*resolution);
    BufferedImage bi = new BufferedImage(w,h,BufferedImage.TYPE_4BYTE_ABGR);
    Graphics2D g2 = bi.createGraphics();
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2.setPaint(Color.WHITE);
    g2.fillRect(0, 0, w, h); 
    // Pixels per root unit: 300 dpi gives 1654 / 397, about 4.17.
    g2.scale(w/root.view.width,h/root.view.height);
    // zoom is forced to 1 as in writePDF, so the page fills the image at any zoom.
    double zm = zoom;
    zoom = 1.0;
    paintComponent(g2);
    zoom = zm;
    try {
      ImageIO.write(bi, "png", file);
      success = true;
    } 
    catch (Exception e) {
      e.printStackTrace(System.out);
    }
    return(success);    
  }

}
