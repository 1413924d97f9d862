/*
 * Tests the ticker applet end to end against a loopback HTTP server that is started once for the
 * class. Each test calls open, which wires a proxy stub to the applet, adds the applet to a frame
 * that is made displayable but not shown, and runs init. Tests that need the scrolling thread show
 * the frame and call start; the others step the scroll by hand through pause or scrollNewsStock.
 * The static quote table and header are reset before each test and read by the server on every
 * post, so a test can change a quote and then make the applet read it again.
 */
package selriren.news.stockTickerII;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the applet as its host does: inside a displayable Frame, with a stub for parameters, the
 * code base, images, the status line and links. The code base is a loopback server that serves the
 * data file and two arrow images and answers the quote request.
 */
public class StockTickerIITest {
    /**
     * Records are split on '#', each "section=symbol~flag~name~flag~link word"; the trailing Tech
     * record follows Energy, so it forms a third section. DDD gets no quote in setQuotes, so its
     * reply carries the symbol alone.
     */
    static final String DATA = "Tech=AAA~Y~Alpha~Y~LINK#Tech=BBB~Y~Beta~n~NOLINK#"
            + "Energy=CCC~N~Gamma~Y~LINK#Energy=DDD~Y~Delta~Y~LINK#Tech=EEE~Y~Epsilon~Y~LINK#";
    static HttpServer server;
    static URL codeBase;
    /**
     * Paths served as stored; a request for any other path is answered as a quote post.
     */
    static final Map<String, String> files = new HashMap<>();
    static final Map<String, String> quotes = new HashMap<>();
    /**
     * Bodies of the quote posts in arrival order, cleared before each test.
     */
    static final List<String> requests = new ArrayList<>();
    /**
     * Text sent ahead of the first "<BR>" record marker; an empty header makes the reply begin
     * with the marker.
     */
    static String header;

    Frame frame;
    StockTickerII ticker;
    String status;
    String shown;

    /**
     * With the symbol prefixed, tab splitting puts the symbol at index 0, current at index 8 and
     * previous at index 10, the 9th and 11th fields.
     */
    static String record(String current, String previous) {
        return "\t1\t2\t3\t4\t5\t6\t7\t" + current + "\t9\t" + previous;
    }

    /**
     * ISO-8859-1 maps each byte to one char and back, so the GIF bytes survive the String round
     * trip through the server's getBytes. Height is fixed at 9; width varies, so the up arrow is 9
     * wide and the down arrow 5.
     */
    static String gif(int width) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, 9, BufferedImage.TYPE_INT_RGB), "gif", out);
        return out.toString("ISO-8859-1");
    }

    @BeforeClass
    public static void startServer() throws Exception {
        files.put("/data/stockTicker.dat", DATA);
        files.put("/up.gif", gif(9));
        files.put("/down.gif", gif(5));
        // Port 0 lets the system pick a free port; the code base is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String reply = files.get(ex.getRequestURI().getPath());
            if (reply == null) {
                String body = new String(ex.getRequestBody().readAllBytes(), "ISO-8859-1");
                requests.add(body);
                reply = header;
                // The index plus 7 skips "ticker=". split drops the empty string after the
                // trailing comma, so "AAA,BBB,CCC,DDD,EEE," yields five symbols, each echoed in
                // front of its record or alone.
                for (String symbol : body.substring(body.indexOf("ticker=") + 7).split(",")) {
                    reply += "<BR>\n" + symbol + quotes.getOrDefault(symbol, "");
                }
                reply += "<BR>";
            }
            byte[] bytes = reply.getBytes("ISO-8859-1");
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        codeBase = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void setQuotes() {
        // The collections are static and shared across tests, and tests overwrite entries, so they
        // are restored before each test.
        requests.clear();
        header = "quotes";
        quotes.put("AAA", record("10.5", "10.25"));
        quotes.put("BBB", record("12.34567", "12.5"));
        quotes.put("CCC", record("7", "6.5"));
        quotes.put("EEE", record("3.25", "3.25"));
    }

    @After
    public void close() {
        // The thread is stopped before the frame is disposed, so it does not keep scrolling into a
        // disposed component.
        ticker.stop();
        frame.dispose();
    }

    /** Makes the applet as the host does, its parameters given as name, value pairs. */
    StockTickerII open(String... params) {
        // "quotes" is not a served file, so the applet's post to it reaches the quote branch.
        // Pairs passed in override these defaults.
        Map<String, String> values = new HashMap<>(Map.of("Data URL", "quotes", "up_arrow_image", "up.gif",
                "down_arrow_image", "down.gif", "company_profile_cgi", "profile?s=", "pause interval", "1"));
        for (int i = 0; i < params.length; i += 2) {
            values.put(params[i], params[i + 1]);
        }
        // One proxy serves as both stub and context. getAppletContext returns the proxy itself, so
        // status text and shown documents land in the fields status and shown; other calls return
        // null.
        Object stub = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AppletStub.class, AppletContext.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getParameter": return values.get(args[0]);
                        case "getCodeBase": return codeBase;
                        case "getAppletContext": return proxy;
                        case "getImage": return Toolkit.getDefaultToolkit().createImage((URL) args[0]);
                        case "showStatus": status = (String) args[0]; return null;
                        case "showDocument": shown = args[0] + " " + args[1]; return null;
                        default: return null;
                    }
                });
        ticker = new StockTickerII();
        ticker.setStub((AppletStub) stub);
        frame = new Frame();
        frame.setLayout(null);
        frame.setSize(400, 200);
        frame.add(ticker);
        // addNotify makes the frame and applet displayable without showing them, which
        // Component.createImage needs to return an off-screen image during init.
        frame.addNotify();
        ticker.setSize(300, 100);
        ticker.init();
        return ticker;
    }

    /** Scrolls until the first section fills the view and the ticker pauses. */
    StockPanel pause() {
        StockPanel panel = ticker.m_stockPanel;
        // m_pause is set by the panel when a section comes fully into view.
        while (!ticker.m_pause) {
            panel.scrollNewsStock();
        }
        return panel;
    }

    void mouse(int id, int x, int y) {
        // Click count 1, not a popup trigger, with the event's source set to the panel.
        ticker.m_stockPanel.dispatchEvent(new MouseEvent(ticker.m_stockPanel, id, 0, 0, x, y, 1, false));
    }

    static boolean has(Object image, int rgb) {
        BufferedImage img = (BufferedImage) image;
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                // The mask drops the alpha byte before comparing.
                if ((img.getRGB(x, y) & 0xffffff) == rgb) {
                    return true;
                }
            }
        }
        return false;
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        boolean ok = false;
        // Polls up to 1500 times at 10 ms, about 15 seconds, before the assertion fails.
        for (int i = 0; i < 1500 && !(ok = done.getAsBoolean()); i++) {
            Thread.sleep(10);
        }
        assertTrue(ok);
    }

    @Test
    public void startReadsSectionsAndShowsTheFirst() {
        StockPanel panel = open().m_stockPanel;
        assertEquals(3, panel.m_stockSection.length);
        assertEquals("Tech", panel.m_stockSection[0].m_sectionName);
        assertEquals("Energy", panel.m_stockSection[1].m_sectionName);
        // A name seen again later starts a section of its own.
        assertEquals("Tech", panel.m_stockSection[2].m_sectionName);
        assertEquals(1, panel.m_stockSection[2].m_stockItems.length);
        assertEquals(0, panel.m_sectionIndex);
        // The second item of the first section has its rectangle laid out at init.
        assertNotNull(panel.m_stockSection[0].m_itemRects[1]);
        // init already drew the first section in the foreground color.
        assertTrue(has(panel.m_offImage1, StockSection.m_fgColor.getRGB() & 0xffffff));
    }

    @Test
    public void quotesArePostedAndShownInFileOrder() {
        StockSection[] sections = open().m_stockPanel.m_stockSection;
        // A single post lists every symbol in file order, each followed by a comma.
        assertEquals(List.of("&MaxTicks=0&ticker=AAA,BBB,CCC,DDD,EEE,"), requests);
        StockItem a = sections[0].m_stockItems[0];
        assertEquals("Alpha (AAA)  ", a.m_nameStr);
        assertEquals("10.500", a.m_currentStr);
        // 10.5 - 10.25 = 0.25, shown signed to three places.
        assertEquals("+0.250", a.m_changeStr);
        assertEquals("BBB  ", sections[0].m_stockItems[1].m_nameStr);
        assertEquals("Gamma  ", sections[1].m_stockItems[0].m_nameStr);
        // DDD's reply is the bare symbol.
        assertEquals("Invalid Stock", sections[1].m_stockItems[1].m_nameStr);
        assertEquals("No Data", sections[1].m_stockItems[1].m_currentStr);
        assertEquals("3.250", sections[2].m_stockItems[0].m_currentStr);

        // A reply may begin with the record marker.
        header = "";
        quotes.put("AAA", record("11", "10.5"));
        // Posts again and updates the existing items in place.
        ticker.m_stockPanel.readStockData();
        assertEquals("11.000", a.m_currentStr);
    }

    @Test(timeout = 20000)
    public void itemFlagsFormattingAndArrows() {
        StockItem item = new StockItem("BBB~Y~Beta~n~NOLINK");
        assertFalse(item.m_link);
        item.parseMessage("BBB" + record("12.34567", "12.5"));
        assertEquals("BBB  ", item.m_nameStr);
        // 12.34567 shows as 12.345, cut rather than rounded; the change 12.34567 - 12.5 = -0.15433
        // shows as -0.154.
        assertEquals("12.345", item.m_currentStr);
        assertEquals("-0.154", item.m_changeStr);
        // A record holding only the symbol clears the values but keeps the name.
        item.parseMessage("BBB");
        assertEquals("BBB  ", item.m_nameStr);
        assertEquals("No Data", item.m_currentStr);
        assertEquals("", item.m_changeStr);

        item = new StockItem("CCC~N~Gamma~N~LINK");
        item.parseMessage("CCC" + record("7", "7"));
        assertEquals("Gamma  ", item.m_nameStr);
        assertEquals("7.000", item.m_currentStr);
        // Equal values still show a sign.
        assertEquals("+0.000", item.m_changeStr);

        open();
        // 9 is the width of up.gif from gif(9), not the 5 of down.gif.
        assertEquals(9, StockSection.m_arrowWidth);
        // An arrow image that fails to load does not hold up the start.
        close();
        // close runs here and again after the test, on the second applet.
        assertNotNull(open("up_arrow_image", "missing.gif").m_stockPanel.m_offImage1);
    }

    @Test
    public void scrollPausesOnEachSectionAndWraps() throws Exception {
        open("scroll type", "H");
        // 296 is 4 less than the applet width of 300; the vertical case gives 96 from the height
        // of 100.
        assertEquals(296, StockPanel.m_drawAreaLength);
        frame.setVisible(true);
        // Starts with section 0 shown; the callback appends each change of index.
        List<Integer> shownSections = new ArrayList<>(List.of(0));
        long started = System.currentTimeMillis();
        ticker.start();
        waitFor(() -> {
            int index = ticker.m_stockPanel.m_sectionIndex;
            if (index != shownSections.get(shownSections.size() - 1)) {
                shownSections.add(index);
            }
            return shownSections.size() == 4;
        });
        assertEquals(List.of(0, 1, 2, 0), shownSections);
        // Three pauses with a pause interval of 1 must take at least 3000 ms.
        assertTrue(System.currentTimeMillis() - started >= 3000);
    }

    @Test
    public void verticalScrollStopsAtTheHeightOncePerSection() {
        StockPanel panel = open("scroll type", "V").m_stockPanel;
        assertEquals(96, StockPanel.m_drawAreaLength);
        panel.scrollNewsStock();
        // One step advances the position by 5.
        assertEquals(5, panel.m_stockPos);
        List<Integer> paused = new ArrayList<>();
        while (paused.size() < 4) {
            panel.scrollNewsStock();
            if (ticker.m_pause) {
                assertEquals(96, panel.m_stockPos);
                paused.add(panel.m_sectionIndex);
                // No thread runs, so the pause is cleared by hand to go on scrolling.
                ticker.m_pause = false;
            }
        }
        assertEquals(List.of(0, 1, 2, 0), paused);
    }

    @Test
    public void refreshPostsAgainAtThePause() throws Exception {
        open("refresh minutes", "0");
        StockItem a = ticker.m_stockPanel.m_stockSection[0].m_stockItems[0];
        // Changed after init's first read, so the new value can arrive only through a repost by
        // the running thread.
        quotes.put("AAA", record("11", "10.5"));
        assertEquals("10.500", a.m_currentStr);
        frame.setVisible(true);
        ticker.start();
        waitFor(() -> "11.000".equals(a.m_currentStr));
        // 11 - 10.5 = 0.5.
        assertEquals("+0.500", a.m_changeStr);
    }

    @Test
    public void hoverDrawsTheBorderAndBoxesLinkedStocks() {
        open("mouseover_highlight_color", "FF0000", "mouseover_highlight_thickness", "3");
        StockPanel panel = pause();
        Rectangle[] rects = panel.m_stockSection[0].m_itemRects;
        mouse(MouseEvent.MOUSE_ENTERED, 1, 1);
        BufferedImage shot = new BufferedImage(300, 100, BufferedImage.TYPE_INT_RGB);
        ticker.paint(shot.getGraphics());
        // A thickness of 3 paints columns 0 to 2 red; column 3 is the white background.
        assertEquals(0xff0000, shot.getRGB(2, 50) & 0xffffff);
        assertEquals(0xffffff, shot.getRGB(3, 50) & 0xffffff);

        // After the pause the rectangles match the view, so a point inside one hits that item.
        mouse(MouseEvent.MOUSE_MOVED, rects[0].x + 5, rects[0].y + 5);
        assertEquals(rects[0], panel.m_highLightRect);
        // The status shows the profile parameter with the symbol appended.
        assertEquals("profile?s=AAA", status);
        // BBB is NOLINK: never boxed.
        mouse(MouseEvent.MOUSE_MOVED, rects[1].x + 5, rects[1].y + 5);
        assertNull(panel.m_highLightRect);

        mouse(MouseEvent.MOUSE_MOVED, rects[0].x + 5, rects[0].y + 5);
        mouse(MouseEvent.MOUSE_EXITED, -1, -1);
        assertNull(panel.m_highLightRect);
        assertFalse(ticker.m_mouseOver);
    }

    @Test
    public void highlightIsOffUnlessOne() {
        open("mouseover_highlight", "0");
        mouse(MouseEvent.MOUSE_ENTERED, 1, 1);
        // With the highlight parameter 0, entering leaves m_mouseOver false.
        assertFalse(ticker.m_mouseOver);
    }

    @Test
    public void clickShowsTheProfileOfALinkedStock() {
        open();
        Rectangle[] rects = ticker.m_stockPanel.m_stockSection[0].m_itemRects;
        // While scrolling, the rectangles do not match the view.
        mouse(MouseEvent.MOUSE_RELEASED, rects[0].x + 5, rects[0].y + 5);
        assertNull(shown);
        pause();
        // BBB is NOLINK, so releasing over it shows nothing.
        mouse(MouseEvent.MOUSE_RELEASED, rects[1].x + 5, rects[1].y + 5);
        assertNull(shown);
        mouse(MouseEvent.MOUSE_RELEASED, rects[0].x + 5, rects[0].y + 5);
        // The profile link is resolved against the code base and opened in the _top target.
        assertEquals(codeBase + "profile?s=AAA _top", shown);
    }

    @Test
    public void colorsAndFontComeFromParameters() {
        open("bg_color", "000080", "font_color", "FFFF00", "stock_font", "Serif,12,BOLD");
        Object image = ticker.m_stockPanel.m_offImage1;
        // Pixel (0,0) shows the background color.
        assertEquals(0x000080, ((BufferedImage) image).getRGB(0, 0) & 0xffffff);
        assertTrue(has(image, 0xffff00));
        // The parameter splits into name, size and style.
        assertEquals(new Font("Serif", Font.BOLD, 12), StockSection.m_stockFont);
    }

    @Test
    public void stopEndsTheThreadAndStartBeginsAnother() throws Exception {
        open();
        frame.setVisible(true);
        ticker.start();
        Thread first = ticker.m_thread;
        ticker.stop();
        // Waits up to two seconds for the old thread to end.
        first.join(2000);
        assertFalse(first.isAlive());
        assertNull(ticker.m_thread);
        ticker.start();
        assertTrue(ticker.m_thread.isAlive());
        // start creates a new thread rather than reusing the stopped one.
        assertTrue(ticker.m_thread != first);
    }
}
