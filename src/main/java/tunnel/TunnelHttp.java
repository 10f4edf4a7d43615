/*
 * Builds the client TLS context used for relay connections and fetches a user's tunnel list over
 * HTTPS. createSslContext loads one X.509 certificate and an RSA PKCS#8 private key into an
 * in-memory keystore, so the client presents that certificate. It also installs a
 * PinnedTrustManager keyed on that same certificate's public key. fetchTunnelList sends the token
 * as a query parameter and parses the reply body as a JSON array. The two methods share no state.
 */
package tunnel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONException;

/** 客户端 TLS 上下文构建与隧道列表查询。 */
public abstract class TunnelHttp {

	/** 根据用户证书和私钥构建 SSLContext，服务端公钥须与该证书公钥一致。 */
	public static SSLContext createSslContext(InputStream certStream, byte[] key)
			throws IOException, KeyManagementException,
			KeyStoreException, NoSuchAlgorithmException,
			UnrecoverableKeyException, CertificateException,
			InvalidKeySpecException {
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(certStream);
		PrivateKey pk = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// Loading with null creates an empty keystore instead of reading one from a stream.
		ks.load(null, null);
		// The same empty password stores the entry and later unlocks it in kmf.init, so the two
		// must match.
		char[] pass = new char[0];
		ks.setKeyEntry("client", pk, pass, new X509Certificate[]{cert});
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// The server is accepted only if its leaf certificate carries exactly the client
		// certificate's public key; the null random source lets the provider pick its default.
		sslContext.init(kmf.getKeyManagers(), new TrustManager[]{new PinnedTrustManager(cert.getPublicKey().getEncoded())}, null);
		return sslContext;
	}

	/** 按 Token 查询该用户的全部隧道列表。 */
	public static JSONArray fetchTunnelList(String token) throws IOException, JSONException {
		String endpoint = "https://manager.brirafen.com/prod-api/system/tunnel/listByToken?token=" + URLEncoder.encode(token, "UTF-8");
		HttpsURLConnection connection = (HttpsURLConnection) new URL(endpoint).openConnection();
		// Redirects are not followed, so a 3xx reply fails the 200 check below.
		connection.setInstanceFollowRedirects(false);
		connection.setConnectTimeout(8000);
		connection.setReadTimeout(15000);
		connection.setUseCaches(false);
		try {
			if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) throw new IOException("查询失败");
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			try (InputStream inputStream = connection.getInputStream()) {
				byte[] chunk = new byte[8192];
				int count;
				while ((count = inputStream.read(chunk)) != -1) {
					// Caps the body at 4 MiB (4 << 20 = 4,194,304 bytes); a chunk that would push
					// past it aborts before being written.
					if (buffer.size() + count > (4 << 20)) throw new IOException("列表过大");
					buffer.write(chunk, 0, count);
				}
			}
			return new JSONArray(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
		} finally {
			// Runs on success and on every thrown path, including a non-200 reply or an oversized
			// body.
			connection.disconnect();
		}
	}
}
