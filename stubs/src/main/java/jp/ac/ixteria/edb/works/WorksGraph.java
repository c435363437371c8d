// Stand-in for jp.ac.ixteria.edb.works.WorksGraph of the EDB platform library: a histogram (bars
// per series and x value, an optional right-axis series set) drawn to PNG with JFreeChart.
package jp.ac.ixteria.edb.works;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.Semaphore;
import jp.ac.ixteria.db.utlf.content.UDict;
import org.jfree.chart.ChartUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.renderer.category.AbstractCategoryItemRenderer;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;

public class WorksGraph {
  /** Graph-maker settings from the -graph-conf UTLF file (sizes, colours, fonts). */
  public static class Config {
    /** Series drawn: -1 every series, n >= 0 only series n. */
    public int target = -1;
    private final String font, background, grid;
    private final int fontSize, titleFontSize, width, height;
    private final Color[] colors, rightColors;
    private Semaphore makers = new Semaphore(1);
    private int numberOfMakers = 1;

    public Config(UDict conf) {
      font = conf.getText("font", "SansSerif");
      fontSize = (int) conf.getInteger("fontSize", 12);
      titleFontSize = (int) conf.getInteger("titleFontSize", 16);
      width = (int) conf.getInteger("width", 1024);
      height = (int) conf.getInteger("height", 768);
      background = conf.getText("background", "#ffffff");
      grid = conf.getText("grid", "#c0c0c0");
      colors = colors(conf.getText("colors", "#4472c4 #ed7d31 #a5a5a5 #ffc000 #5b9bd5 #70ad47"));
      rightColors = colors(conf.getText("rightColors", "#c00000 #7030a0 #00b050"));
    }

    private static Color[] colors(String s) {
      String[] a = s.trim().split("[\\s,]+");
      Color[] c = new Color[a.length];
      for (int i = 0; i < a.length; i++) {
        c[i] = Color.decode(a[i]);
      }
      return c;
    }

    /** At most n graphs are drawn at the same time. */
    public void setNumberOfMakers(int n) {
      numberOfMakers = n;
      makers = new Semaphore(n);
    }

    public void initialize() {
      System.setProperty("java.awt.headless", "true");
    }

    /** Waits until every graph being drawn is written. */
    public void terminate() {
      makers.acquireUninterruptibly(numberOfMakers);
      makers.release(numberOfMakers);
    }
  }

  public static class Series {
    public double[] values;
    public String[] str;
    public boolean[] chk;
  }

  public Series[] data;
  public double legend_margin;
  public WorksGraph rightside;
  private final Config conf;
  private final String title, xTitle, yTitle;
  private final int[] xValues;
  private final String[] names;

  public WorksGraph(Config g, String title, String xTitle, int[] xValues, String yTitle, String[] seriesNames) {
    conf = g;
    this.title = title;
    this.xTitle = xTitle;
    this.xValues = xValues;
    this.yTitle = yTitle;
    names = seriesNames;
    data = new Series[seriesNames.length];
    for (int i = 0; i < data.length; i++) {
      data[i] = new Series();
      data[i].values = new double[xValues.length];
      data[i].str = new String[xValues.length];
      data[i].chk = new boolean[xValues.length];
    }
  }

  /** Series (all, or only conf.target) with their values where chk is set; labels from str, none on zero. */
  private CategoryDataset dataset(AbstractCategoryItemRenderer r, Color[] colors, Font f) {
    DefaultCategoryDataset ds = new DefaultCategoryDataset();
    int[] index = new int[data.length];
    for (int k = 0; k < data.length; k++) {
      if (conf.target >= 0 && k != conf.target) {
        continue;
      }
      index[ds.getRowCount()] = k;
      r.setSeriesPaint(ds.getRowCount(), colors[k % colors.length]);
      for (int x = 0; x < xValues.length; x++) {
        ds.addValue(data[k].chk[x] ? (Number) data[k].values[x] : null, names[k], String.valueOf(xValues[x]));
      }
    }
    r.setDefaultItemLabelGenerator(new StandardCategoryItemLabelGenerator() {
      @Override
      public String generateLabel(CategoryDataset d, int row, int column) {
        Series s = data[index[row]];
        return s.values[column] == 0 ? null : s.str[column];
      }
    });
    r.setDefaultItemLabelsVisible(true);
    r.setDefaultItemLabelFont(f);
    return ds;
  }

  /** Writes "<png>.png" of width x height pixels (a blank size takes the configured one). */
  public void makeHistogramOnPNG(File png, String width, String height) {
    Font f = new Font(conf.font, Font.PLAIN, conf.fontSize);
    BarRenderer bars = new BarRenderer();
    bars.setBarPainter(new StandardBarPainter());
    bars.setShadowVisible(false);
    NumberAxis left = new NumberAxis(yTitle);
    CategoryAxis x = new CategoryAxis(xTitle);
    CategoryPlot plot = new CategoryPlot(dataset(bars, conf.colors, f), x, left, bars);
    if (rightside != null) {
      LineAndShapeRenderer lines = new LineAndShapeRenderer();
      NumberAxis right = new NumberAxis(rightside.yTitle);
      plot.setDataset(1, rightside.dataset(lines, conf.rightColors, f));
      plot.setRangeAxis(1, right);
      plot.mapDatasetToRangeAxis(1, 1);
      plot.setRenderer(1, lines);
      plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
      right.setLabelFont(f);
      right.setTickLabelFont(f);
    }
    for (org.jfree.chart.axis.Axis a : new org.jfree.chart.axis.Axis[] {left, x}) {
      a.setLabelFont(f);
      a.setTickLabelFont(f);
    }
    plot.setBackgroundPaint(Color.decode(conf.background));
    plot.setRangeGridlinePaint(Color.decode(conf.grid));
    JFreeChart chart = new JFreeChart(title, new Font(conf.font, Font.BOLD, conf.titleFontSize), plot, true);
    chart.setBackgroundPaint(Color.decode(conf.background));
    chart.getLegend().setItemFont(f);
    chart.getLegend().setMargin(new RectangleInsets(legend_margin, legend_margin, legend_margin, legend_margin));
    int w = width == null || width.isBlank() ? conf.width : Integer.parseInt(width.trim());
    int h = height == null || height.isBlank() ? conf.height : Integer.parseInt(height.trim());
    conf.makers.acquireUninterruptibly();
    try {
      ChartUtils.saveChartAsPNG(new File(png.getPath() + ".png"), chart, w, h);
    } catch (IOException ex) {
      System.err.println(ex);
    } finally {
      conf.makers.release();
    }
  }
}
