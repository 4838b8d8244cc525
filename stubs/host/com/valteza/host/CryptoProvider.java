// Stand-in for older Android's "Crypto" security provider (this host, Robolectric on the JDK, has none):
// written from EncryptionTool, which asks it for SHA1PRNG.
package com.valteza.host;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;
import java.security.Security;

/**
 * A provider named "Crypto" whose SHA1PRNG is the JDK's (SUN) SHA1PRNG: seeded by setSeed before
 * first use, its output depends on the seed only.
 */
public class CryptoProvider extends Provider {

    public CryptoProvider() {
        super("Crypto", 1.0, "SHA1PRNG backed by the JDK's SUN SHA1PRNG");
        put("SecureRandom.SHA1PRNG", Sha1Prng.class.getName());
    }

    /** Adds the provider unless one named "Crypto" is already installed. */
    public static synchronized void register() {
        if (Security.getProvider("Crypto") == null) {
            Security.addProvider(new CryptoProvider());
        }
    }

    public static class Sha1Prng extends SecureRandomSpi {

        private final SecureRandom delegate;

        public Sha1Prng() throws NoSuchAlgorithmException, NoSuchProviderException {
            delegate = SecureRandom.getInstance("SHA1PRNG", "SUN");
        }

        @Override
        protected void engineSetSeed(byte[] seed) {
            delegate.setSeed(seed);
        }

        @Override
        protected void engineNextBytes(byte[] bytes) {
            delegate.nextBytes(bytes);
        }

        @Override
        protected byte[] engineGenerateSeed(int numBytes) {
            return delegate.generateSeed(numBytes);
        }
    }
}
