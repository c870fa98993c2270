/*
 * Tests the graphview applet outside a browser. applet builds one from name and value pairs,
 * passes them through proxy AppletStub and AppletContext objects, then calls init. shown places
 * the applet in a Frame so that painting happens on the AWT event thread. Drawing is checked by
 * rendering into BufferedImages and counting pixels of given colors. settle and click use
 * invokeAndWait, so assertions run only after queued events are handled, and close disposes the
 * Frame after each test.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

// Plays the applet container's part: params through an AppletStub, a Frame under the X display.
class graphviewTest {
	/**
	 * Set only by shown; tests that draw straight into an image leave it null, which close checks.
	 */
	Frame frame;

	/**
	 * Parameters alternate name and value, so an odd count throws ArrayIndexOutOfBoundsException
	 * on the last name. A repeated name keeps its last value.
	 */
	static graphview applet(String... params) {
		Map<String,String> p = new HashMap<>();
		for (int i = 0; i < params.length; i += 2) {
			p.put(params[i], params[i+1]);
		}
		ClassLoader cl = graphviewTest.class.getClassLoader();
		AppletContext context = (AppletContext)Proxy.newProxyInstance(cl, new Class<?>[]{AppletContext.class}, (o, m, a) -> null);
		graphview g = new graphview();
		// Every other stub method returns null, so calling one that returns a primitive would
		// throw NullPointerException on unboxing.
		g.setStub((AppletStub)Proxy.newProxyInstance(cl, new Class<?>[]{AppletStub.class}, (o, m, a) ->
			m.getName().equals("getParameter") ? p.get(a[0]) : m.getName().equals("getAppletContext") ? context : null));
		// init runs after setStub so that it can read the parameters.
		g.init();
		return g;
	}

	// rows 1 and 2 stacked in bar group 1, a line with a negative value, a bar (group 2) on the right axis
	static graphview sample(String... more) {
		String[] p = {"col","4","row","4",
			"M1","1","G1","1","C1","FF0000","D1.1","200","D1.2","100","D1.3","50","D1.4","10",
			"M2","1","G2","1","C2","00C000","D2.1","140","D2.2","20","D2.3","30","D2.4","40",
			"C3","0000FF","D3.1","10","D3.2","-30","D3.3","20","D3.4","5",
			"M4","1","C4","806040","A4","1","D4.1","50","D4.2","60","D4.3","70","D4.4","80",
			"S1.4","1","YT","Amount"};
		// more is placed after the defaults, so a repeated name overrides the sample's value.
		String[] all = new String[p.length + more.length];
		System.arraycopy(p, 0, all, 0, p.length);
		System.arraycopy(more, 0, all, p.length, more.length);
		return applet(all);
	}

	graphview shown(graphview g) throws Exception {
		frame = new Frame();
		frame.setLayout(null);
		frame.add(g);
		frame.setSize(700, 520);
		frame.setVisible(true);
		// The null layout leaves the size to setBounds alone, and settle then waits for the events
		// this causes.
		g.setBounds(0, 0, 640, 480);
		settle();
		return g;
	}

	static void settle() throws Exception {
		// An empty task posted with invokeAndWait returns only after every event queued before it
		// has been dispatched.
		EventQueue.invokeAndWait(() -> {});
	}

	static void click(graphview g, int x, int y) throws Exception {
		// Dispatched on the event thread, as a real click would be, with one click and no
		// modifiers.
		EventQueue.invokeAndWait(() -> g.dispatchEvent(new MouseEvent(g, MouseEvent.MOUSE_CLICKED, 0, 0, x, y, 1, false)));
	}

	static int count(BufferedImage img, Color c) {
		int n = 0;
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				// Alpha is masked off on both sides, so only the RGB channels are compared.
				if ((img.getRGB(x, y) & 0xFFFFFF) == (c.getRGB() & 0xFFFFFF)) n++;
			}
		}
		return n;
	}

	@AfterEach
	void close() {
		if (frame != null) frame.dispose();
	}

	@Test
	void drawsBarsAndLinesOnAScaleFromTheParams() {
		graphview g = sample();
		assertEquals(350f, g.max);	// stacked 200+140=340 rounds up to the step
		assertEquals(50f, g.addv);
		assertTrue(g.min < -30f);
		BufferedImage img = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		g.DrawGraph(img.getGraphics(), new Dimension(640, 480), 0);
		assertTrue(count(img, new Color(0xFF0000)) > 500);
		assertTrue(count(img, new Color(0x00C000)) > 500);
		assertTrue(count(img, new Color(0x0000FF)) > 20);
		assertTrue(count(img, new Color(0x806040)) > 500);
		assertTrue(count(img, Color.lightGray) > 20);	// the greyed item

		graphview s = applet("col","3","row","1","sum","1","D1.1","1","D1.2","2","D1.3","3");
		// With sum set, each column holds a running total: 1, 1+2, 1+2+3.
		assertArrayEquals(new float[]{1f, 3f, 6f}, s.data[0]);

		// a line row first, then a stacked group up and a stacked group down
		graphview st = applet("col","2","row","5","D1.1","10","D1.2","20",
			"M2","1","G2","1","C2","FF0000","D2.1","200","D2.2","100","M3","1","G3","1","C3","00C000","D3.1","150","D3.2","100",
			"M4","1","G4","2","C4","0000FF","D4.1","-100","D4.2","-100","M5","1","G5","2","C5","FF8800","D5.1","-100","D5.2","-100");
		assertEquals(350f, st.max);
		assertEquals(-220f, st.min, 0.01f);
		img = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		st.DrawGraph(img.getGraphics(), new Dimension(640, 480), 0);
		int down = count(img, new Color(0x0000FF));
		// Rows 4 and 5 each add -100 in both columns, so their pixel counts must match within a
		// tenth.
		assertEquals(down, count(img, new Color(0xFF8800)), down / 10);	// equal segments of the stack below zero

		graphview one = applet("col","1","row","1","D1.1","50");
		one.DrawGraph(img.getGraphics(), new Dimension(640, 480), 0);
		assertTrue(count(img, new Color(0x0F0F0F)) > 0);
	}

	@Test
	void redrawsTheImageAtTheNewSizeOnResize() throws Exception {
		graphview g = shown(sample());
		// Before the resize, the image width follows the 640 given by setBounds in shown.
		assertEquals(640, g.offs.getWidth(null));
		g.setSize(400, 300);
		settle();
		assertEquals(400, g.offs.getWidth(null));
		assertEquals(300, g.offs.getHeight(null));
		assertTrue(count((BufferedImage)g.offs, new Color(0xFF0000)) > 200);

		g.stop();	// the container stops, then starts the applet again
		g.start();
		g.th.join();
		assertTrue(count((BufferedImage)g.offs, new Color(0xFF0000)) > 200);
		g.stop();
		// The image must also be redrawn at the new size after stop.
		g.setSize(500, 400);
		settle();
		assertTrue(count((BufferedImage)g.offs, new Color(0xFF0000)) > 200);
	}

	@Test
	void printsTheGraphInsideThePageMarginsWithoutTheButton() {
		graphview g = sample();
		BufferedImage page = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
		Graphics pg = page.getGraphics();
		pg.setColor(Color.white);
		pg.fillRect(0, 0, 612, 792);
		// Passing 1 instead of 0 draws for a page.
		g.DrawGraph(pg, new Dimension(612, 792), 1);
		assertTrue(count(page, new Color(0xFF0000)) > 500);
		assertNull(g.b1);
		assertEquals(0, count(page, new Color(150, 150, 150)));
		for (int y = 0; y < 792; y++) {
			for (int x = 0; x < 612; x++) {
				// Every pixel outside the margins read back from the applet must stay white.
				boolean inside = x >= g.XXmag1 && x < 612 - g.XXmag2 && y >= g.YYmag2 && y < 792 - g.YYmag1;
				assertTrue(inside || page.getRGB(x, y) == Color.white.getRGB(), "ink at " + x + "," + y);
			}
		}
	}

	@Test
	void clickOnTheLastLegendEntryHighlightsItsRow() throws Exception {
		graphview g = shown(sample());
		BufferedImage img = (BufferedImage)g.offs;
		Color bright = new Color(153, 115, 76);	// 806040 * 1.2
		// The count is zero before the click, so any later count comes from the highlight alone.
		// Each channel is times 1.2, truncated: 128 gives 153, 96 gives 115, 64 gives 76.
		assertEquals(0, count(img, bright));
		// With rows 4, y is 8 font sizes minus half a font size below the top margins, which lands
		// on the last legend entry.
		click(g, g.t1.x + 2 * g.FONTSIZE, g.YYmag2 + g.Ymag2 + g.FONTSIZE * 2 * g.rows - g.FONTSIZE / 2);
		assertTrue(count(img, bright) > 500);
	}

	@Test
	void clickInTheTableHighlightsACellAndBelowItRedraws() throws Exception {
		graphview g = shown(sample("table","1"));
		// cx is the middle of the second column, one and a half column widths right of the left
		// offsets. top is three font sizes under the border.
		int cx = (int)(g.Xmag1 + g.XXmag1 + g.xWidth * 1.5), top = g.YBORD + g.FONTSIZE * 3;
		assertNotEquals(0x806040, ((BufferedImage)g.offs).getRGB(cx, top) & 0xFFFFFF);
		click(g, cx, top + g.FONTSIZE / 2);
		assertEquals(0x806040, ((BufferedImage)g.offs).getRGB(cx, top) & 0xFFFFFF);
		// This point lies one pixel past rows font sizes below the border, and a click there must
		// clear the cell's color.
		click(g, cx, g.YBORD + g.FONTSIZE * g.rows + 1);
		assertNotEquals(0x806040, ((BufferedImage)g.offs).getRGB(cx, top) & 0xFFFFFF);
	}
}
