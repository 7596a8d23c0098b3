/*
 * Wraps an existing hostname verifier and accepts some certificate names that it rejects. The
 * delegate is tried first. On failure, each CN is checked against one fixed wildcard-and-host
 * pair, and for any "*." name the delegate is retried with that prefix removed, e.g. CN
 * "*.example.org" is retried as "example.org". If nothing matches, the delegate's original
 * exception is rethrown.
 */
package jp.co.zendedex.photouploader.http;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;

//ホスト名検証用インターフェース
//叩くURLのホスト名とサーバ証明書のワイルドカード名が一致しない場合の確認をパスするために利用
class MyVerifier extends AbstractVerifier {

    private final X509HostnameVerifier delegate;

    public MyVerifier(final X509HostnameVerifier delegate) {
        this.delegate = delegate;
    }

    @Override
    public void verify(final String host, final String[] cns,
            final String[] subjectAlts) throws SSLException {

        try {

            delegate.verify(host, cns, subjectAlts);
        } catch (final SSLException e) {

            boolean matched = false;

            for (String cn : cns) {
            	//共通ワイルドカード設定はここで適合
            	if(cn.equals("*.photo-service.example") && host.equals("partner-gateway.example")){
            		matched = true;
            		break;
            	}
                if (cn.startsWith("*.")) {

                    try {

                        delegate.verify(host, new String[] { cn.substring(2) },
                                subjectAlts);
                        matched = true;
                    } catch (Exception e0) {
                    }
                }
            }
            if (!matched) {
            	throw e;
            }
        }
    }
}
