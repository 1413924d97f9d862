/*
 * Lays out one named group of stock items in an off-screen image and records each item's row
 * rectangle for mouse hit tests. Colors, fonts, arrow images and the drawing size are static and
 * shared by every section. StockPanel sets m_Width and m_Height and calls init before any
 * drawOffImage. drawOffImage first measures all items to centre a block of aligned columns, then
 * draws an underlined header and one row per item.
 */
package selriren.news.stockTickerII;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;
import java.net.URL;

class StockSection {
    static Color  m_fgColor = Color.black;
    static Color  m_bgColor = Color.white;
    static Color  m_lineColor = Color.black;
    static Font   m_nameFont = new Font("Arial", Font.BOLD, 11);
    static Font   m_stockFont = new Font("Arial", Font.PLAIN, 10);
    static int    m_arrowWidth;
    static int    m_Width;
    static int    m_Height;

    int        m_gapX = 10;
    int        m_gapY = 4;
    int        m_itemIndex;
    StockItem[] m_stockItems;
    static Image  m_upImage;
    static Image  m_downImage;

    String     m_sectionName;
    Rectangle[] m_itemRects;

    public StockSection(String name) {
        m_sectionName = name;
    }

    /**
     * Any exception is printed and leaves m_arrowWidth unchanged (0 at first); an up image that
     * fails to load gives -1. The width of the first image is used for both arrows.
     */
    public static void init(StockTickerII ticker) {
        // Taken from the ticker so the image fill matches the panel background.
        m_bgColor = ticker.m_bgColor;

        try {
            m_upImage = ticker.getImage( new URL(ticker.getCodeBase(), ticker.getParameter("up_arrow_image")));
            m_downImage = ticker.getImage( new URL(ticker.getCodeBase(), ticker.getParameter("down_arrow_image")));

            // This spins until each image is fully prepared or has failed to load.
            while (!ticker.prepareImage(m_upImage, null)
                   && (ticker.checkImage(m_upImage, null) & ImageObserver.ERROR) == 0) {
            }
            while (!ticker.prepareImage(m_downImage, null)
                   && (ticker.checkImage(m_downImage, null) & ImageObserver.ERROR) == 0) {
            }

            m_arrowWidth = m_upImage.getWidth(null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Every item must have been parsed at least once so that its three display strings are
     * non-null. m_itemRects must be as long as m_stockItems.
     */
    public void drawOffImage(Graphics graphic) {
        // setup fonts
        graphic.setFont(m_stockFont);
        FontMetrics fontMetrics = graphic.getFontMetrics();
        int lineHeight = fontMetrics.getHeight();
        int lineSpace = fontMetrics.getAscent();

        graphic.setColor(m_bgColor);
        graphic.fillRect(0, 0, m_Width, m_Height);
        graphic.setColor(m_fgColor);

        int maxWidth = 0;
        int maxNameWidth = 0;
        int maxCurrentWidth = 0;
        for (int i=0; i < m_stockItems.length; i++) {
            int tmp = fontMetrics.stringWidth(m_stockItems[i].m_nameStr);
            if (tmp > maxNameWidth) {
                maxNameWidth = tmp;
            }
            tmp = fontMetrics.stringWidth(m_stockItems[i].m_currentStr);
            if (tmp > maxCurrentWidth) {
                maxCurrentWidth = tmp;
            }        
            // Uses the running maxima. With name widths 50 and 80, current widths 30 and 20,
            // change widths 40 and 25, an arrow of 10 and a gap of 10, the rows give 150 and 165,
            // so maxWidth is 165.
            tmp = maxNameWidth + maxCurrentWidth +
                fontMetrics.stringWidth(m_stockItems[i].m_changeStr) + 
                m_arrowWidth + 2*m_gapX;
            if (tmp > maxWidth) {
                maxWidth = tmp;
            }
        }
        // Centres the block by integer division: 300 less 165 gives 67. Content wider than the
        // image gives a negative start.
        int posX = (m_Width - maxWidth)/2;
        int originX = posX;
        // The header baseline sits 2 pixels below the top, measured with the stock font's ascent.
        int originY = 2 + fontMetrics.getAscent();
        // draw section info 
        graphic.setFont(m_nameFont);
        FontMetrics f = graphic.getFontMetrics();
        graphic.drawString(m_sectionName, posX, originY);
        // The underline is placed one descent below the header baseline and reaches one pixel past
        // the text on each side.
        originY += f.getDescent();
        graphic.setColor(m_lineColor);
        graphic.drawLine(posX-1, originY, 
                         posX+f.stringWidth(m_sectionName)+1, originY);
        
        // draw stock items
        graphic.setFont(m_stockFont);
        graphic.setColor(m_fgColor);
        originY += (lineHeight+m_gapY);
        for (int i=0; i < m_stockItems.length; i++) {
            // The row rectangle runs from 2 pixels left of the block to the mirror point on the
            // right. Vertically it covers the line height plus the gap, centred on the row, in
            // image coordinates.
            m_itemRects[i] = new Rectangle(posX-2,originY-lineSpace-
                                           m_gapY/2, 
                                           m_Width-2*posX+4, lineHeight+m_gapY);
            graphic.drawString(m_stockItems[i].m_nameStr, posX, originY);
            // Current values start after the widest name, the arrow after the widest current value
            // plus a gap, and the change after the arrow width plus a gap. A zero change draws no
            // arrow but keeps its slot.
            posX += maxNameWidth; 
            graphic.drawString(m_stockItems[i].m_currentStr, posX, originY);

            posX += (maxCurrentWidth + m_gapX);
            if (m_stockItems[i].m_change > 0.0) {
                graphic.drawImage(m_upImage, posX, originY-lineSpace, null);
            } else if (m_stockItems[i].m_change < 0.0) {
                graphic.drawImage(m_downImage, posX, originY-lineSpace, null);
            }
            posX += (m_arrowWidth + m_gapX);        
            graphic.drawString(m_stockItems[i].m_changeStr, posX, originY);
            
            originY += (lineHeight+m_gapY);
            posX = originX;
        }
    }

    public String getSymbols() {
        String ret = "";
        // Every symbol, the last one included, is followed by a comma.
        for (int i=0; i <  m_stockItems.length; i++) {
            ret += (m_stockItems[i].m_symbol + ",");
        }
        return ret;
    }

    /**
     * Uses the same "<BR>" splitting as StockPanel but fills only this section's items in order,
     * so it expects no more records than items.
     */
    public boolean parseMessage(String message) {
        if (message.length() < 7) {
            return false;
        }
        int index = message.indexOf("<BR>");
        int i=0;
        while (index >= 0) {
            message = message.substring(index+4);
            index = message.indexOf("<BR>");
            if (index < 0) {
                break;
            }
            String tmp = message.substring(0, index).trim();
            m_stockItems[i].parseMessage(tmp);
            i++;
        }
        return true;
    }
}
