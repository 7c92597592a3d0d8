// Local replacement, written for this project, for Twitter's OAuth 1.0a sign-in and status update, plus the run's TLS certificate.
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import contentserver.ContentServer.Reply;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The consumer key and secret are the app's twitter_app_oauth_key / _secret strings. Every request is
 * checked for that key and for a valid HMAC-SHA1 signature; the tokens it issues live until the JVM ends.
 */
final class Twitter {
	static final String CONSUMER_KEY = "stub-twitter-consumer-key";
	static final String CONSUMER_SECRET = "stub-twitter-consumer-secret";
	private static final Pattern HEADER_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
	private static final SecureRandom RANDOM = new SecureRandom();
	/** request token -> {secret, callback, verifier} */
	private static final Map<String, String[]> REQUEST_TOKENS = new ConcurrentHashMap<String, String[]>();
	/** access token -> secret */
	private static final Map<String, String> ACCESS_TOKENS = new ConcurrentHashMap<String, String>();
	private static final AtomicLong NEXT_ID = new AtomicLong(100000000000L);

	private Twitter() {
	}

	static Reply handle(HttpExchange ex, String path, Map<String, String> query) throws Exception {
		Map<String, String> form = new HashMap<String, String>();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded"))
			form = ContentServer.query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		Map<String, String> oauth = new HashMap<String, String>();
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth != null && auth.startsWith("OAuth ")) {
			Matcher m = HEADER_PARAM.matcher(auth);
			while (m.find()) oauth.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
		}
		switch (path) {
			case "/oauth/request_token": {
				if (!signed(ex, path, query, form, oauth, "")) return unauthorized();
				String token = random(), secret = random();
				REQUEST_TOKENS.put(token, new String[] {secret, oauth.getOrDefault("oauth_callback", "oob"), null});
				return text("oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
			}
			case "/oauth/authorize": {
				String token = query.get("oauth_token");
				String[] request = token == null ? null : REQUEST_TOKENS.get(token);
				if (request == null) return new Reply(401, "text/html; charset=utf-8", "<html><body>Invalid request token.</body></html>");
				// No sign-in or consent page is shown: the first visit with a known request token
				// issues the verifier and redirects at once as the fixed @tourist user, where
				// Twitter first asks the user to log in and authorize the app.
				request[2] = random();
				String link = request[1] + (request[1].contains("?") ? "&" : "?") + "oauth_token=" + token + "&oauth_verifier=" + request[2];
				Reply reply = new Reply(302, "text/html; charset=utf-8", "<html><body><p>Signed in as @tourist.</p><a href=\""
						+ ContentServer.xml(link) + "\">Return to the app</a></body></html>");
				reply.headers.put("Location", link);
				return reply;
			}
			case "/oauth/access_token": {
				String token = oauth.get("oauth_token");
				String[] request = token == null ? null : REQUEST_TOKENS.get(token);
				if (request == null || request[2] == null || !request[2].equals(oauth.get("oauth_verifier"))
						|| !signed(ex, path, query, form, oauth, request[0])) return unauthorized();
				REQUEST_TOKENS.remove(token);
				String access = "1-" + random(), secret = random();
				ACCESS_TOKENS.put(access, secret);
				return text("oauth_token=" + access + "&oauth_token_secret=" + secret + "&user_id=1&screen_name=tourist");
			}
			case "/1.1/statuses/update.json": {
				String token = oauth.get("oauth_token");
				String secret = token == null ? null : ACCESS_TOKENS.get(token);
				if (secret == null || !signed(ex, path, query, form, oauth, secret)) return unauthorized();
				String status = form.containsKey("status") ? form.get("status") : query.get("status");
				if (status == null || status.trim().isEmpty()) return error(403, 170, "Missing required parameter: status.");
				String nfc = Normalizer.normalize(status, Normalizer.Form.NFC);
				if (nfc.codePointCount(0, nfc.length()) > 140) return error(403, 186, "Status is over 140 characters.");
				// A status that repeats an earlier one is accepted and gets a new id in this stub,
				// where Twitter refuses a duplicate status with error 187.
				ContentServer.recordStatus(status);
				return ContentServer.json(200, status(NEXT_ID.incrementAndGet(), status));
			}
			default:
				return null;
		}
	}

	/** The JSON of a Status as twitter4j reads it. */
	private static Map<String, Object> status(long id, String text) {
		String now = twitterDate(new Date());
		Map<String, Object> user = ContentServer.obj("id", 1, "id_str", "1", "name", "Tourist", "screen_name", "tourist",
				"location", "Edinburgh", "description", "Walking the city", "url", null, "protected", false,
				"followers_count", 0, "friends_count", 0, "listed_count", 0, "favourites_count", 0,
				"statuses_count", ContentServer.postedStatuses().size(), "created_at", twitterDate(new Date(0)),
				"utc_offset", 0, "time_zone", "London", "geo_enabled", false, "verified", false, "lang", "en",
				"profile_image_url", "http://www.tours.example/content/icons/bus.png",
				"profile_image_url_https", "https://www.tours.example/content/icons/bus.png");
		Map<String, Object> entities = ContentServer.obj("hashtags", Collections.emptyList(), "symbols", Collections.emptyList(),
				"urls", Collections.emptyList(), "user_mentions", Collections.emptyList());
		return ContentServer.obj("created_at", now, "id", id, "id_str", String.valueOf(id), "text", text, "source", "web",
				"truncated", false, "in_reply_to_status_id", null, "in_reply_to_user_id", null, "in_reply_to_screen_name", null,
				"user", user, "geo", null, "coordinates", null, "place", null, "contributors", null, "retweet_count", 0,
				"favorite_count", 0, "entities", entities, "favorited", false, "retweeted", false, "lang", "en");
	}

	private static String twitterDate(Date date) {
		SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(date);
	}

	/** True when the request carries the app's consumer key and a matching HMAC-SHA1 signature. */
	private static boolean signed(HttpExchange ex, String path, Map<String, String> query, Map<String, String> form,
			Map<String, String> oauth, String tokenSecret) throws Exception {
		// Only the consumer key, the signature method and the HMAC-SHA1 signature are checked
		// here; oauth_timestamp and oauth_nonce are never looked at, so a stale or replayed
		// request still passes, while Twitter rejects old timestamps and reused nonces.
		if (!CONSUMER_KEY.equals(oauth.get("oauth_consumer_key")) || !"HMAC-SHA1".equals(oauth.get("oauth_signature_method"))
				|| oauth.get("oauth_signature") == null) return false;
		List<String[]> pairs = new ArrayList<String[]>();
		for (Map<String, String> map : List.of(query, form, oauth))
			for (Map.Entry<String, String> p : map.entrySet())
				if (!p.getKey().equals("oauth_signature") && !p.getKey().equals("realm")) pairs.add(new String[] {encode(p.getKey()), encode(p.getValue())});
		pairs.sort((a, b) -> a[0].equals(b[0]) ? a[1].compareTo(b[1]) : a[0].compareTo(b[0]));
		List<String> params = new ArrayList<String>();
		for (String[] p : pairs) params.add(p[0] + "=" + p[1]);
		String host = ex.getRequestHeaders().getFirst("Host").toLowerCase().replaceFirst(":(80|443)$", "");
		String url = (ex instanceof HttpsExchange ? "https://" : "http://") + host + path;
		String base = ex.getRequestMethod().toUpperCase() + "&" + encode(url) + "&" + encode(String.join("&", params));
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec((encode(CONSUMER_SECRET) + "&" + encode(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		byte[] expected = mac.doFinal(base.getBytes(StandardCharsets.UTF_8));
		try {
			return MessageDigest.isEqual(expected, Base64.getDecoder().decode(oauth.get("oauth_signature")));
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/** OAuth percent-encoding (RFC 3986). */
	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	private static String random() {
		byte[] b = new byte[16];
		RANDOM.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x));
		return sb.toString();
	}

	private static Reply text(String body) {
		return new Reply(200, "text/html; charset=utf-8", body);
	}

	private static Reply unauthorized() {
		// Every failed check ends here with code 89, including a wrong consumer key or a bad
		// signature, which Twitter answers with code 32, "Could not authenticate you."
		return error(401, 89, "Invalid or expired token.");
	}

	private static Reply error(int status, int code, String message) {
		return ContentServer.json(status, ContentServer.obj("errors", List.of(ContentServer.obj("message", message, "code", code))));
	}

	/**
	 * Makes a self-signed certificate for the given host names with the JDK's keytool, and returns a TLS
	 * context serving it. This JVM's default SSL context and HttpsURLConnection factory are set to trust
	 * it on top of the usual CAs.
	 */
	static SSLContext tls(String ip, List<String> hosts) throws Exception {
		File keystore = File.createTempFile("stub-tls", ".p12");
		keystore.delete();
		keystore.deleteOnExit();
		char[] pass = random().toCharArray();
		StringBuilder san = new StringBuilder("ip:" + ip);
		for (String h : hosts) san.append(",dns:").append(h);
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-J-XX:TieredStopAtLevel=1",
				"-J-XX:+UseSerialGC", "-genkeypair", "-alias", "stub", "-keyalg", "EC", "-groupname", "secp256r1",
				"-validity", "30", "-dname", "CN=api.twitter.com", "-ext", "SAN=" + san, "-storetype", "PKCS12",
				"-keystore", keystore.getPath(), "-storepass", new String(pass), "-keypass", new String(pass))
				.redirectErrorStream(true).start();
		String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) throw new IllegalStateException("keytool failed: " + output);
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			keys.load(in, pass);
		}
		KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(System.getProperty("java.home") + "/lib/security/cacerts")) {
			trusted.load(in, null);
		}
		trusted.setCertificateEntry("stub-server", keys.getCertificate("stub"));
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, pass);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trusted);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		SSLContext.setDefault(context);
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
		return context;
	}
}
