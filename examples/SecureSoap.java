import com.fentelor.messaging.CustomMessageSecurity;
import com.fentelor.messaging.MessageValidity;
import com.fentelor.messaging.SOAPMessage;
import com.fentelor.resource.ResourceFactory;
import com.fentelor.resource.XMLResource;
import com.fentelor.xmlenc.AlgorithmType;
import com.fentelor.xmlsig.KeyInfo;
import com.fentelor.xmlsig.SigningKeyFactory;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.crypto.KeyGenerator;

import org.pelrovik.verifier.X509TrustVerifier;

/**
 * Wraps the document on stdin (its root needs an id attribute) in a SOAP
 * message, signs and encrypts the body with the key of a PKCS#12 file, then
 * verifies and decrypts it and prints the validity and the body:
 * <pre>
 * java -cp target/classes examples/SecureSoap.java KEY.p12 PASSWORD &lt; doc.xml
 * </pre>
 */
public class SecureSoap {
    public static void main(String[] args) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new FileInputStream(args[0]), args[1].toCharArray());
        // The first alias is taken as the key entry, so the PKCS#12 file should hold one private
        // key and its certificate under the same password as the store.
        String alias = store.aliases().nextElement();
        PrivateKey key = (PrivateKey) store.getKey(alias, args[1].toCharArray());
        X509Certificate cert = (X509Certificate) store.getCertificate(alias);

        XMLResource xml = ResourceFactory.getXMLResource();
        SOAPMessage msg = new SOAPMessage(xml.parseXML(System.in, false), new CustomMessageSecurity());
        KeyInfo keyInfo = new KeyInfo();
        keyInfo.setCertificate(cert);
        // A fresh Triple DES key encrypts the body, and RSA 1.5 wraps that key with the
        // certificate's public key, so only the holder of the private key can decrypt.
        msg.signAndEncrypt(SigningKeyFactory.makeSigningKey(key), keyInfo,
                           KeyGenerator.getInstance("DESede").generateKey(), AlgorithmType.TRIPLEDES,
                           cert.getPublicKey(), AlgorithmType.RSA1_5, null);

        // The trust verifier is given just the signing certificate; the private key is passed to
        // unwrap the Triple DES key.
        MessageValidity[] validity = msg.verifyAndDecrypt(new X509TrustVerifier(List.of(cert)), null, key, null);
        // The result for each check is reported against the body, with the reason when the check
        // failed.
        for (int i = 0; i < validity.length; i++)
            System.out.println(validity[i].getType() + " valid for the body: " + validity[i].isValid(msg.getBody())
                               + (validity[i].isValid() ? "" : " (" + validity[i].getReasonInvalid() + ")"));
        xml.publish(msg.extractBody(), System.out);
    }
}
