/*
 * Checks an RSA SHA-256 signature over a payload against an X.509-encoded public key, reporting
 * every failure as false.
 */
package com.velsalix.localaccount;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public final class ReleaseSignature {
    public static boolean verify(byte[] publicKey, byte[] payload, byte[] signature) {
        // Empty payloads, payloads over 64 KiB and signatures over 1024 bytes are refused before
        // any crypto work.
        if (payload.length == 0 || payload.length > 65536 || signature.length > 1024) return false;
        // Malformed keys or signatures throw inside this block and become false.
        try {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey)));
            verifier.update(payload);
            return verifier.verify(signature);
        } catch (Exception ignored) { return false; }
    }
}
