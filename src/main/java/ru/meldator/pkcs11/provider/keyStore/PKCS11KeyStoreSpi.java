/*
 * Implements a Java KeyStore over a PKCS#11 token, reading and writing keys and X.509 certificates
 * as token objects found by the id and label that KeyAlias takes from each alias. engineLoad only
 * checks the user PIN and keeps a copy, which alias loading, presence checks and deletes by alias
 * then log in with. engineAliases, engineSize and engineGetCertificateAlias fill cachedObjects
 * from KeyDerivator.loadAliases once; other queries answer from that cache when it exists and
 * otherwise search the token, first token objects and then session objects. Storing a key clears
 * the cache so it is loaded again, and keys handed out or stored are kept in userKeys to spot
 * re-storing an equal key and to dispose them on delete.
 */
package ru.meldator.pkcs11.provider.keyStore;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import ru.meldator.annotations.ExcludeObfuscation;
import ru.meldator.common.util.Disposable;
import ru.meldator.pkcs11.ServiceFactory;
import ru.meldator.pkcs11.ViPNetPKCS11Provider;
import ru.meldator.pkcs11.api.Session;
import ru.meldator.pkcs11.api.Token;
import ru.meldator.pkcs11.api.objects.CertificateType;
import ru.meldator.pkcs11.api.objects.Data;
import ru.meldator.pkcs11.api.objects.PKCS11Object;
import ru.meldator.pkcs11.api.objects.PKCS11ObjectIterator;
import ru.meldator.pkcs11.api.objects.PKCS11ObjectManager;
import ru.meldator.pkcs11.api.objects.PrivateKey;
import ru.meldator.pkcs11.api.objects.PublicKey;
import ru.meldator.pkcs11.api.objects.SecretKey;
import ru.meldator.pkcs11.exception.PinIncorrectException;
import ru.meldator.pkcs11.exception.PinInvalidException;
import ru.meldator.pkcs11.provider.LoginTrackingSession;
import ru.meldator.pkcs11.provider.PKCS11PrivateKey;
import ru.meldator.pkcs11.provider.PKCS11SecretKey;
import ru.meldator.pkcs11.provider.keyStore.objects.KeyDerivator;

@ExcludeObfuscation
public class PKCS11KeyStoreSpi extends KeyStoreSpi {

    private final ViPNetPKCS11Provider provider;
    private final Token token;

    /**
     * Keys returned by engineGetKey or stored by storePrivateKey, by alias; consulted to detect
     * storing an equal key again, and emptied per alias on delete, where Disposable keys are
     * disposed.
     */
    private final Map<KeyAlias, Key> userKeys = new HashMap<KeyAlias, Key>();
    /**
     * Null until engineAliases, engineSize or engineGetCertificateAlias loads it, and set back to
     * null after a key is stored so the next of those reloads it; while non-null, most queries
     * answer from it instead of searching the token.
     */
    private Map<KeyAlias, List<PKCS11Object>> cachedObjects;
    /**
     * Copy of the PIN accepted by engineLoad; null until then, and used for the logins of
     * operations that take no PIN of their own.
     */
    private char[] password;

    PKCS11KeyStoreSpi(ViPNetPKCS11Provider provider, Token token) {
        this.provider = provider;
        this.token = token;
    }

    /**
     * Logs in with the given PIN and returns the first key found under the alias as a
     * PKCS11PrivateKey or PKCS11SecretKey, or null when the alias matches no key.
     */
    @Override
    public Key engineGetKey(String alias, char[] password) throws UnrecoverableKeyException {

        Session session = openSession(token, false);

        try {
            Key key;

            // A rejected PIN is reported as UnrecoverableKeyException.
            try {
                session.loginAsUser(password);
            } catch (PinIncorrectException | PinInvalidException e) {
                throw new UnrecoverableKeyException(e.toString());
            }

            KeyAlias keyAlias = new KeyAlias(alias);

            // Search order is private key as token object, private key as session object, secret
            // key as token object, secret key as session object; the first hit wins, so a private
            // key hides a secret key under the same alias.
            if (Objects.nonNull(key = findKey(session, new PrivateKey(), keyAlias, true))) return key;
            if (Objects.nonNull(key = findKey(session, new PrivateKey(), keyAlias, false))) return key;
            if (Objects.nonNull(key = findKey(session, new SecretKey(), keyAlias, true))) return key;
            if (Objects.nonNull(key = findKey(session, new SecretKey(), keyAlias, false))) return key;
        } catch (Exception e) {
            try {
                session.close();
            } catch (Exception closeError) {
            }

            if (e instanceof UnrecoverableKeyException) {
                throw (UnrecoverableKeyException) e;
            } else {
                throw new RuntimeException(e);
            }
        }

        // Reached only when no key matched: a returned key wraps this session, so the session is
        // left open on the success paths above.
        session.close();
        return null;
    }

    /**
     * Searches one key class in one storage kind by the alias id and label, wraps the first match
     * as a provider key bound to the session, and records it in userKeys; returns null when
     * nothing matches.
     */
    private <T extends ru.meldator.pkcs11.api.objects.Key> Key findKey(
            Session session,
            T key,
            KeyAlias keyAlias,
            boolean isInsideToken) {

        Key keyValue = null;
        List<T> keys = find(session, key, keyAlias.getId(), keyAlias.getLabel(), isInsideToken);
        if (!keys.isEmpty()) {
            ru.meldator.pkcs11.api.objects.Key k = keys.get(0);
            if (k instanceof PrivateKey) {
                keyValue = new PKCS11PrivateKey(token, session, (PrivateKey) k);
            } else if (k instanceof SecretKey) {
                keyValue = new PKCS11SecretKey(session, (SecretKey) k);
            }

            if (Objects.nonNull(keyValue)) {
                userKeys.put(keyAlias, keyValue);
            }
        }

        return keyValue;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        KeyAlias keyAlias = new KeyAlias(alias);

        // With the cache loaded, every certificate object cached under the alias is converted in
        // list order; an alias with none gives an empty array, while an alias missing from the
        // cache goes to the token.
        if (cachedObjects != null && cachedObjects.containsKey(keyAlias)) {
            List<PKCS11Object> objects = cachedObjects.get(keyAlias);
            List<Certificate> certificateList = new ArrayList<>();

            for (PKCS11Object obj : objects) {
                if (obj instanceof ru.meldator.pkcs11.api.objects.Certificate) {
                    try {
                        certificateList.add(createCertificate((ru.meldator.pkcs11.api.objects.Certificate) obj));
                    } catch (CertificateException e) {
                        throw new RuntimeException(e.getMessage(), e);
                    }
                }
            }

            return certificateList.toArray(new X509Certificate[]{});
        } else {
            Session session = openSession(token, false);
            try {
                try {

                    // findCertificates returns null when nothing matches, so session objects are
                    // tried only when the token objects give none; if neither has any, the result
                    // is null.
                    Certificate[] certificates = findCertificates(session, keyAlias, true);
                    if (Objects.nonNull(certificates)) {
                        return certificates;
                    } else {
                        return findCertificates(session, keyAlias, false);
                    }

                } finally {
                    // The nested finally blocks log out and then close the session on both return
                    // and exception.
                    session.logout();
                }
            } finally {
                session.close();
            }
        }
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        KeyAlias keyAlias = new KeyAlias(alias);

        // Returns the first cached certificate of the alias; if the cache lacks the alias or holds
        // no certificate for it, control falls through to the token search below.
        if (cachedObjects != null && cachedObjects.containsKey(keyAlias)) {
            for (PKCS11Object obj : cachedObjects.get(keyAlias)) {
                if (obj instanceof ru.meldator.pkcs11.api.objects.Certificate) {
                    try {
                        return createCertificate((ru.meldator.pkcs11.api.objects.Certificate) obj);
                    } catch (CertificateException e) {
                        throw new RuntimeException(e.getMessage(), e);
                    }
                }
            }
        }

        // Not found in the cache: look the certificate up on the token
        Session session = openSession(token, false);
        try {
            try {

                Certificate certificate = findCertificate(session, keyAlias, true);
                if (Objects.nonNull(certificate)) {
                    return certificate;
                } else {
                    return findCertificate(session, keyAlias, false);
                }

            } finally {
                session.logout();
            }
        } finally {
            session.close();
        }
    }

    /**
     * Looks up certificate objects by the alias id and label in one storage kind and parses the
     * first match's DER value as X.509; returns null when none match and wraps parse errors in
     * RuntimeException.
     */
    private Certificate findCertificate(Session session, KeyAlias keyAlias, boolean isInsideToken) {
        List<ru.meldator.pkcs11.api.objects.Certificate> certificates =
                find(session, new ru.meldator.pkcs11.api.objects.Certificate(), keyAlias.getId(), keyAlias.getLabel(), isInsideToken);

        if (!certificates.isEmpty()) {
            try {
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                return certificateFactory.generateCertificate(new ByteArrayInputStream(certificates.get(0).getValue()));
            } catch (CertificateException e) {
                throw new RuntimeException(e);
            }
        }

        return null;
    }

    /**
     * Like findCertificate but parses every match into an array of the same size and order as the
     * search result; returns null, not an empty array, when nothing matches.
     */
    private Certificate[] findCertificates(Session session, KeyAlias keyAlias, boolean token) {
        List<ru.meldator.pkcs11.api.objects.Certificate> certificates =
                find(session, new ru.meldator.pkcs11.api.objects.Certificate(), keyAlias.getId(), keyAlias.getLabel(), token);

        if (!certificates.isEmpty()) {
            Certificate[] certificateArray = new Certificate[certificates.size()];

            int i = 0;
            // i advances only after a successful parse; a parse failure leaves the loop through
            // the thrown RuntimeException.
            while (i < certificates.size()) {
                try {
                    ru.meldator.pkcs11.api.objects.Certificate certificate = certificates.get(i);
                    CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                    certificateArray[i] = certificateFactory.generateCertificate(new ByteArrayInputStream(certificate.getValue()));
                    ++i;
                } catch (CertificateException e) {
                    throw new RuntimeException(e);
                }
            }

            return certificateArray;
        }

        return null;
    }

    @Override
    public Date engineGetCreationDate(String s) {
        throw new UnsupportedOperationException();
    }

    /**
     * Checks run in order: key type, then a chain present for private keys and absent for secret
     * keys, then a password that must be null. Only PKCS11PrivateKey and PKCS11SecretKey instances
     * are stored; any other key ends in the Unsupported key type error.
     */
    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] certificate) throws KeyStoreException {
        if (!(key instanceof java.security.PrivateKey) && !(key instanceof javax.crypto.SecretKey)) {
            throw new KeyStoreException("key must be PrivateKey or SecretKey");
        } else if (key instanceof java.security.PrivateKey && certificate == null) {
            throw new KeyStoreException("PrivateKey must be accompanied by non-null chain");
        } else if (key instanceof javax.crypto.SecretKey && certificate != null) {
            throw new KeyStoreException("SecretKey must be accompanied by null chain");
        } else if (password != null) {
            throw new KeyStoreException("Password must be null");
        } else {
            // Only the first chain element is kept.
            X509Certificate x509Certificate = certificate != null && certificate.length > 0 ? (X509Certificate) certificate[0] : null;

            try {
                if (key instanceof PKCS11PrivateKey) {
                    PKCS11PrivateKey pkcs11PrivateKey = (PKCS11PrivateKey) key;

                    // When the key and the certificate's public key report different algorithm
                    // names and the cache is loaded, the certificate is wrapped in
                    // ProviderCertificate before it is stored.
                    if (!key.getAlgorithm().equals(certificate[0].getPublicKey().getAlgorithm()) && cachedObjects != null) {
                        x509Certificate = new ProviderCertificate(provider, x509Certificate);
                    }

                    this.storePrivateKey(alias, pkcs11PrivateKey, x509Certificate);
                } else {
                    if (!(key instanceof PKCS11SecretKey)) {
                        throw new KeyStoreException("Unsupported key type:" + key.getClass().getName());
                    }

                    this.storeSecretKey(alias, (PKCS11SecretKey) key);
                }

            } catch (NullPointerException | IllegalArgumentException e) {
                // A NullPointerException or IllegalArgumentException from the store path is
                // reported as KeyStoreException; other runtime failures pass through unchanged.
                throw new KeyStoreException(e);
            }
        }
    }

    @Override
    public void engineSetKeyEntry(String s, byte[] bytes, Certificate[] certificates) throws KeyStoreException {
        throw new UnsupportedOperationException();
    }

    /**
     * Replaces the certificate under the alias through a read-write session without logging in; a
     * certificate that isn't X.509 fails the cast with ClassCastException.
     */
    @Override
    public void engineSetCertificateEntry(String alias, Certificate certificate) throws KeyStoreException {
        if (certificate == null) throw new KeyStoreException("invalid null certificate");

        Session session = openSession(token, true);
        try {
            KeyAlias keyAlias = new KeyAlias(alias);

            // engineIsCertificateEntry may answer from the cache; when it is true, the first
            // certificate matching the alias id and label is destroyed before the new one is
            // created.
            if (engineIsCertificateEntry(alias))
                delete(session, new ru.meldator.pkcs11.api.objects.Certificate(), keyAlias);

            PKCS11Object obj = storeCertificate(session, (X509Certificate) certificate, keyAlias);
            // The created object is appended to the alias's cached list, which is created for a
            // new alias, so cache-based queries see it without a reload.
            if (cachedObjects != null) {
                cachedObjects.computeIfAbsent(keyAlias, k -> new ArrayList<>())
                        .add(obj);
            }
        } finally {
            session.close();
        }
    }

    /**
     * Deletes through a fresh read-write session using the PIN kept by engineLoad; with no stored
     * PIN, only certificate, data and public key objects are removed.
     */
    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        KeyAlias keyAlias = new KeyAlias(alias);

        Session session = openSession(token, true);
        try {
            engineDeleteEntry(session, keyAlias, password);
        } finally {
            session.close();
        }
    }

    /**
     * The first call loads the cache through KeyDerivator.loadAliases with the stored PIN; later
     * calls reuse it until a key store clears it.
     */
    @Override
    public Enumeration<String> engineAliases() {
        if (cachedObjects == null)
            cachedObjects = KeyDerivator.loadAliases(token, password);

        // The enumeration walks the cache's key set view directly, not a copy, and each name comes
        // from KeyAlias.toString.
        Iterator<KeyAlias> aliases = cachedObjects.keySet().iterator();

        return new Enumeration<String>() {
            @Override
            public boolean hasMoreElements() {
                return aliases.hasNext();
            }

            @Override
            public String nextElement() {
                return aliases.next().toString();
            }
        };
    }

    /**
     * A loaded cache answers directly; otherwise it logs in with the stored PIN on a read-write
     * session and checks keys, then certificates, each first as token objects and then as session
     * objects.
     */
    @Override
    public boolean engineContainsAlias(String alias) {
        KeyAlias keyAlias = new KeyAlias(alias);

        if (cachedObjects != null)
            return cachedObjects.containsKey(keyAlias);

        Session session = openSession(token, true);
        try {
            session.loginAsUser(password);

            try {
                // Key objects count only when a PIN is stored; without one, only a certificate
                // under the alias makes the alias present.
                if (password != null && (!find(session, new PrivateKey(), keyAlias.getId(), keyAlias.getLabel(), true).isEmpty() ||
                        !find(session, new PrivateKey(), keyAlias.getId(), keyAlias.getLabel(), false).isEmpty() ||
                        !find(session, new SecretKey(), keyAlias.getId(), keyAlias.getLabel(), true).isEmpty() ||
                        !find(session, new SecretKey(), keyAlias.getId(), keyAlias.getLabel(), false).isEmpty())) {
                    return true;
                } else if (!find(session, new ru.meldator.pkcs11.api.objects.Certificate(), keyAlias.getId(), keyAlias.getLabel(), true).isEmpty() ||
                        !find(session, new ru.meldator.pkcs11.api.objects.Certificate(), keyAlias.getId(), keyAlias.getLabel(), false).isEmpty()) {
                    return true;
                } else {
                    return false;
                }
            } finally {
                session.logout();
            }
        } finally {
            session.close();
        }
    }

    /**
     * Counts aliases in the cache, loading it first if needed; an alias counts once however many
     * objects it holds.
     */
    @Override
    public int engineSize() {
        if (cachedObjects == null)
            cachedObjects = KeyDerivator.loadAliases(token, password);

        return cachedObjects.size();
    }

    /**
     * With a stored PIN, true when a private or secret key is under the alias; without one, the
     * answer is whether a certificate is under it. Cached objects answer when loaded; otherwise
     * the token is searched after logging in with the stored PIN.
     */
    @Override
    public boolean engineIsKeyEntry(String alias) {
        KeyAlias keyAlias = new KeyAlias(alias);

        if (cachedObjects != null) return password != null ?
                cachedHolds(keyAlias, PrivateKey.class) || cachedHolds(keyAlias, SecretKey.class) :
                cachedHolds(keyAlias, ru.meldator.pkcs11.api.objects.Certificate.class);

        Session session = openSession(token, false);
        try {
            session.loginAsUser(password);

            try {
                byte[] id = keyAlias.getId();
                return password != null ?
                        !find(session, new PrivateKey(), id, keyAlias.getLabel(), true).isEmpty() ||
                                !find(session, new PrivateKey(), id, keyAlias.getLabel(), false).isEmpty() ||
                                !find(session, new SecretKey(), id, keyAlias.getLabel(), true).isEmpty() ||
                                !find(session, new SecretKey(), id, keyAlias.getLabel(), false).isEmpty()
                        :
                        !find(session, new ru.meldator.pkcs11.api.objects.Certificate(), id, keyAlias.getLabel(), true).isEmpty() ||
                                !find(session, new ru.meldator.pkcs11.api.objects.Certificate(), id, keyAlias.getLabel(), false).isEmpty();
            } finally {
                session.logout();
            }
        } finally {
            session.close();
        }
    }

    /**
     * Answers from the cache when loaded; otherwise searches certificate objects on the token and
     * then among session objects, without logging in.
     */
    @Override
    public boolean engineIsCertificateEntry(String alias) {
        KeyAlias keyAlias = new KeyAlias(alias);

        if (cachedObjects != null)
            return cachedHolds(keyAlias, ru.meldator.pkcs11.api.objects.Certificate.class);

        Session session = openSession(token, false);
        try {
            return !find(session, new ru.meldator.pkcs11.api.objects.Certificate(), keyAlias.getId(), keyAlias.getLabel(), true).isEmpty() ||
                    !find(session, new ru.meldator.pkcs11.api.objects.Certificate(), keyAlias.getId(), keyAlias.getLabel(), false).isEmpty();
        } finally {
            session.close();
        }
    }

    /**
     * Whether the cached objects of the alias hold one of the given kind.
     */
    private boolean cachedHolds(KeyAlias keyAlias, Class<? extends PKCS11Object> kind) {
        // An alias absent from the cache yields an empty list, so the result is false rather than
        // an exception.
        for (PKCS11Object obj : cachedObjects.getOrDefault(keyAlias, new ArrayList<>())) {
            if (kind.isInstance(obj))
                return true;
        }
        return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate certificate) {
        // Compares DER encodings against every cached certificate object; keys in the cache are
        // passed over.
        if (cachedObjects == null)
            cachedObjects = KeyDerivator.loadAliases(token, password);

        try {
            byte[] cert = certificate.getEncoded();
            // Returns the first matching alias in the cache map's iteration order, so the same
            // certificate under two aliases yields whichever is reached first; null when none
            // matches.
            for (Map.Entry<KeyAlias, List<PKCS11Object>> entry : cachedObjects.entrySet()) {
                for (PKCS11Object obj : entry.getValue()) {
                    if (obj instanceof ru.meldator.pkcs11.api.objects.Certificate
                            && Arrays.equals(cert, createCertificate((ru.meldator.pkcs11.api.objects.Certificate) obj).getEncoded()))
                        return entry.getKey().toString();
                }
            }

        } catch (CertificateException e) {
            // Encoding or parse failures are rethrown as a RuntimeException that carries neither
            // message nor cause.
            throw new RuntimeException();
        }

        return null;
    }

    @Override
    public void engineStore(OutputStream outputStream, char[] chars) throws IOException, NoSuchAlgorithmException, CertificateException {

    }

    /**
     * Ignores the stream. With a non-null PIN it checks the PIN by logging in and keeps a copy for
     * later operations; a null PIN changes nothing and leaves any earlier PIN in place.
     */
    @Override
    public void engineLoad(InputStream inputStream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        if (password != null) {
            Session session = openSession(token, false);
            try {
                session.loginAsUser(password);
                // The copy is made only after loginAsUser returns, so a rejected PIN propagates
                // from the login and the stored PIN stays as it was.
                this.password = password.clone();
                session.logout();

            } finally {
                // A close failure is printed and swallowed, so it can't replace the outcome of the
                // login.
                try {
                    session.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Logs in with the given PIN, destroys objects under the alias id and label, then drops the
     * alias from the cache and from userKeys.
     */
    private void engineDeleteEntry(Session session, KeyAlias keyAlias, char[] password) {
        session.loginAsUser(password);

        try {
            // Private and secret keys are removed only when a PIN is given.
            if (password != null) {
                delete(session, new PrivateKey(), keyAlias);
                delete(session, new SecretKey(), keyAlias);
            }
            // Each delete destroys at most the first matching object of that class, so a second
            // certificate under the same alias survives one call.
            delete(session, new ru.meldator.pkcs11.api.objects.Certificate(), keyAlias);
            delete(session, new Data(), keyAlias);
            delete(session, new PublicKey(), keyAlias);
        } finally {
            session.logout();
        }

        if (cachedObjects != null)
            cachedObjects.remove(keyAlias);

        // The key handed out or stored for this alias is disposed when it implements Disposable.
        Key key = userKeys.remove(keyAlias);
        if (key instanceof Disposable)
            ((Disposable) key).dispose();
    }

    /**
     * Stores a PKCS#11 private key and its certificate under the alias, going one of two ways
     * depending on whether userKeys already holds an equal key there.
     */
    private void storePrivateKey(String alias, PKCS11PrivateKey privateKey, X509Certificate certificate) throws KeyStoreException {

        PKCS11Object obj;
        KeyAlias keyAlias = new KeyAlias(alias);
        Key key = userKeys.get(keyAlias);
        // Equality is the key's own equals; the same key object first returned by engineGetKey for
        // this alias and then set back counts as equal.
        boolean certificateOnly = key != null && key.equals(privateKey);

        // The same key is already stored under this alias: only its certificate is replaced
        if (certificateOnly) {
            // Work is done through the session held by the key rather than a new one.
            Session session = privateKey.getSession();
            delete(session, new ru.meldator.pkcs11.api.objects.Certificate(), keyAlias);

            obj = storeCertificate(session, certificate, keyAlias);

            if (cachedObjects != null)
                cachedObjects.computeIfAbsent(keyAlias, k -> new ArrayList<>()).add(obj);

            return;
        } else {
            Session session = privateKey.getSession();
            // Passing null skips the key deletes in engineDeleteEntry, so only certificate, data
            // and public key objects under the alias are removed first.
            engineDeleteEntry(session, keyAlias, null);

            // The id comes from the alias, else from the key, else from ServiceBuilder.sha1 over
            // the key encoding; an alias with no id and a key with no id thus get that digest.
            byte[] keyId = Objects.nonNull(keyAlias.getId()) ? keyAlias.getId() : privateKey.getId();
            if (Objects.isNull(keyId)) {
                keyId = ServiceFactory.ServiceBuilder.sha1(privateKey.getEncoded());
            }

            // Setting the id on the alias makes storeCertificate below give the certificate the
            // key's id instead of one computed from its public key.
            keyAlias.setId(keyId);
            privateKey.store(keyId, keyAlias.getLabel());
            userKeys.put(keyAlias, privateKey);

            storeCertificate(session, certificate, keyAlias);
            // The delete above dropped the alias from the cache, which has no object for the
            // stored key: it is read from the token again.
            cachedObjects = null;
            return;
        }
    }

    /**
     * Stores a PKCS#11 secret key under the alias unless userKeys already holds an equal key
     * there, in which case nothing changes.
     */
    private void storeSecretKey(String alias, PKCS11SecretKey secretKey) throws KeyStoreException {
        KeyAlias keyAlias = new KeyAlias(alias);
        Key key = userKeys.get(keyAlias);
        boolean sameKey = key != null && key.equals(secretKey);

        if (sameKey) {
            return;
        }

        // The public engineDeleteEntry opens its own read-write session and logs in with the
        // stored PIN, so existing keys under the alias are removed only when engineLoad was given
        // a PIN.
        engineDeleteEntry(alias);
        // The id is chosen as for private keys: alias id, then the key's id, then
        // ServiceBuilder.sha1 over its encoding.
        byte[] keyId = Objects.nonNull(keyAlias.getId()) ? keyAlias.getId() : secretKey.getId();
        if (Objects.isNull(keyId)) {
            keyId = ServiceFactory.ServiceBuilder.sha1(secretKey.getEncoded());
        }

        secretKey.store(keyId, keyAlias.getLabel());
        // The delete above dropped the alias from the cache, which has no object for the stored
        // key: it is read from the token again.
        cachedObjects = null;
        return;
    }

    /**
     * Creates a certificate object for the alias and returns it; a PKCS11X509CertificateSpec is
     * unwrapped and becomes a session object when marked temporary, while every other certificate
     * becomes a token object.
     */
    private PKCS11Object storeCertificate(Session session, X509Certificate certificate, KeyAlias keyAlias) throws KeyStoreException {
        boolean insideToken = true;
        X509Certificate x509Certificate = certificate;
        if (certificate instanceof PKCS11X509CertificateSpec) {
            x509Certificate = ((PKCS11X509CertificateSpec) certificate).getCertificate();
            insideToken = !((PKCS11X509CertificateSpec) certificate).isTemporary();
        }

        PKCS11ObjectManager objectManager = session.getObjectManager();

        ru.meldator.pkcs11.api.objects.Certificate pkcs11Certificate = new ru.meldator.pkcs11.api.objects.Certificate();
        pkcs11Certificate.setCertificateType(CertificateType.X_509);
        pkcs11Certificate.setSubject(x509Certificate.getSubjectX500Principal());
        pkcs11Certificate.setInsideToken(insideToken);
        // Without an alias id, the id is ServiceBuilder.sha1 over the certificate's public key
        // encoding.
        if (Objects.nonNull(keyAlias.getId()))
            pkcs11Certificate.setId(keyAlias.getId());
        else
            pkcs11Certificate.setId(ServiceFactory.ServiceBuilder.sha1(x509Certificate.getPublicKey().getEncoded()));

        // An alias without a label gets a fixed default label.
        pkcs11Certificate.setLabel(Objects.nonNull(keyAlias.getLabel()) ? keyAlias.getLabel() : "ViPNet Certificate");

        try {
            pkcs11Certificate.setValue(x509Certificate.getEncoded());
        } catch (CertificateEncodingException e) {
            throw new KeyStoreException("Impossible to encode certificate", e);
        }

        PKCS11Object obj = objectManager.create(pkcs11Certificate);
        // Session objects are registered with the token under the creating session, which delete
        // later looks up to destroy them through that session.
        if (!insideToken)
            token.addSessionObject(obj.getObjectHandle(), session);

        return obj;
    }

    /**
     * Sets the template's id and label only when non-null, so a null value matches any, always
     * sets the storage kind, and gathers every match; the template passed in is modified.
     */
    private <T extends PKCS11Object> List<T> find(Session session, T sought, byte[] id, String label, boolean insideToken) {
        PKCS11ObjectManager objectManager = session.getObjectManager();

        List<T> objects;
        if (Objects.nonNull(id))
            sought.setId(id);
        if (Objects.nonNull(label))
            sought.setLabel(label);

        objects = new ArrayList<T>();

        sought.setInsideToken(insideToken);
        PKCS11ObjectIterator<T> iterator = objectManager.find(sought);
        try {
            while (iterator.hasNext())
                objects.add(iterator.next());
        } finally {
            // The iterator is closed in finally, so an exception while iterating does not leave
            // the search open.
            iterator.close();
        }

        return objects;
    }

    /**
     * Deletes the first object matching the template narrowed by the alias id and label, and
     * unregisters its handle from the token when the template is not marked as a token object.
     */
    private <T extends PKCS11Object> void delete(Session session, T sought, KeyAlias keyAlias) {
        if (Objects.nonNull(keyAlias.getId()))
            sought.setId(keyAlias.getId());
        if (Objects.nonNull(keyAlias.getLabel()))
            sought.setLabel(keyAlias.getLabel());

        long objectHandle = delete(session, sought);
        // A handle of 0 means nothing matched, so there is nothing to unregister.
        if (!sought.isInsideToken() && objectHandle != 0)
            token.removeSessionObject(objectHandle);
    }

    /**
     * Finds only the first match and destroys it, returning its handle, or 0 when the search is
     * empty.
     */
    private <T extends PKCS11Object> long delete(Session session, T sought) {
        PKCS11ObjectManager objectManager = session.getObjectManager();

        PKCS11ObjectIterator iterator = objectManager.find(sought);
        PKCS11Object obj = null;
        try {
            if (iterator.hasNext())
                obj = iterator.next();
        } finally {
            iterator.close();
        }

        long objectHandle = 0;
        if (Objects.nonNull(obj)) {
            objectHandle = obj.getObjectHandle();

            Session creatingSession;
            // A session object is destroyed through the session recorded by storeCertificate when
            // the token still knows it; otherwise the given session is used.
            if (!obj.isInsideToken() && Objects.nonNull(creatingSession = token.getObjectSession(objectHandle)))
                objectManager = creatingSession.getObjectManager();

            objectManager.destroy(obj);
        }

        return objectHandle;
    }

    /**
     * Every session this class opens is wrapped in LoginTrackingSession, and all the login and
     * logout calls above go through that wrapper.
     */
    private Session openSession(Token token, boolean readWrite) {
        Session session = token.openSession(readWrite);
        return new LoginTrackingSession(session);
    }

    /**
     * Parses an object's stored value as an X.509 certificate for the cache-based paths.
     */
    private X509Certificate createCertificate(ru.meldator.pkcs11.api.objects.Certificate object) throws CertificateException {
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X509");

        return (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(object.getValue()));
    }
}
