/*
 * Scrolls stock sections through the applet using two off-screen images drawn one draw-area length
 * apart: the first shows the current section, the second the next one. The constructor reads
 * applet parameters and a '#'-separated data file, grouping consecutive entries with the same
 * section name into StockSection objects. readStockData posts every symbol to the quote URL and
 * spreads the returned records over all items in order. init must run before painting or
 * scrolling, because it sets the shared sizes and creates both images. Mouse handlers highlight
 * and open an item's profile link only while the ticker is paused.
 */
package selriren.news.stockTickerII;

import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Rectangle;
import java.io.DataInputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;
import java.util.Vector;

class StockPanel extends Panel {
    /**
     * These are static and also copied into StockSection's static size, so every instance shares
     * one drawing size.
     */
    static int m_Width;
    static int m_Height;
    static int m_drawAreaLength;

    /**
     * Pixels moved on each scrollNewsStock call. The constructor lowers it to 5 for vertical
     * scrolling.
     */
    int           m_scrollAmount = 14;
    /**
     * The first image is drawn at draw-area length minus this offset. At 0 it sits just outside
     * the area, at the draw-area length it fills the area, and at twice that length the second
     * image fills it.
     */
    int           m_stockPos;
    /**
     * -1 marks the pointer as outside, which getMouseOverItem reports as no item.
     */
    int           m_mouseX = -1;
    int           m_mouseY = -1;
    /**
     * Index of the hovered linked item in the current section, or -1 when none.
     */
    int           m_index;
    StockTickerII m_ticker;
    
    URL    m_dataURL;
    String m_companyProfileURL;
    /**
     * Section held in the first image. The second image holds the following section, wrapping back
     * to 0.
     */
    int    m_sectionIndex;

    StockSection[] m_stockSection;
    Rectangle m_highLightRect;

    Image     m_offImage1;
    Graphics  m_offGraphic1;
    Image     m_offImage2;
    Graphics  m_offGraphic2;
    
    /**
     * Set once the first image reaches full view, so the pause fires once for each section rather
     * than on every later step.
     */
    boolean   m_hasPaused = false;
        
    public StockPanel(StockTickerII ticker) {
        m_ticker = ticker;

        String fontStr = ticker.getParameter("stock_font");
        if (fontStr != null) {
            StockSection.m_stockFont = m_ticker.getFont(fontStr);
        }
        
        m_companyProfileURL = m_ticker.getParameter("company_profile_cgi");
        
        String colorStr = ticker.getParameter("font_color");
        if (colorStr != null) {
            // Parsed as hexadecimal RGB, so "ff0000" gives red. Text that is not hex throws
            // NumberFormatException out of the constructor.
            StockSection.m_fgColor = new Color(Integer.parseInt(colorStr, 16));
        }
        
        String urlStr = ticker.getParameter("Data URL");
        try {
            if (urlStr != null) {
                // Resolved against the code base, so an absolute URL replaces it. If the URL is
                // malformed, m_dataURL stays null.
                m_dataURL = new URL(m_ticker.getCodeBase(), urlStr);
            } else {
                m_dataURL = new URL(m_ticker.getCodeBase(), "http://stockdata.example/StockInfo/Stockinfo.dll?curhist");         
            }
        } catch (Exception ex) {
        }

        String dataFileStr = m_ticker.getParameter("data file");
        
        if (dataFileStr == null) {
            dataFileStr = "/data/stockTicker.dat";
        }
        try {
            // Each '#' entry is "section=item config". An entry without '=' throws, the catch
            // prints it, and m_stockSection stays null because it is assigned only at the end.
            URL dataFileURL = new URL(m_ticker.getCodeBase(), dataFileStr);
            String dataStr = postCGI(dataFileURL, null);
            StringTokenizer st = new StringTokenizer(dataStr, "#");
            String token = "";
            String section = "";
            boolean first = true;
            Vector v = new Vector(10);
            Vector sections = new Vector(5);
            while (st.hasMoreElements()) {
                token = (String)st.nextElement();
                String sname = token.substring(0, token.indexOf("="));
                token = token.substring(token.indexOf("=")+1);
                if (first) {
                    first = false;
                    section = sname;
                }
                // A section closes whenever the name changes, so "A=x#A=y#B=z" gives A with two
                // items and B with one. A name that returns after another section becomes a new
                // section.
                if (!sname.equals(section)) {
                    StockSection tmp = new StockSection(section);
                    tmp.m_stockItems = new StockItem[v.size()];
                    v.copyInto(tmp.m_stockItems);
                    // Sized here and filled later by drawOffImage.
                    tmp.m_itemRects = new Rectangle[v.size()];
                    sections.addElement(tmp);
                    v.removeAllElements();
                    section = sname;
                }
                v.addElement(new StockItem(token));
            }
            // The last group is never closed inside the loop, so it is flushed here.
            StockSection tmp = new StockSection(section);
            tmp.m_stockItems = new StockItem[v.size()];
            v.copyInto(tmp.m_stockItems);
            tmp.m_itemRects = new Rectangle[v.size()];
            sections.addElement(tmp);
            m_stockSection = new StockSection[sections.size()];
            sections.copyInto(m_stockSection);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        m_stockPos = 0;
        m_hasPaused = false;
        m_index = -1;

        // vertical scrolling
        if (m_ticker.m_scrollType == m_ticker.VERTICAL) {
            m_scrollAmount = 5;
        }
    }
    
    public void init() {
        // The highlight border is removed from each side, so a width of 200 with thickness 2
        // leaves 196.
        m_Width = m_ticker.size().width - 2*m_ticker.m_highLightThickness;
        m_Height = m_ticker.size().height - 2*m_ticker.m_highLightThickness;

        if (m_ticker.m_scrollType == m_ticker.VERTICAL) {
            m_drawAreaLength = m_Height;
        } else {
            m_drawAreaLength = m_Width;
        }

        StockSection.m_Width = m_Width;
        StockSection.m_Height = m_Height;
        StockSection.init(m_ticker);

        m_offImage1 = m_ticker.createImage(m_Width, m_Height);
        m_offGraphic1 = m_offImage1.getGraphics();
        m_offGraphic1.setFont(StockSection.m_stockFont);

        m_offImage2 = m_ticker.createImage(m_Width, m_Height);
        m_offGraphic2 = m_offImage2.getGraphics();
        m_offGraphic2.setFont(StockSection.m_stockFont);

        // Section 0 goes into the first image and section 1 into the second before the first
        // update.
        m_stockSection[0].drawOffImage(m_offGraphic1);
        m_stockSection[1].drawOffImage(m_offGraphic2);
    }

    public void paint(Graphics g) {
        // All drawing goes through update, which clears the panel before drawing.
        repaint();
    }

    public void update(Graphics g) {
        g.setColor(m_ticker.m_bgColor);
        g.fillRect(0, 0, this.size().width, this.size().height);

        if (m_ticker.m_scrollType == m_ticker.HORIZONTAL) {
            // With a length of 300 and an offset of 150, the first image is at x 150 and the
            // second at x 450, past the right edge.
            g.drawImage(m_offImage1, m_drawAreaLength-m_stockPos, 0, null);
            g.drawImage(m_offImage2, 2*m_drawAreaLength-m_stockPos, 0, null);
        } else {
            g.drawImage(m_offImage1, 0, m_drawAreaLength-m_stockPos, null);
            g.drawImage(m_offImage2, 0, 2*m_drawAreaLength-m_stockPos, null);
        }

        // Redrawn last because the images overwrite any outline drawn before them.
        updateHighLight(m_mouseX, m_mouseY);
    }

    /**
     * Erases by redrawing the outline in the background color directly on screen. m_highLightRect
     * must be non-null.
     */
    public void drawHighLight(boolean highLight) {
        Graphics g = getGraphics();
        if (highLight) {
            g.setColor(m_ticker.m_highLightColor);
        } else {
            g.setColor(m_ticker.m_bgColor);
        }
        g.drawRect(m_highLightRect.x,
                   m_highLightRect.y, 
                   m_highLightRect.width,
                   m_highLightRect.height);
        g.dispose();
    }

    /**
     * With length L, the offset grows from 0, stops at L and sets the ticker's pause flag. After
     * the pause is lifted, the offset reaches 2L, where the second image fills the area. That
     * image is then copied into the first, the offset is reset to L so the screen looks the same,
     * and the next section is drawn into the second image. Clearing m_hasPaused makes the new
     * section pause at once.
     */
    public void scrollNewsStock() {
        m_stockPos += m_scrollAmount;

        if (m_stockPos >= 2*m_drawAreaLength) {
            m_hasPaused = false;
            m_stockPos = m_drawAreaLength;
            
            m_sectionIndex += 1;
            if (m_sectionIndex > m_stockSection.length-1) {
                m_sectionIndex = 0;
            }
        
            m_offGraphic1.drawImage(m_offImage2, 0, 0, null);

            int ix = 0; 
            // With three sections, when m_sectionIndex reaches 2 the next image wraps to section
            // 0.
            if (m_sectionIndex != m_stockSection.length-1) {
                ix = m_sectionIndex + 1;
            }
            m_stockSection[ix].drawOffImage(m_offGraphic2);
        }

        if (m_stockPos >= m_drawAreaLength && !m_hasPaused) {
            m_stockPos = m_drawAreaLength;
            m_hasPaused = true;
            m_ticker.m_pause = true;
        }

        if (m_ticker.m_pause) {
            // While the ticker stays paused, the offset is held where the first image fills the
            // area.
            m_stockPos = m_drawAreaLength;
        }

        repaint();
    }

    public void updateHighLight(int x, int y) {
        // Item rectangles are in first-image coordinates and match the panel only while that image
        // is drawn at 0.
        if (!m_ticker.m_pause) 
            return;
        m_index = getMouseOverItem(x, y);
        if (m_index < 0) {
            if (m_highLightRect != null)  {
                drawHighLight(false);
                m_highLightRect = null;
            }
            m_ticker.showStatus("Copyright 1998 Sample Ticker Co");
            return;
        }
        if (m_highLightRect != null) {
            drawHighLight(false);
        }
        m_highLightRect = m_stockSection[m_sectionIndex].m_itemRects[m_index];
        drawHighLight(true);
        // The status line shows the profile prefix followed by the symbol, the same text mouseUp
        // turns into a URL.
        m_ticker.showStatus(m_companyProfileURL+ 
                                m_stockSection[m_sectionIndex].m_stockItems[m_index].m_symbol);        
    }
    
    public boolean mouseMove(Event evt, int x, int y) {
        m_mouseX = x;
        m_mouseY = y;
        // Work is done only when the hovered item changes, so the outline is not redrawn on every
        // move.
        if (m_index != getMouseOverItem(x, y)) {
            updateHighLight(m_mouseX, m_mouseY);
        }
        return true;
    }

    public boolean mouseUp(Event evt, int x, int y) {
        // As in updateHighLight, the item rectangles match the panel only while paused.
        if (!m_ticker.m_pause) 
            return true;
        m_index = getMouseOverItem(x, y);
        if (m_index < 0) {
            return true;
        }        
        URL url;
        try {
            // The URL is the profile prefix plus the symbol, resolved against the code base and
            // opened in the ticker's target frame. A malformed URL is ignored.
            url = new URL(m_ticker.getCodeBase(), m_companyProfileURL + 
                              m_stockSection[m_sectionIndex].m_stockItems[m_index].m_symbol);
            if (url != null) {
                m_ticker.getAppletContext().showDocument(url, m_ticker.m_target);
            }
        } catch (Exception ex) {
        }
        return true;
    }
    
    public boolean mouseExit(Event evt, int x, int y) {
        m_mouseX = -1;
        m_mouseY = -1;
        if (m_highLightRect != null) {
            drawHighLight(false);
            m_highLightRect = null;
        }
        m_highLightRect = null;
        m_index = -1;
        // Returning false marks the event as not handled.
        return false;
    }
    
    /**
     * Returns the first row that contains the point and whose item allows links, so NOLINK items
     * are never hit.
     */
    private int getMouseOverItem(int x, int y) {
        if (x < 0 || y < 0) {
            return -1;
        }
        for (int i=0; i < m_stockSection[m_sectionIndex].m_itemRects.length; i++) {
            if (m_stockSection[m_sectionIndex].m_itemRects[i].inside(x, y) &&
                m_stockSection[m_sectionIndex].m_stockItems[i].m_link) {
                return i;
            }
        }
        return -1;
    }

    private String getItemURL(int index) {
        return m_stockSection[m_sectionIndex].m_stockItems[index].m_symbol;
    }

    /**
     * Each section adds its symbols with a trailing comma, for example "IBM,MSFT,AAPL,".
     */
    private String getSymbols() {
        String ret = "";
        for (int i=0; i < m_stockSection.length; i++) {
            ret += m_stockSection[i].getSymbols();
        }
        return ret;
    }
    
    /**
     * Records are delimited by "<BR>", and text before the first marker or after the last is
     * dropped. Records fill items of section 0, then section 1, and so on, so they must come back
     * in getSymbols order. With sections of 2 and 1 items they go to (0,0), (0,1), (1,0). Messages
     * shorter than 7 characters are rejected.
     */
    private boolean parseMessage(String message) {
        if (message.length() < 7) {
            return false;
        }
        int index = message.indexOf("<BR>");
        int i=0; 
        int j=0;
        while (index >= 0) {
            message = message.substring(index+4);
            index = message.indexOf("<BR>");
            if (index < 0) {
                break;
            }
            String tmp = message.substring(0, index).trim();
            m_stockSection[j].m_stockItems[i].parseMessage(tmp);
            if (i >= m_stockSection[j].m_stockItems.length-1) {
                i = 0;
                j++;
            } else {
                i++;
            }
        }
        return true;
    }
    
    public void readStockData() {     
        String args = "&MaxTicks=0&ticker="+getSymbols();
        String str = postCGI(m_dataURL, args);
        // A null response, after an error or an empty reply, leaves every item's values unchanged.
        if (str != null) { 
            parseMessage(str);
        }
    }
    
    /**
     * The body is written only when str is non-null, so the constructor's call sends nothing. The
     * method is synchronized, so concurrent calls run one at a time. An empty reply or any
     * exception gives null.
     */
    private synchronized String postCGI(URL url, String str) {
        String ret = "";
        try {
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            if (str != null) {
                PrintStream ps =
                    new PrintStream(conn.getOutputStream());
                ps.print(str);
                ps.close();
            }

            try (DataInputStream dis = 
                new DataInputStream(conn.getInputStream())) {
                String tmp;
                for (tmp  = dis.readLine(); tmp != null; tmp = dis.readLine()) {
                    // Lines are joined without separators, so records rely on the "<BR>" markers
                    // rather than on newlines.
                    ret += tmp;
                }
            }

            if (ret.length() < 1) {
                return null;
            }
            return ret;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    } 
}
