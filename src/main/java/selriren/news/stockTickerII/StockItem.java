/*
 * Holds one ticker entry. Its configuration comes once from a tilde-separated line of the data
 * file, and its quote fields come from a tab-separated quote record. parseMessage can run
 * repeatedly and rebuilds the name, current and change strings that StockSection draws.
 * formatNumber pads or cuts a decimal string to a fixed number of fraction digits, without
 * rounding.
 */
package selriren.news.stockTickerII;

import java.math.BigDecimal;
import java.util.StringTokenizer;

class StockItem {
    String  m_symbol, m_name; 
    String  m_currentStr, m_changeStr, m_nameStr;
    double  m_current, m_change;
    boolean m_showSymbol = true;
    boolean m_showName = true;
    boolean m_link = true;
    
    /**
     * Needs at least five "~" tokens in this order: symbol, symbol toggle, name, name toggle, link
     * flag. Fewer tokens throw NoSuchElementException. Only "N" in any case turns a toggle off,
     * and only "NOLINK" in any case turns the link off. For example "IBM~Y~Intl Business~N~link"
     * shows the symbol but not the name.
     */
    public StockItem(String data) {
        StringTokenizer  st = new StringTokenizer(data, "~");
        m_symbol = st.nextToken();
        String toggle = st.nextToken().toUpperCase();
        if (toggle.equals("N")) {
            m_showSymbol = false;
        }
        m_name = st.nextToken();
        toggle = st.nextToken().toUpperCase();
        if (toggle.equals("N")) {
            m_showName = false;
        }
        String link = st.nextToken().trim().toUpperCase();
        if (link.equals("NOLINK")) {
            m_link = false;
        }
    }        
    
    /**
     * Token index 8 is the current price and index 10 is a reference value, and the change is
     * their difference. For example 101.5 and 100 give a change of 1.5, shown as "+1.500".
     */
    public void parseMessage(String mesg) {
        StringTokenizer strTokenizer = new StringTokenizer(mesg, "\t");
        try {
            for (int j=0; j < 8; j++) {
                strTokenizer.nextToken(); // skip 8 items
            }

            m_current = Double.valueOf(strTokenizer.nextToken()).doubleValue();
            strTokenizer.nextToken();
            double tmp = Double.valueOf(strTokenizer.nextToken()).doubleValue();
            m_change = m_current - tmp;
            // With both flags set the result is "Name (SYM)", and with only the symbol set it is
            // "SYM". Otherwise the name alone is shown, even when m_showName is false.
            m_nameStr = m_name + "  ";
            if (m_showName && m_showSymbol) {
                m_nameStr = m_name + " (" + m_symbol + ")  ";
            } else if (m_showSymbol) {
                m_nameStr = m_symbol + "  ";
            }
            m_changeStr = ((m_change >= 0.0) ? "+"+formatNumber(m_change, 3) : formatNumber(m_change, 3));
            m_currentStr = formatNumber(m_current, 3);
        } catch (Exception ex) {
            // A missing or non-numeric field lands here. An earlier name string is kept, so only
            // the numbers become "No Data".
            if (m_nameStr == null) {
                m_nameStr = "Invalid Stock";
            }
            m_currentStr = "No Data";
            m_changeStr = "";
        }
    }
    
    /**
     * Cuts rather than rounds: 1.23456 with 3 digits gives "1.234", and 2.5 gives "2.500".
     */
    private String formatNumber(double d, int fractionDigits) {
        // toPlainString keeps exponent notation out, so a large value such as 1.0E10 arrives
        // without a point and takes the padding branch.
        String str = BigDecimal.valueOf(d).toPlainString();
        int index = str.indexOf(".");
        if (index < 0) {
            if (fractionDigits == 0) {
                return str;
            }
            String ret = str + ".";
            for (int i=0; i < fractionDigits; i++) {
                ret += "0";
            }
            return ret;
        } else if (fractionDigits == 0) {
            return str.substring(0, index);
        } else {
            // A negative difference is the number of trailing characters to cut off, and a
            // positive one is the number of zeros to append.
            int tmp = fractionDigits - str.substring(index+1).length();
            String ret;
            if (tmp < 0 ) {
                ret = str.substring(0, str.length()+tmp);
            } else if (tmp > 0) {
                ret = str;
                for (int i=0; i < tmp; i++) {
                    ret += "0";
                }
            } else {
                ret = str;
            }
            return ret;
        }
    }
}
