// Stand-in for the app's device-data server (www.devicedata.example).
// POST /obtaindataextra.php looks up the sent manufacturer and model in a tab-separated data file
// and replies with the encrypted display size, weight, dimension and pixel density as JSON.
// POST /senddata.php decrypts the sent record and appends it as one line to a store file.
// Run: javac -d /tmp/dd DeviceDataServer.java && java -cp /tmp/dd devicedata.DeviceDataServer 8080 devices.tsv store.txt
package devicedata;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DeviceDataServer
{
	/**
	 * AES key used by both encrypt and decrypt; its 16 UTF-8 bytes select AES-128.
	 */
	private static final SecretKeySpec KEY = new SecretKeySpec("DroidInfoDataKey".getBytes(StandardCharsets.UTF_8), "AES");
	private static final SecureRandom RANDOM = new SecureRandom();

	public static String encrypt(String plain) throws Exception
	{
		// A fresh random 16-byte IV on each call makes the same plaintext encrypt differently each
		// time; the IV travels in front of the ciphertext so decrypt can recover it.
		byte[] iv = new byte[16];
		RANDOM.nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, KEY, new IvParameterSpec(iv));
		byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
		// The layout is IV in bytes 0 to 15, then ciphertext. For example, a 20-byte JSON text
		// pads to 32 bytes, giving 48 bytes in all, which Base64 turns into 64 characters.
		byte[] all = new byte[16 + body.length];
		System.arraycopy(iv, 0, all, 0, 16);
		System.arraycopy(body, 0, all, 16, body.length);
		return Base64.getEncoder().encodeToString(all);
	}

	public static String decrypt(String text) throws Exception
	{
		// The MIME decoder tolerates line breaks in the Base64 text. Input shorter than 16 bytes
		// makes the IvParameterSpec constructor throw, and readData turns that into null.
		byte[] all = Base64.getMimeDecoder().decode(text);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, KEY, new IvParameterSpec(all, 0, 16));
		return new String(cipher.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
	}

	public static HttpServer start(int port, File dataFile, File storeFile) throws IOException
	{
		// The server binds to loopback only, and a backlog of 0 takes the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/obtaindataextra.php", exchange ->
		{
			String plain = readData(exchange);
			if (plain == null)
			{
				reply(exchange, 400, "");
				return;
			}
			Map<String, String> query = parseQuery(plain);
			String[] row = findRow(dataFile, query.get("deviceManufacturer"), query.get("deviceModel"));
			// Data-file columns are 0 manufacturer, 1 model, 2 display size, 3 dimension, 4 weight
			// and 5 pixel density. An unknown device leaves row null, so every field becomes "-".
			String json = "{\"display_size\":" + quote(field(row, 2))
				+ ",\"weight\":" + quote(field(row, 4))
				+ ",\"dimension\":" + quote(field(row, 3))
				+ ",\"pixel_density\":" + quote(field(row, 5)) + "}";
			try
			{
				reply(exchange, 200, encrypt(json));
			}
			catch (Exception e)
			{
				// An encryption failure answers 500 with an empty body.
				reply(exchange, 500, "");
			}
		});
		server.createContext("/senddata.php", exchange ->
		{
			String plain = readData(exchange);
			if (plain == null)
			{
				reply(exchange, 400, "");
				return;
			}
			// CR and LF are stripped so each record stays on exactly one line of the store file.
			String line = plain.replace("\r", "").replace("\n", "") + "\n";
			// CREATE with APPEND makes the file on first use and adds to its end afterwards.
			Files.writeString(storeFile.toPath(), line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			reply(exchange, 200, "OK");
		});
		server.start();
		return server;
	}

	// Returns the decrypted text of the form field "data", or null when it is missing or can't be decrypted.
	private static String readData(HttpExchange exchange) throws IOException
	{
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		// If "data" appears more than once, the last value wins because the map put overwrites.
		String data = parseQuery(body).get("data");
		if (data == null)
			return null;
		try
		{
			return decrypt(data);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static Map<String, String> parseQuery(String text)
	{
		Map<String, String> map = new HashMap<>();
		for (String pair : text.split("&"))
		{
			// Pairs without '=' are skipped. Splitting at the first '=' keeps any later '=' in the
			// value, so "k=a=b" gives "a=b". URLDecoder turns '+' into a space, so a '+' in Base64
			// must arrive as %2B.
			int eq = pair.indexOf('=');
			if (eq < 0)
				continue;
			map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return map;
	}

	private static String[] findRow(File dataFile, String manufacturer, String model) throws IOException
	{
		if (manufacturer == null || model == null)
			return null;
		// The file is reread on every request, so edits take effect without a restart.
		List<String> lines = Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8);
		for (String line : lines)
		{
			if (line.startsWith("#") || line.isBlank())
				continue;
			// A limit of -1 keeps trailing empty columns, so the six-column check counts them.
			// Matching ignores case and surrounding spaces.
			String[] row = line.split("\t", -1);
			if (row.length >= 6 && row[0].trim().equalsIgnoreCase(manufacturer.trim()) && row[1].trim().equalsIgnoreCase(model.trim()))
				return row;
		}
		return null;
	}

	private static String field(String[] row, int index)
	{
		if (row == null)
			return "-";
		String value = row[index].trim();
		return value.isEmpty() ? "-" : value;
	}

	private static String quote(String value)
	{
		// Backslashes are escaped before quotes so the backslashes added for quotes are not
		// doubled.
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// A length of -1 tells HttpServer there is no body, and closing the stream ends the
		// exchange.
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException
	{
		// The arguments are port, data file and store file. The server's threads keep it running
		// after main returns.
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
		System.out.println("Listening on " + server.getAddress());
	}
}
