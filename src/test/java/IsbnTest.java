/*
 * Runs a MIDlet inside a headless emulator host under JUnit, and routes its HTTP fetches through
 * the JDK proxy properties to local servers: the catalogue server IsbnNu, started once per class
 * on a free port, or sockets that single tests set up. Each test starts the MIDlet afresh and
 * reads its screens through DisplayAccess. It fires commands by reading the MIDlet's private
 * Command fields by reflection, then polls until the shown screen changes. Tests that repoint the
 * proxy port rely on the per-test setup to restore it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The MIDlet's jobs, run by the host with no display, against the isbn.nu stand-in.
 */
public class IsbnTest
{
	/**
	 * The catalogue server's port, kept as a string because it goes straight into the proxyPort
	 * property.
	 */
	private static String port;
	private MIDlet midlet;

	@BeforeClass
	public static void startStandIn() throws Exception
	{
		// Port 0 lets the OS pick any free port, and the real port is read back from the bound
		// address.
		port = String.valueOf(IsbnNu.start(0).getAddress().getPort());
		// Only the host is fixed here, because proxyPort changes from test to test.
		System.setProperty("http.proxyHost", "localhost");
	}

	/** Start the MIDlet in the host and wait for its first screen. */
	@Before
	public void startMIDlet() throws Exception
	{
		// Reset before each test, since some tests aim proxyPort at their own socket and a later
		// test would otherwise reach a closed or silent port.
		System.setProperty("http.proxyPort", port);
		Headless.main(new String[] {"isbn"});
		midlet = MIDletBridge.getCurrentMIDlet();
		waitFor(display(), null);
	}

	/** The host shows screens a moment later: wait, five seconds at most, until it shows another. */
	private Displayable waitFor(DisplayAccess access, Displayable before) throws Exception
	{
		// 500 rounds of 10 ms make the five seconds. The loop also ends once the MIDlet's context
		// is gone, as after exit. On timeout it returns the unchanged screen, and the caller's
		// cast or assertion then fails.
		for (int i = 0; i < 500 && MIDletBridge.getMIDletContext(midlet) != null && access.getCurrent() == before; i++)
		{
			Thread.sleep(10);
		}
		return access.getCurrent();
	}

	private DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** Pick one of the MIDlet's commands, as the user's key press does, and wait for the screen it brings. */
	private Displayable pick(String command) throws Exception
	{
		DisplayAccess access = display();
		// Captured before pressing, since a screen that changed quickly would otherwise look like
		// the old one, and the wait would run its full five seconds.
		Displayable before = access.getCurrent();
		press(command);
		return waitFor(access, before);
	}

	private void press(String command) throws Exception
	{
		// The command string must match a field name declared in the MIDlet's own class, or
		// NoSuchFieldException is thrown.
		Field field = midlet.getClass().getDeclaredField(command);
		field.setAccessible(true);
		display().commandAction((Command) field.get(midlet), display().getCurrent());
	}

	/**
	 * Assumes the current screen is a Form whose first item is the ISBN TextField.
	 */
	private Displayable go(String isbn) throws Exception
	{
		((TextField) ((Form) display().getCurrent()).get(0)).setString(isbn);
		return pick("goCommand");
	}

	private static List<String> texts(Form form)
	{
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < form.size(); i++)
		{
			// Every item must be a StringItem, or the cast fails. On result pages, store names and
			// prices alternate, e.g. "Half.com:" then "$21.99".
			texts.add(((StringItem) form.get(i)).getText());
		}
		return texts;
	}

	@Test
	public void startShowsTheSearchForm()
	{
		Form form = (Form) display().getCurrent();
		assertEquals("Search by ISBN", form.getTitle());
		assertEquals("Enter ISBN Number", form.get(0).getLabel());
	}

	@Test
	public void goListsEachStoreWithItsPrice() throws Exception
	{
		Form result = (Form) go("0596007124");
		assertEquals("Result Page", result.getTitle());
		assertEquals(Arrays.asList("Half.com:", "$21.99", " AlphaCraze.com:", "$24.50",
				" Powell's Books :", "$26.95", " Alibris.com:", "$27.10", " Books-A-Million:", "$28.00",
				" BN.com:", "$28.45", " Amazon.com:", "$29.70", " Fatbrain.com:", "$31.25"), texts(result));
	}

	@Test
	public void goShowsAPriceOfAHundredDollarsOrMoreWhole() throws Exception
	{
		// A dollar part of three digits, as in 104.95, must come through whole.
		assertEquals(Arrays.asList(" Alibris.com:", "$33.40", " Amazon.com:", "$104.95", " Fatbrain.com:", "$39.95"),
				texts((Form) go("0201633612")));
	}

	/** A link wrapped onto the next line: one line lacks its closing tag, the next starts with it. */
	@Test
	public void goReadsPricesFromWrappedLinks() throws Exception
	{
		HttpServer wrapping = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		wrapping.createContext("/", exchange ->
		{
			// The first link's closing tag starts the next line, so the price "$21.99" ends a line
			// by itself.
			byte[] page = ("<a href=\"http://www.half.com/\" id=\"half\">$21.99\n</a> <a href=\"http://www.amazon.com/\" id=\"amazon\">$29.70</a>\n"
					+ "<p><i>Click a price to buy</i></p>\n").getBytes();
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		wrapping.start();
		System.setProperty("http.proxyPort", String.valueOf(wrapping.getAddress().getPort()));
		assertEquals(Arrays.asList("Half.com:", "$21.99", " Amazon.com:", "$29.70"), texts((Form) go("0596007124")));
		wrapping.stop(0);
	}

	/** Go returns at once, before the server answers: the keys stay free meanwhile. */
	@Test(timeout = 5000)
	public void goLeavesTheKeysFreeWhileTheServerIsSlow() throws Exception
	{
		// Nothing ever accepts or answers on this socket, so the MIDlet's request gets no reply.
		ServerSocket silent = new ServerSocket(0);
		System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
		Form form = (Form) display().getCurrent();
		((TextField) form.get(0)).setString("0596007124");
		// Uses press rather than pick, so control returns here at once. The 5000 ms timeout fails
		// the test if the command blocks on the silent server.
		press("goCommand");
		// Closing the socket lets the pending fetch fail, which should bring up the alert.
		silent.close();
		assertEquals("The connection could not be established. Please try again.",
				((Alert) waitFor(display(), form)).getString());
	}

	@Test
	public void backClearsTheFieldAndANewSearchListsOnlyItsStores() throws Exception
	{
		go("0596007124");
		Form form = (Form) pick("backCommand");
		assertEquals("Search by ISBN", form.getTitle());
		assertEquals("", ((TextField) form.get(0)).getString());
		// Only this ISBN's two offers may appear, with none left over from the first search.
		assertEquals(Arrays.asList(" BN.com:", "$48.75", " Amazon.com:", "$52.10"), texts((Form) go("0131103628")));
	}

	@Test
	public void anUnknownIsbnIsInvalid() throws Exception
	{
		assertEquals("The ISBN Number is invalid. Please try another.", ((Alert) go("123")).getString());
	}

	@Test
	public void noConnectionIsReported() throws Exception
	{
		// Binding and then closing yields a port with nothing listening, so the connection is
		// refused.
		ServerSocket free = new ServerSocket(0);
		free.close();
		System.setProperty("http.proxyPort", String.valueOf(free.getLocalPort()));
		assertEquals("The connection could not be established. Please try again.",
				((Alert) go("0596007124")).getString());
	}

	@Test
	public void exitDestroysTheMIDlet() throws Exception
	{
		pick("exitCommand");
		assertNull(MIDletBridge.getMIDletContext(midlet));
	}
}
