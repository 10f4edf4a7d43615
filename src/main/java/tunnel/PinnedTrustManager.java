/*
 * Trust manager that accepts a peer only when the first certificate's encoded public key equals
 * the pinned bytes; issuers and validity dates are not examined.
 */
package tunnel;

import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/** 公钥钉扎信任管理器：只接受公钥与预期完全一致的证书。 */
public final class PinnedTrustManager implements X509TrustManager {
	public final byte[] pinnedKey;

	public PinnedTrustManager(byte[] pinnedKey) {
		this.pinnedKey = pinnedKey;
	}

	@Override
	public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// Client certificates are judged by the same pin.
		checkServerTrusted(chain, authType);
	}

	@Override
	public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// A null or empty chain falls through to the exception.
		if (chain != null && chain.length != 0) {
			byte[] key = chain[0].getPublicKey().getEncoded();
			if (MessageDigest.isEqual(pinnedKey, key)) return;
		}
		throw new CertificateException("接入点公钥不匹配");
	}

	@Override
	public final X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
}
