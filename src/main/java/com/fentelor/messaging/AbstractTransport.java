/*
 * Sends XML requests to an HTTP or HTTPS URL and turns the replies into responses, wrapping each
 * exchange in optional signing, encryption, schema validation and trust checks. sendRequest drives
 * the pipeline. It picks a trust verifier and builds or reuses an HTTPS trust adapter. It then
 * signs and validates the body, applies an envelope and any message security, and posts the
 * document through call. On the way back it verifies, decrypts, strips the envelope and validates
 * the reply before asking the request to make the response. Subclasses change the envelope,
 * encryption and connection steps by overriding protected hooks, which here pass documents through
 * unchanged. Key, certificate and trust settings live in instance fields, and each setter that
 * affects the HTTPS handshake discards the cached adapter so the next send rebuilds it.
 * Per-exchange results such as response headers, validity records and timing also stay in fields
 * until the next send.
 */
package com.fentelor.messaging;

import com.fentelor.domutil.DOMCursor;
import com.fentelor.resource.ResourceFactory;
import com.fentelor.resource.XMLResource;
import com.fentelor.schema.SchemaLoaderException;
import com.fentelor.schema.SchemaValidator;
import com.fentelor.xmlenc.AlgorithmType;
import com.fentelor.xmlsig.KeyInfo;
import com.fentelor.xmlsig.Signer;
import com.fentelor.xmlsig.SigningKey;
import com.fentelor.xmlsig.SigningKeyFactory;
import com.fentelor.xmlsig.Verifier;
import com.fentelor.xpath.XPath;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.pelrovik.verifier.HttpsTrustAdapter;
import org.pelrovik.verifier.TrustVerificationException;
import org.pelrovik.verifier.TrustVerifier;
import org.pelrovik.verifier.X509TrustVerifier;

/**
 * Configuration and the results of the most recent exchange are plain instance fields, read afresh
 * at each sendRequest, so a setter takes effect on the next send.
 */
public abstract class AbstractTransport implements XmlTransport, XmlTransportSecurity {
    /***********************************************************************
     **
     ** Attributes
     */

    private static final MessageValidity[] EMPTY_VALIDITY;
    /**
     * One XML resource shared by all instances, used both to serialize requests and to parse
     * responses.
     */
    static XMLResource xmlres = ResourceFactory.getXMLResource();
    /**
     * Shared message number across all instances. logRequest increments it, and logResponse and
     * logRawResponse reuse the current value, so a reply carries the number of the request logged
     * before it. In raw mode logRequest is not called, so the number does not advance.
     */
    private static int logCounter = 0;
    /**
     * Set once in the static block and applied by call to every HTTPS connection of every
     * instance.
     */
    private static boolean disableHostnameVerification = false;// can disable verification

    static
    {
        try
        {
            // Only the exact string false disables verification. An absent property yields null,
            // and any other value leaves verification on. A SecurityException from reading the
            // property is absorbed by the catch.
            disableHostnameVerification = "false".equals(System.getProperty("com.fentelor.messaging.hostnameVerification"));
        }
        catch (Exception e)
        {
            // property not readable; keep hostname verification enabled
        }
        EMPTY_VALIDITY = new MessageValidity[0];
    }

    /**
     * Endpoint that call opens. Its protocol decides whether the HTTPS handling in call and
     * isTransportPrivate applies.
     */
    private URL url;
    private PrivateKey privKey;
    private PublicKey pubKey;
    /**
     * When both are set, cert is always certChain[0]. The setters also null pubKey whenever a
     * certificate is set, so only one form of public key is held.
     */
    private X509Certificate cert;
    private X509Certificate[] certChain;
    private PrintStream log;
    /**
     * Application-set verifier. When it is null, sendRequest falls back to the provider's default
     * verifier.
     */
    private TrustVerifier verifier;
    /**
     * When on and a key and chain exist, the client is authenticated in the TLS handshake, and
     * sendRequest then skips XML body and envelope signing.
     */
    private boolean sslClientAuthentication;
    private boolean sslTrustVerification;
    private boolean requestValidation;
    private boolean responseValidation;
    private boolean doLogRawResponse;
    private boolean responseValidityExceptionsAllowed;
    private boolean serviceTiming;
    /**
     * Begin and end times change only while serviceTiming is on. Otherwise they keep their earlier
     * values, or zero.
     */
    private long serviceBeginTime;
    private long serviceEndTime;
    /**
     * Keys are stored lowercased by setHTTPRequestHeader, so names that differ only in case
     * overwrite one another.
     */
    private Map httpRequestHeaders;
    /**
     * Flat array of name and value pairs from the last call: an even index holds a name and the
     * next odd index holds its value. It is null before a response arrives and after clearContext.
     */
    private String[] httpResponseHeaders;
    /**
     * The validator is cached for cachedSchemata. The cache is keyed by array identity, not
     * contents, so a different array instance rebuilds the validator.
     */
    private SchemaValidator cachedValidator;
    private Document[] cachedSchemata;
    private AlgorithmType encryptionAlgorithm;
    private AlgorithmType keyEncryptionAlgorithm;
    private Key encryptingKey;
    private Key keyEncryptingKey;
    private Key decryptingKey;
    private KeyInfo encryptingKeyInfo;
    /**
     * When set, signing, encryption, verification and decryption go through SOAPMessage with this
     * setting. The body-signature and plain encryption hooks are then bypassed.
     */
    private MessageSecurity messageSecurity;
    /**
     * Custom roots for checking the server's certificate. When non-null, sendRequest always builds
     * an HTTPS adapter with an X509TrustVerifier over them.
     */
    private X509Certificate[] serverTrustPoints;
    private boolean alsoTrustSystemCerts;
    /**
     * Built lazily by sendRequest and reused across sends. null means it must be rebuilt, or that
     * no custom HTTPS binding is needed.
     */
    protected HttpsTrustAdapter httpsTrustAdapter;
    /**
     * Validity records of the last response. It is cleared at the start of each sendRequest and
     * appended to by call and by the verification steps.
     */
    protected List responseValidity = new ArrayList();

    /***********************************************************************
     **
     ** Constructors
     */

    protected AbstractTransport(URL url) {
        this.url = url;
        // Keeps the header map non-null for all constructors, since the header methods and call
        // use it without a null check.
        this.httpRequestHeaders = new HashMap();
    }

    /**
     * No certificate is set here, so signatures can carry only the bare public key, and TLS client
     * authentication stays off because it needs a chain.
     */
    protected AbstractTransport(URL url, PrivateKey signingPrivateKey, PublicKey signingPublicKey) {
        this(url);
        this.privKey = signingPrivateKey;
        this.pubKey = signingPublicKey;
    }

    protected AbstractTransport(URL url, PrivateKey signingKey, X509Certificate signingCert) {
        this(url);
        this.privKey = signingKey;
        // Goes through the setter so that cert, certChain and pubKey stay consistent.
        setSigningCertificate(signingCert);
    }

    protected AbstractTransport(URL url, PrivateKey signingKey, X509Certificate[] signingCertChain) {
        this(url);
        this.privKey = signingKey;
        setSigningCertificateChain(signingCertChain);
    }

    /***********************************************************************
     **
     ** Property Access
     */

    public URL getUrl() {
        return url;
    }

    public void setUrl(URL url) {
        // The cached HTTPS adapter is kept, because sendRequest builds it from keys and trust
        // points only, never from the URL.
        this.url = url;
    }

    public PrintStream getLogOutput() {
        return log;
    }

    public void setLogOutput(PrintStream logOutput) {
        log = logOutput;
    }

    public boolean getLogRawResponse() {
        return doLogRawResponse;
    }

    public void setLogRawResponse(boolean enabled) {
        // When enabled, sendRequest skips logging the parsed request, and call buffers the whole
        // response body to print it raw before parsing.
        this.doLogRawResponse = enabled;
    }


    /**
     * Enables/disables service timing.  If enabled, then immediately prior to
     * sending the request, the current time -- in milliseconds since the epoch
     * -- is saved and can be retrieved by the {@link #getServiceBeginTime}
     * method.  Then, immediately after receiving the response, the current time
     * is saved and can be retrieved by the {@link #getServiceEndTime} method.
     * The difference between these two values can be considered to be the
     * "length of time it took to service the request."
     */
    public final void enableServiceTiming(boolean enabled) {
        this.serviceTiming = enabled;
    }

    /**
     * Retrieves the time, in milliseconds since the epoch, immediately prior to
     * sending the request.
     */
    public final long getServiceBeginTime() {
        return serviceBeginTime;
    }

    /**
     * Retrieves the time, in milliseconds since the epoch, immediately after
     * receiving the response to the request.
     */
    public final long getServiceEndTime() {
        return serviceEndTime;
    }

    public MessageSecurity getMessageSecurity() {
        return messageSecurity;
    }

    public void setMessageSecurity(MessageSecurity messageSecurity) {
        this.messageSecurity = messageSecurity;
    }

    public Key getEncryptingKey() {
        return encryptingKey;
    }

    public AlgorithmType getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    public void setEncryptingKey(Key encryptingKey) {
        // Stores a null algorithm, replacing any algorithm set earlier.
        setEncryptingKey(encryptingKey, null);
    }

    public void setEncryptingKey(Key encryptingKey, AlgorithmType encryptionAlgorithm) {
        this.encryptingKey = encryptingKey;
        this.encryptionAlgorithm = encryptionAlgorithm;
    }

    public Key getKeyEncryptingKey() {
        return keyEncryptingKey;
    }

    public AlgorithmType getKeyEncryptionAlgorithm() {
        return keyEncryptionAlgorithm;
    }

    public void setKeyEncryptingKey(Key keyEncryptingKey) {
        // Stores a null algorithm, replacing any key-encryption algorithm set earlier.
        setKeyEncryptingKey(keyEncryptingKey, null);
    }

    public void setKeyEncryptingKey(Key keyEncryptingKey, AlgorithmType keyEncryptionAlgorithm) {
        this.keyEncryptingKey = keyEncryptingKey;
        this.keyEncryptionAlgorithm = keyEncryptionAlgorithm;
    }

    public KeyInfo getEncryptingKeyInfo() {
        return encryptingKeyInfo;
    }

    public void setEncryptingKeyInfo(KeyInfo encryptingKeyInfo) {
        this.encryptingKeyInfo = encryptingKeyInfo;
    }

    public Key getDecryptingKey() {
        return decryptingKey;
    }

    public void setDecryptingKey(Key decryptingKey) {
        this.decryptingKey = decryptingKey;
    }

    public TrustVerifier getTrustVerifier() {
        return verifier;
    }

    public void setTrustVerifier(TrustVerifier verifier) {
        this.verifier = verifier;
        // Dropping the adapter makes the next sendRequest build a fresh one.
        httpsTrustAdapter = null;
    }

    public PrivateKey getSigningPrivateKey() {
        return privKey;
    }

    public PublicKey getSigningPublicKey() {
        // A certificate's key takes precedence over a separately set public key.
        return cert != null ? cert.getPublicKey() : pubKey;
    }

    public X509Certificate getSigningCertificate() {
        return cert;
    }

    public X509Certificate[] getSigningCertificateChain() {
        return certChain;
    }

    public void setSigningPrivateKey(PrivateKey signingPrivateKey) {
        this.privKey = signingPrivateKey;
        httpsTrustAdapter = null;
    }

    public void setSigningPublicKey(PublicKey signingPublicKey) {
        this.pubKey = signingPublicKey;
        // Switching to a bare public key drops any certificate. Signatures then carry no chain,
        // and TLS client authentication turns off.
        this.cert = null;
        this.certChain = null;
        httpsTrustAdapter = null;
    }

    /**
     * Sets the signing certificate; its public key replaces any separately
     * set signing public key.
     */
    public void setSigningCertificate(X509Certificate signingCert) {
        this.cert = signingCert;
        // A single certificate becomes a one-element chain, so getSigningCertificateChain is
        // non-null whenever a certificate is set.
        this.certChain = signingCert != null ? new X509Certificate[] { signingCert } : null;
        this.pubKey = null;
        httpsTrustAdapter = null;
    }

    /**
     * Sets the signing certificate chain; the leaf certificate in the chain
     * becomes the signing certificate.
     */
    public void setSigningCertificateChain(X509Certificate[] signingCertChain) {
        // A null or empty chain clears both the certificate and the chain instead of failing.
        if (signingCertChain != null && signingCertChain.length > 0) {
            cert = signingCertChain[0];
            certChain = signingCertChain;
        }
        else {
            cert = null;
            certChain = null;
        }
        pubKey = null;
        httpsTrustAdapter = null;
    }

    public void setServerTrustPoints(X509Certificate[] serverTrustPoints, boolean alsoTrustSystemCerts) {
        this.serverTrustPoints = serverTrustPoints;
        this.alsoTrustSystemCerts = alsoTrustSystemCerts;
        // Trust points are built into the adapter, so a change discards the cached one.
        httpsTrustAdapter = null;
    }

    public boolean getSSLTrustVerification() {
        return sslTrustVerification;
    }

    public void setSSLTrustVerification(boolean enabled) {
        this.sslTrustVerification = enabled;
    }

    public boolean getSSLClientAuthentication() {
        return sslClientAuthentication;
    }

    public void setSSLClientAuthentication(boolean enabled) {
        sslClientAuthentication = enabled;
        // Client authentication is built into the HTTPS adapter, so toggling it discards the
        // cached adapter.
        httpsTrustAdapter = null;
    }

    public boolean getRequestSchemaValidation() {
        return requestValidation;
    }

    public void setRequestSchemaValidation(boolean enabled) {
        requestValidation = enabled;
    }

    public boolean getResponseSchemaValidation() {
        return responseValidation;
    }

    public void setResponseSchemaValidation(boolean enabled) {
        responseValidation = enabled;
    }

    /**
     * <P>
     * <B>Note:</B> When adding/retrieving header names, we shift their contents
     * to all lowercase (according to the locale of the default Locale setting),
     * since HTTP headers are expected to be case-insensitive.
     * </P>
     */
    public void clearHTTPRequestHeaders() {
        httpRequestHeaders.clear();
    }

    /**
     * <P>
     * <B>Note:</B> When adding/retrieving header names, we shift their contents
     * to all lowercase (according to the locale of the default Locale setting),
     * since HTTP headers are expected to be case-insensitive.
     * </P>
     */
    public void setHTTPRequestHeader(String name, String value) {
        // Lowercases the name with the default locale, so a later set with different case replaces
        // the earlier value. A null name throws NullPointerException.
        httpRequestHeaders.put(name.toLowerCase(), value);
    }

    /**
     * <p>
     * Returns an iterator of the header names and values in the following form:
     * </p>
     *
     * <pre>
     * Map.Entry hdr = (Map.Entry) iter.next();
     * String name = (String) hdr.getKey();
     * String value = (String) hdr.getValue();
     * </pre>
     * <p>
     * <B>Note:</B> When adding/retrieving header names, we shift their contents
     * to all lowercase (according to the locale of the default Locale setting),
     * since HTTP headers are expected to be case-insensitive.
     * </P>
     */
    public Iterator getHTTPRequestHeaders() {
        return httpRequestHeaders.entrySet().iterator();
    }

    public String getHTTPResponseHeader(String name) {
        if (httpResponseHeaders != null) {
            // Steps through the pairs two at a time and compares names without regard to case,
            // returning the first match. For example, with {"Content-Type","text/xml"} a lookup of
            // content-type returns text/xml.
            for (int i = 0; i < httpResponseHeaders.length; i += 2) {
                if (name.equalsIgnoreCase(httpResponseHeaders[i])) return httpResponseHeaders[i + 1];
            }
            return null;
        }
        else {
            return null;
        }
    }

    public String[] getHTTPResponseHeaders() {
        // Returns the field itself, not a copy.
        return httpResponseHeaders;
    }

    public MessageValidity[] getResponseValidity() {
        // Copies into a new array, so callers cannot alter the internal list. The array is empty
        // when nothing was recorded.
        MessageValidity[] v = new MessageValidity[responseValidity.size()];
        responseValidity.toArray(v);
        return v;
    }

    public boolean getResponseValidityExceptionsAllowed() {
        return responseValidityExceptionsAllowed;
    }

    public void setResponseValidityExceptionsAllowed(boolean allowed) {
        responseValidityExceptionsAllowed = allowed;
    }

    public XmlResponse send(XmlRequest request) throws InsecureTransportException, IOException, Exception {
        // All work happens in sendRequest. This method only widens the declared exceptions.
        return sendRequest(request);
    }

    /***********************************************************************
     **
     ** Utility Methods
     */

    public XmlResponse sendRequest(XmlRequest request) throws InsecureTransportException, IOException,
            XmlMessageException {
        MessageProvider provider = request.getProvider();
        PrivateKey signKey = getSigningPrivateKey();
        PublicKey signPublic = getSigningPublicKey();
        X509Certificate[] signCertChain = getSigningCertificateChain();
        MessageSecurity security = getMessageSecurity();

        // clear transport-specific attributes from the last sendRequest
        // invocation
        responseValidity.clear();
        // Together with the clear above, this makes getResponseValidity and the header getters
        // reflect only this exchange.
        clearContext();

        // use the trust verifiers provided by the MessageProvider if the
        // application
        // hasn't explicitly configured one:
        TrustVerifier trustVerifier = getTrustVerifier();
        if (trustVerifier == null) {
            trustVerifier = provider.getDefaultTrustVerifier();
            // With neither an application nor a provider verifier, the send is refused before
            // anything is signed or sent.
            if (trustVerifier == null) {
                throw new IllegalStateException("TrustVerifier not available");
            }
        }

        // build the HTTPS trust adapter for client authentication and/or
        // custom server trust points:
        boolean clientAuth = getSSLClientAuthentication() && signKey != null && signCertChain != null;
        // An adapter is needed only for TLS client authentication, which requires both a private
        // key and a certificate chain, or for custom server trust points. Otherwise the cached
        // adapter is dropped in the else branch.
        if (clientAuth || serverTrustPoints != null) {
            if (httpsTrustAdapter == null) {
                try {
                    PrivateKey clientKey = null;
                    X509Certificate[] clientCerts = null;
                    TrustVerifier verifier = null;
                    // Without trust points the verifier passed to the adapter stays null and the
                    // mode stays VERIFIER_OR.
                    int verifierMode = HttpsTrustAdapter.VERIFIER_OR;
                    if (clientAuth) {
                        clientKey = signKey;
                        clientCerts = signCertChain;
                    }
                    if (serverTrustPoints != null) {
                        verifier = new X509TrustVerifier(Arrays.asList(serverTrustPoints));
                        // alsoTrustSystemCerts selects VERIFIER_OR; otherwise VERIFIER_ONLY is
                        // used.
                        verifierMode = alsoTrustSystemCerts ? HttpsTrustAdapter.VERIFIER_OR : HttpsTrustAdapter.VERIFIER_ONLY;
                    }
                    httpsTrustAdapter = new HttpsTrustAdapter(verifier, verifierMode, clientKey, clientCerts);
                }
                catch (GeneralSecurityException e) {
                    throw new XmlMessageException(e);
                }
            }
        }
        else {
            httpsTrustAdapter = null;
        }

        // confirm that the provider is happy with any assumptions it may have made about the transport.
        provider.checkTransport(this, request);

        // sign the request body here only when no MessageSecurity is set;
        // otherwise signing is done in 'signAndEncryptRequest' below
        Document requestDoc = request.getXML();
        // Body signing runs before schema validation, so the schema has to accept the inserted
        // signature. It is skipped under client authentication and when the provider gives no
        // signature location.
        if (security == null) {
            XPath signLoc = provider.getRequestSignatureLocation(requestDoc);
            if (signKey != null && signLoc != null && !getSSLClientAuthentication()) {
                requestDoc = signRequestBody(requestDoc, signKey, signPublic, signCertChain, signLoc, provider
                        .getRequestSignatureInsertBefore(requestDoc));
            }
        }

        // verify the request against MessageProvider-specific schema documents
        Document[] schemaDocs = provider.getSchemaDocuments();
        // Validation runs only when the provider supplies schemas and the application has enabled
        // it.
        if (schemaDocs != null && getRequestSchemaValidation()) {
            schemaValidateRequest(requestDoc, schemaDocs);
        }

        // apply the message envelope and any additional MessageSecurity:
        requestDoc = addRequestEnvelope(requestDoc);
        // A MessageSecurity replaces the envelope encryption and signing hooks entirely.
        if (security != null) {
            requestDoc = signAndEncryptRequest(requestDoc, security);
        }
        else {
            Key encKey = getEncryptingKey();
            AlgorithmType encAlg = getEncryptionAlgorithm();
            // Encryption needs only encKey. The key-wrapping overload is chosen when either a
            // key-encrypting key or a KeyInfo is set. For example, encKey set, keyEncKey null and
            // keyInfo set selects the six-argument overload with a null key-encrypting key.
            if (encKey != null) {
                Key keyEncKey = getKeyEncryptingKey();
                KeyInfo keyInfo = getEncryptingKeyInfo();
                if (keyEncKey != null || keyInfo != null) {
                    AlgorithmType keyEncAlg = getKeyEncryptionAlgorithm();
                    requestDoc = encryptRequestBody(requestDoc, encKey, encAlg, keyEncKey, keyEncAlg, keyInfo);
                }
                else {
                    requestDoc = encryptRequestBody(requestDoc, encKey, encAlg);
                }
            }

            // Envelope signing follows encryption, so the hook receives the already encrypted
            // document.
            if (signKey != null && !getSSLClientAuthentication()) {
                requestDoc = signRequestEnvelope(requestDoc, signKey, signPublic, signCertChain);
            }
        }

        // now do the actual business end of things -- write the message
        // out over the connection, and collect the response:
        PrintStream log = getLogOutput();
        // The response is logged parsed in both modes, but the request is logged only outside raw
        // mode.
        if (log != null && !getLogRawResponse()) {
            logRequest(requestDoc, log);
        }
        Document responseDoc = call(requestDoc);
        if (log != null) {
            logResponse(responseDoc, log);
        }

        // with a MessageSecurity, verification and decryption are done in
        // 'verifyAndDecryptResponse'; otherwise use the envelope hooks
        if (security != null) {
            // Verification and decryption run before the envelope is removed, because the security
            // data sits in the full message.
            responseDoc = verifyAndDecryptResponse(responseDoc, security, trustVerifier);
        }
        else {
            // The envelope is verified first, then decrypted, so the hook sees the encrypted form.
            verifyResponseEnvelope(responseDoc, trustVerifier);

            Key decKey = getDecryptingKey();
            if (decKey != null) {
                responseDoc = decryptResponseBody(responseDoc, decKey);
            }
        }

        // strip the envelope from the response:
        responseDoc = removeResponseEnvelope(responseDoc);

        // verify the response against MessageProvider-specific schema documents
        if (schemaDocs != null && getResponseSchemaValidation()) {
            // Validation runs after the envelope is removed, so the schema checks only the
            // provider's payload.
            schemaValidateResponse(responseDoc, schemaDocs);
        }

        // finally apply any response body signature verification:
        if (security == null) {
            // The signature location is looked up on the unwrapped response, and verification is
            // skipped when the provider gives none.
            XPath verifyLoc = provider.getResponseSignatureLocation(responseDoc);
            if (verifyLoc != null) {
                verifyResponseBody(responseDoc, trustVerifier, verifyLoc);
            }
        }

        // and package up the result
        return request.makeResponse(responseDoc);
    }

    /**
     * Cleans up any state variables/local cache used for one message.
     */
    protected void clearContext() {
        // Subclasses that override this should call it, or stale response headers from the
        // previous call remain visible.
        httpResponseHeaders = null;
    }

    protected Document signRequestBody(Document request, PrivateKey signingPrivateKey, PublicKey signingPublicKey,
            X509Certificate[] signingCerts, XPath signatureLocation, boolean insertBefore) throws XmlMessageException {
        try {
            Signer signer;
            // Chooses a certificate chain first, then a bare public key, then the private key
            // alone, so the fullest configured key material is handed to Signer.
            if (signingCerts != null) {
                signer = new Signer(request, signingPrivateKey, signingCerts);
            }
            else if (signingPublicKey != null) {
                signer = new Signer(request, signingPrivateKey, signingPublicKey);
            }
            else {
                signer = new Signer(request, signingPrivateKey);
            }
            return signer.sign(signatureLocation, insertBefore);
        }
        catch (Exception e) {
            throw new XmlMessageException();
        }
    }

    protected void verifyResponseBody(Document response, TrustVerifier trustVerifier, XPath signatureLocation)
            throws XmlMessageException {
        try {
            DOMCursor cursor = new DOMCursor(response);
            // When no element matches the signature location, no validity record is made.
            if (cursor.moveToXPath(signatureLocation)) {
                Verifier sigVerifier = new Verifier(response, signatureLocation);
                PublicKey key = sigVerifier.getVerifyingKey();
                X509Certificate[] chain = sigVerifier.getCertificateChain();

                KeyInfo keyInfo = new KeyInfo();
                // A chain takes precedence over a bare key for the trust check. With neither,
                // keyInfo stays empty.
                if (chain != null && chain.length > 0) keyInfo.setCertificateChain(chain);
                else if (key != null) keyInfo.setKeyValue(key);

                MessageValidity validity = new MessageValidity(response, "signature", keyInfo, null,
                        cursor.getElement(), sigVerifier.getReferencedElements());

                // The signature value is checked first, and only a valid signature has its key
                // checked against the trust verifier. Each failure marks the record invalid rather
                // than throwing here.
                if (key != null) {
                    if (sigVerifier.verify(key)) {
                        try {
                            keyInfo.verifyTrust(trustVerifier);
                        }
                        catch (TrustVerificationException e) {
                            validity.setInvalid(e);
                        }
                    }
                    else {
                        validity.setInvalid(new SignatureException("signature value does not verify"));
                    }
                }
                else {
                    validity.setInvalid(new SignatureException("missing public key in signature"));
                }
                // This may throw the recorded reason, which the catch below wraps into
                // XmlMessageException along with the response.
                addResponseValidity(validity);
            }
            else {
                // With no signature found, and with neither SSL trust verification nor validity
                // exceptions enabled, the verifier's no-argument check is invoked directly.
                if (!getSSLTrustVerification() && !getResponseValidityExceptionsAllowed()) {
                    trustVerifier.verifyTrust();
                }
            }
        }
        catch (Exception e) {
            throw new XmlMessageException(e, response);
        }
    }

    /**
     * Adds a validity of the response to those getResponseValidity returns;
     * an invalid one throws its reason unless response validity exceptions
     * are allowed.
     */
    private void addResponseValidity(MessageValidity validity) throws Exception {
        responseValidity.add(validity);
        // The record is added before throwing, so getResponseValidity still shows it after the
        // failure.
        if (!validity.isValid() && !getResponseValidityExceptionsAllowed()) throw validity.getReasonInvalid();
    }

    protected void schemaValidateRequest(Document request, Document[] schemaDocs) throws XmlMessageException {
        schemaValidate(request, schemaDocs);
    }

    protected void schemaValidateResponse(Document response, Document[] schemaDocs) throws XmlMessageException {
        schemaValidate(response, schemaDocs);
    }

    private void schemaValidate(Document instance, Document[] schemata) throws XmlMessageException {
        try {
            // use the cached SchemaValidator to speed things up a bit; will be a
            // different set of Documents for different MessageProviders:
            if (cachedSchemata != schemata) {
                // Rebuilds only when a different array instance arrives. Passing the same array
                // again reuses the compiled validator.
                cachedValidator = new SchemaValidator(schemata);
                cachedSchemata = schemata;
            }
            String err = cachedValidator.validate(instance);
            // validate returns null on success; otherwise its error text becomes the exception
            // message.
            if (err != null) throw new XmlMessageException(err);
        }
        catch (SchemaLoaderException e) {
            throw new XmlMessageException(e.toString());
        }
    }

    /**
     * Identity hooks. On the way out sendRequest calls the envelope hook, then encryption, then
     * envelope signing. On the way back it calls envelope verification, then decryption, then
     * envelope removal.
     */
    protected Document addRequestEnvelope(Document request) throws XmlMessageException {
        return request;
    }

    protected Document removeResponseEnvelope(Document response) throws XmlMessageException {
        return response;
    }

    protected Document signRequestEnvelope(Document request, PrivateKey signingPrivateKey, PublicKey signingPublicKey,
            X509Certificate[] signingCerts) throws XmlMessageException {
        return request;
    }

    protected void verifyResponseEnvelope(Document response, TrustVerifier verifier) throws XmlMessageException {
    }

    /**
     * Called when only a content key is configured, with no key-encrypting key and no KeyInfo.
     */
    protected Document encryptRequestBody(Document request, Key encryptingKey, AlgorithmType encryptionAlgorithm)
            throws XmlMessageException {
        return request;
    }

    protected Document encryptRequestBody(Document request, Key encryptingKey, AlgorithmType encryptionAlgorithm,
            Key keyEncryptingKey, AlgorithmType keyEncryptionAlgorithm, KeyInfo keyInfo) throws XmlMessageException {
        return request;
    }

    protected Document decryptResponseBody(Document response, Key decryptingKey) throws XmlMessageException {
        return response;
    }

    private Document signAndEncryptRequest(Document request, MessageSecurity security) throws XmlMessageException {
        PrivateKey signPrivKey = getSigningPrivateKey();
        Key encKey = getEncryptingKey();
        // With neither a signing key nor an encryption key, the document passes through without
        // SOAPMessage processing, even though a policy is set.
        if (signPrivKey == null && encKey == null) return request;

        try {
            SigningKey signingKey = null;
            KeyInfo signingKeyInfo = null;
            if (signPrivKey != null) {
                // The signing KeyInfo gets the chain if present, otherwise the bare public key,
                // otherwise stays empty.
                signingKey = SigningKeyFactory.makeSigningKey(signPrivKey);
                signingKeyInfo = new KeyInfo();
                X509Certificate[] signCertChain = getSigningCertificateChain();
                if (signCertChain != null) {
                    signingKeyInfo.setCertificateChain(signCertChain);
                }
                else {
                    PublicKey signPublic = getSigningPublicKey();
                    if (signPublic != null) {
                        signingKeyInfo.setKeyValue(signPublic);
                    }
                }
            }

            AlgorithmType encAlg = null;
            KeyInfo encKeyInfo = null;
            Key keyEncKey = null;
            AlgorithmType keyEncAlg = null;
            // Encryption settings are read only when there is a content key; otherwise all four
            // are passed as null.
            if (encKey != null) {
                encAlg = getEncryptionAlgorithm();
                encKeyInfo = getEncryptingKeyInfo();
                keyEncKey = getKeyEncryptingKey();
                keyEncAlg = getKeyEncryptionAlgorithm();
            }

            SOAPMessage msg = new SOAPMessage(request, security);
            msg.signAndEncrypt(signingKey, signingKeyInfo, encKey, encAlg, keyEncKey, keyEncAlg, encKeyInfo);
            return msg.getDocument();
        }
        catch (GeneralSecurityException e) {
            throw new XmlMessageException("Could not sign/encrypt request body", e, request);
        }
    }

    private Document verifyAndDecryptResponse(Document response, MessageSecurity security, TrustVerifier trustVerifier)
            throws XmlMessageException {
        Key decKey = getDecryptingKey();
        // Processing is skipped only when both the verifier and the decryption key are null.
        // sendRequest never passes a null verifier, so that path does run from there.
        if (trustVerifier != null || decKey != null) {
            try {
                SOAPMessage msg = new SOAPMessage(response, security);
                MessageValidity[] validity = msg.verifyAndDecrypt(trustVerifier, null, decKey, null);
                // Each result goes through addResponseValidity, so the first invalid one throws
                // unless exceptions are allowed, and records after it are not added.
                for (int i = 0; i < validity.length; i++) addResponseValidity(validity[i]);
                return msg.getDocument();
            }
            catch (Exception e) {
                throw new XmlMessageException("Could not verify/decrypt response body", e, response);
            }
        }
        else return response;
    }

    protected void logRequest(Document request, PrintStream log) {
        try {
            // Incremented before printing, so numbering starts at 1.
            logCounter++;
            log.println("Request message #" + logCounter);
            log.println("------------------------------------------------");
            xmlres.publish(request, log, 1);
        }
        catch (IOException e) {
            // Logging failures are printed and swallowed, so they never abort a send.
            e.printStackTrace();
        }
    }

    protected void logResponse(Document response, PrintStream log) {
        try {
            log.println("Reply message #" + logCounter);
            log.println("------------------------------------------------");
            xmlres.publish(response, log, 1);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Default implementation, makes an HTTP POST request to the URL with the
     * specified XML document being the body of the request. The Content-Length
     * and Content-Type headers of the request are automatically set, and if
     * this transport has established any additional client HTTP request
     * headers, they are applied to the request as well.
     */
    public Document call(Document request) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // HTTPS: optional hostname-verification bypass and custom trust/client-auth binding
        if ("https".equals(url.getProtocol())) {
            // The global bypass is applied before the adapter binds its trust and client key to
            // the connection.
            if (disableHostnameVerification) HttpsTrustAdapter.disableHostnameVerification(conn);
            if (httpsTrustAdapter != null) try {
                httpsTrustAdapter.bindToConnection(conn);
            }
            catch (GeneralSecurityException e) {
                // Binding failures surface as IOException, carrying only the original's text.
                throw new IOException(e.toString());
            }
        }
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);
        // Custom headers are applied before publishRequest, which then overwrites Content-Length,
        // Content-Type and Accept. Those three cannot be set through setHTTPRequestHeader.
        for (Iterator iter = getHTTPRequestHeaders(); iter.hasNext();) {
            Map.Entry hdr = (Map.Entry) iter.next();
            String name = (String) hdr.getKey();
            String value = (String) hdr.getValue();
            conn.setRequestProperty(name, value);
        }
        // Lets subclasses adjust the connection after headers are set and before the body is sent.
        beforeConnect(conn);
        publishRequest(conn, request);

        // The begin time is taken after the body is written, so timing covers only the wait for
        // the response.
        if (serviceTiming) serviceBeginTime = System.currentTimeMillis();
        Document response = null;
        byte[] data = null;
        IOException ioException = null;
        InputStream in = null;
        // An HTTP error status makes getInputStream throw. The error stream then holds the
        // server's error body and may be null.
        try {
            in = conn.getInputStream();
        }
        catch (IOException ioe) {
            ioException = ioe;
            in = conn.getErrorStream();
        }
        if (serviceTiming) serviceEndTime = System.currentTimeMillis();

        // The body is buffered when raw logging needs it or when a failure must carry it. For
        // example, a reply with error status and an XML body is parsed where possible and
        // attached, with its raw bytes, to ServiceFailureException.
        if (ioException != null || getLogRawResponse()) {
            if (in != null) {
                // getContentLength returns -1 when the length is unknown, which selects the
                // byte-by-byte read in readInputBytes.
                data = readInputBytes(in, conn.getContentLength());
                if (getLogRawResponse()) logRawResponse(data);
            }

            if (ioException != null) {
                if (data != null) try {
                    // A body that is not parseable XML leaves response null; the failure is still
                    // thrown with the raw bytes.
                    response = xmlres.parseXML(new ByteArrayInputStream(data), false);
                }
                catch (IOException ignore) {
                }
                throw new ServiceFailureException(ioException, response, data, conn);
            }
            else in = new ByteArrayInputStream(data);
        }
        X509Certificate[] certs;
        try {
            // The server chain is read before parsing. A null result skips the transport validity
            // record below.
            certs = HttpsTrustAdapter.getServerCertificates(conn);
        }
        catch (Exception e) {
            throw new IOException(e.toString());
        }
        try {
            response = parseResponse(conn, in);
        }
        catch (IOException ioe) {
            // A parse failure is wrapped together with any buffered raw bytes and the connection.
            throw new ServiceFailureException(ioe, null, data, conn);
        }

        int headerCount = 0;
        // Counts from index 1, because index 0 of HttpURLConnection is the status line, which has
        // a null key. If keys exist at 1, 2 and 3 and index 4 returns null, headerCount ends at 4
        // and the array holds 6 entries.
        while (conn.getHeaderFieldKey(++headerCount) != null)
            ;
        httpResponseHeaders = new String[(headerCount - 1) * 2];
        for (int i = 0; i < (headerCount - 1); i++) {
            httpResponseHeaders[(i * 2)] = conn.getHeaderFieldKey(i + 1);
            httpResponseHeaders[(i * 2) + 1] = conn.getHeaderField(i + 1);
        }
        // Runs after the response is parsed and the headers are recorded, but before the transport
        // trust check.
        afterConnect(conn);

        if (certs != null) {
            KeyInfo keyInfo = new KeyInfo();
            keyInfo.setCertificateChain(certs);

            // Recorded even when SSL trust verification is off, so callers can still inspect the
            // server's chain.
            MessageValidity validity = new MessageValidity(response, "transport", keyInfo, null);
            responseValidity.add(validity);

            TrustVerifier trustVerifier = getTrustVerifier();
            // Only the application-set verifier is used here. The provider default chosen in
            // sendRequest is not seen by call.
            if (trustVerifier != null && getSSLTrustVerification()) {
                try {
                    keyInfo.verifyTrust(trustVerifier);
                }
                catch (TrustVerificationException e) {
                    validity.setInvalid(e);
                    // The invalid record stays in responseValidity even when the exception is
                    // thrown.
                    if (!getResponseValidityExceptionsAllowed()) throw new IOException(e.toString());
                }
            }
        }
        return response;
    }

    /**
     * Publishes the specified XML document as the body of the request.
     */
    protected void publishRequest(URLConnection conn, Document request) throws IOException {
        // serialize into a buffer first so Content-Length can be set
        ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
        xmlres.publish(request, baos);
        conn.setRequestProperty("Content-Length", String.valueOf(baos.size()));
        conn.setRequestProperty("Content-Type", "text/xml");
        conn.setRequestProperty("Accept", "application/xml, text/xml");
        // Request properties must be set before connect; setting them afterwards makes
        // URLConnection throw IllegalStateException.
        conn.connect();
        OutputStream out = conn.getOutputStream();
        baos.writeTo(out);
        out.close();
    }

    protected Document parseResponse(URLConnection conn, InputStream in) throws IOException {
        // Subclasses may override this to read the body differently, for example by using the
        // connection's headers.
        return xmlres.parseXML(in, false);
    }

    private byte[] readInputBytes(InputStream in, int totalLen) throws IOException {
        byte[] data;
        // With a known length it reads at most that many bytes, in chunks of up to 4096, stopping
        // early at end of stream. A length of 10000 reads 4096, 4096, then 1808. A length of 0
        // reads nothing.
        if (totalLen >= 0) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(totalLen, 4096));
            byte[] buf = new byte[4096];
            for (int remaining = totalLen, len; remaining > 0
                    && (len = in.read(buf, 0, Math.min(buf.length, remaining))) >= 0; remaining -= len)
                out.write(buf, 0, len);
            data = out.toByteArray();
        }
        else {
            // With an unknown length it reads single bytes until end of stream.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int value; (value = in.read()) >= 0;)
                out.write(value);
            data = out.toByteArray();
        }
        return data;
    }

    protected void logRawResponse(byte[] data) throws IOException {
        PrintStream log = getLogOutput();
        log.println("Raw response message #" + logCounter);
        log.println("------------------------------------------------");
        // Decodes the bytes with the platform default charset.
        log.println(new String(data));
    }

    /***********************************************************************
     **
     ** Subclass Hooks
     */

    protected void beforeConnect(URLConnection conn) throws IOException {
    }

    /**
     * Pairs with beforeConnect. It runs after the response is parsed and the headers are stored,
     * and may throw IOException to fail the call.
     */
    protected void afterConnect(URLConnection conn) throws IOException {
    }

    /***********************************************************************
     **
     ** Subclass Utility Methods
     */

    public boolean isTransportPrivate() {
        // yes, HTTPS is private
        return getUrl() != null && "https".equals(getUrl().getProtocol())
                ||
                // but if you're not using HTTPS, but still have XML Encryption in use, that qualifies as private
                getEncryptingKey() != null && getEncryptionAlgorithm() != null && getDecryptingKey() != null;
    }
}
