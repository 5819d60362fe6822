// Stands in for the strongSwan-style engine's "LocalCertificateStore" KeyStore: it keeps certificates
// only (no keys), one DER file per certificate in "certificates" under the app's files dir, or in
// memory (shared by the store's instances) while no app context exists. The alias is derived from the certificate, so the alias given
// to setCertificateEntry is not used; getCertificateAlias tells it.
package org.matrixvpn.strongswan.security;

import android.content.Context;

import org.matrixvpn.strongswan.logic.StrongSwanApplication;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Each engineLoad clears this instance and rebuilds it from the directory's files, or from the
 * shared in-memory map when no context exists, so an instance sees other instances' additions only
 * after a reload. The directory stays null until engineLoad runs, so entries set before any load
 * go to the shared map. The alias is "local:" plus the lowercase hex SHA-1 of the encoded
 * certificate, and the file name is that hex without the prefix. Dates come from file modification
 * times or the moment of setting; entries loaded from memory have none. One unparsable file makes
 * the whole load throw.
 */
public class LocalCertificateKeyStoreSpi extends KeyStoreSpi {

    private static final String ALIAS_PREFIX = "local:";

    private static final Map<String, Certificate> inMemory = new LinkedHashMap<>();

    private final Map<String, Certificate> certificates = new LinkedHashMap<>();
    private final Map<String, Date> dates = new LinkedHashMap<>();
    private File directory;

    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException, CertificateException {
        certificates.clear();
        dates.clear();
        Context context = StrongSwanApplication.getContext();
        directory = context != null ? new File(context.getFilesDir(), "certificates") : null;
        if (directory == null) {
            synchronized (inMemory) {
                certificates.putAll(inMemory);
            }
            return;
        }
        if (!directory.isDirectory()) {
            return;
        }
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        for (File file : files) {
            Certificate certificate = factory.generateCertificate(
                    new ByteArrayInputStream(Files.readAllBytes(file.toPath())));
            certificates.put(ALIAS_PREFIX + file.getName(), certificate);
            dates.put(ALIAS_PREFIX + file.getName(), new Date(file.lastModified()));
        }
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
        // Every entry is written when it is set.
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        String name = fingerprint(cert);
        byte[] encoded;
        try {
            encoded = cert.getEncoded();
        } catch (CertificateEncodingException e) {
            throw new KeyStoreException(e);
        }
        if (directory != null) {
            try {
                Files.createDirectories(directory.toPath());
                Files.write(new File(directory, name).toPath(), encoded);
            } catch (IOException e) {
                throw new KeyStoreException(e);
            }
        } else {
            synchronized (inMemory) {
                inMemory.put(ALIAS_PREFIX + name, cert);
            }
        }
        certificates.put(ALIAS_PREFIX + name, cert);
        dates.put(ALIAS_PREFIX + name, new Date());
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        try {
            String alias = ALIAS_PREFIX + fingerprint(cert);
            return certificates.containsKey(alias) ? alias : null;
        } catch (KeyStoreException e) {
            return null;
        }
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        return certificates.get(alias);
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        if (certificates.remove(alias) == null) {
            return;
        }
        dates.remove(alias);
        if (directory != null) {
            try {
                Files.deleteIfExists(new File(directory, alias.substring(ALIAS_PREFIX.length())).toPath());
            } catch (IOException e) {
                throw new KeyStoreException(e);
            }
        } else {
            synchronized (inMemory) {
                inMemory.remove(alias);
            }
        }
    }

    @Override
    public Enumeration<String> engineAliases() {
        return Collections.enumeration(certificates.keySet());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return certificates.containsKey(alias);
    }

    @Override
    public int engineSize() {
        return certificates.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return false;
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return certificates.containsKey(alias);
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        return dates.get(alias);
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
        return null;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        return null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("This store keeps certificates only");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("This store keeps certificates only");
    }

    /** Hex SHA-1 of the encoded certificate. */
    private static String fingerprint(Certificate cert) throws KeyStoreException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(cert.getEncoded());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
            throw new KeyStoreException(e);
        }
    }
}
