/**
 * Stand-in for isbn.nu, the price-comparison site that no machine here reaches.
 * It answers GET /<ISBN> (reached as an HTTP proxy, so the URI may be absolute)
 * with a page built from the catalogue stubs/catalogue.txt, on localhost only.
 * Start: java stubs/IsbnNu.java [port]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class IsbnNu
{
	/**
	 * Start the stand-in.
	 * @param port    the port to listen on, 0 for any free one
	 * @return the server, started
	 */
	public static HttpServer start(int port) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", IsbnNu::answer);
		server.start();
		return server;
	}

	/** Build the page for the ISBN asked, from the catalogue. */
	private static void answer(HttpExchange exchange) throws IOException
	{
		String isbn = exchange.getRequestURI().getPath().substring(1);
		StringBuilder page = new StringBuilder("<html><body>\n<h1>" + isbn + "</h1>\n");
		boolean found = false;
		for (String line : Files.readAllLines(Paths.get("stubs", "catalogue.txt")))
		{
			String[] offer = line.split(" ");
			if (offer[0].equals(isbn))
			{
				page.append("<a href=\"http://www." + offer[1] + ".com/\" id=\"" + offer[1] + "\">$" + offer[2] + "</a>\n");
				found = true;
			}
		}
		page.append(found ? "<p><i>Click a price to buy</i></p>\n" : "No prices found.\n").append("</body></html>\n");
		byte[] body = page.toString().getBytes(StandardCharsets.ISO_8859_1);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException
	{
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("isbn.nu stand-in listening on localhost");
	}
}
