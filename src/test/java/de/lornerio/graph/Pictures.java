package de.lornerio.graph;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

/** Test helper: paints pages into images and reads their pixels. */
class Pictures {

  /** Paints g's page as the window does, at zoom 1: one pixel a point, on white. */
  static BufferedImage paint(Graph g) {
    double zoom = g.zoom;
    g.zoom = 1.0;
    Rectangle2D v = g.getRoot().getView();
    BufferedImage bi = new BufferedImage((int) v.getWidth(), (int) v.getHeight(), BufferedImage.TYPE_INT_RGB);
    Graphics2D g2 = bi.createGraphics();
    g2.setColor(Color.WHITE);
    g2.fillRect(0, 0, bi.getWidth(), bi.getHeight());
    g.paintComponent(g2);
    g2.dispose();
    g.zoom = zoom;
    return(bi);
  }

  /** True when the pixel lies within 60 of c in each channel. */
  static boolean is(BufferedImage bi, int x, int y, Color c) {
    Color p = new Color(bi.getRGB(x, y));
    return(Math.abs(p.getRed()-c.getRed())<60 && Math.abs(p.getGreen()-c.getGreen())<60
           && Math.abs(p.getBlue()-c.getBlue())<60);
  }

  /** Bounds of the pixels of colour c, or null when there are none. */
  static Rectangle bounds(BufferedImage bi, Color c) {
    Rectangle r = null;
    for (int x=0; x<bi.getWidth(); x++) {
      for (int y=0; y<bi.getHeight(); y++) {
        if (!is(bi, x, y, c)) continue;
        if (r==null) r = new Rectangle(x, y, 1, 1);
        else r.add(new Rectangle(x, y, 1, 1));
      }
    }
    return(r);
  }

  /** True when some pixel is not white. */
  static boolean inked(BufferedImage bi) {
    for (int x=0; x<bi.getWidth(); x++) {
      for (int y=0; y<bi.getHeight(); y++) {
        if ((bi.getRGB(x, y)&0xffffff)!=0xffffff) return(true);
      }
    }
    return(false);
  }

  static File temp(String suffix) throws IOException {
    File f = File.createTempFile("graph", suffix);
    f.deleteOnExit();
    return(f);
  }
}
