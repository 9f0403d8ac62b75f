/*
 * Checks device-key handling with real P-256 key pairs. keyBlob packs a key pair into the base64
 * layout that Ecc508 and RpkChallengeClient accept. The tests sign a challenge and verify it with
 * the public key, rebuild a public key from a blob, and refuse a challenge of the wrong length.
 * newKeyPair and keyBlob are also used by other tests to make a valid key that the server does not
 * know.
 */
package com.honeywell.sentience.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.honeywell.sentience.client.util.Ecc508;
import com.honeywell.sentience.client.util.RpkChallengeClient;
import com.honeywell.sentience.client.util.RpkChallengeClientResponse;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.util.Base64;

import org.junit.Test;

public class DeviceKeyTest {

    public static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        // secp256r1 is P-256, so each coordinate and the private scalar fit in 32 bytes.
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    /**
     * The layout Ecc508(String) reads: magic, little-endian key length, then X, Y and d.
     */
    public static String keyBlob(KeyPair pair) {
        ECPublicKey pub = (ECPublicKey) pair.getPublic();
        // Eight header bytes (four of magic and a four-byte length) plus three 32-byte values give
        // 104 bytes.
        ByteBuffer blob = ByteBuffer.allocate(8 + 96).order(ByteOrder.LITTLE_ENDIAN);
        // putInt follows the buffer's little-endian order set above.
        blob.put("ECS2".getBytes()).putInt(32);
        // BigInteger.toByteArray is big-endian two's complement. It has 33 bytes when the top bit
        // is set and fewer than 32 when there are leading zeros, so each value is normalised
        // first.
        blob.put(unsigned32(pub.getW().getAffineX().toByteArray()));
        blob.put(unsigned32(pub.getW().getAffineY().toByteArray()));
        blob.put(unsigned32(((ECPrivateKey) pair.getPrivate()).getS().toByteArray()));
        return Base64.getEncoder().encodeToString(blob.array());
    }

    /**
     * Keeps the last 32 bytes, right-aligned. A 33-byte array loses its leading sign byte, and a
     * 31-byte array is copied into out[1..31] with out[0] left zero.
     */
    private static byte[] unsigned32(byte[] value) {
        byte[] out = new byte[32];
        int n = Math.min(32, value.length);
        System.arraycopy(value, value.length - n, out, 32 - n, n);
        return out;
    }

    @Test
    public void signsChallengeVerifiableWithPublicKey() throws Exception {
        KeyPair pair = newKeyPair();
        // 32 bytes is the only challenge length the client accepts, as the last test shows.
        String challenge = Base64.getEncoder().encodeToString(new byte[32]);
        // The second argument is the public key in its standard X.509 encoding, base64-encoded.
        RpkChallengeClient client = new RpkChallengeClient(keyBlob(pair), Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));

        RpkChallengeClientResponse response = client.GenerateChallengeResponse(challenge);

        // The nonce is rebuilt from the same challenge and client random, so the signature must
        // verify over exactly these bytes.
        byte[] nonce = client.nonce(challenge, response.getClientRandom());
        assertTrue(client.getEcc508().verify(nonce, Base64.getDecoder().decode(response.getClientRandomSignature())));
    }

    @Test
    public void rebuildsPublicKeyWhoseXHasTopBitSet() throws Exception {
        KeyPair pair;
        // Regenerates until X has all 256 bits, so toByteArray yields 33 bytes and the sign-byte
        // path in unsigned32 is exercised. About half of all keys qualify.
        do {
            pair = newKeyPair();
        } while (((ECPublicKey) pair.getPublic()).getW().getAffineX().bitLength() < 256);
        final ECPrivateKey key = (ECPrivateKey) pair.getPrivate();
        final byte[] blob = Base64.getDecoder().decode(keyBlob(pair));
        // Hands the blob to Ecc508 through getEncoded, with format set to the blob's magic, while
        // the other methods pass through to the real key.
        ECPrivateKey blobKey = new ECPrivateKey() {
            public BigInteger getS() { return key.getS(); }
            public ECParameterSpec getParams() { return key.getParams(); }
            public String getAlgorithm() { return key.getAlgorithm(); }
            public String getFormat() { return "ECS2"; }
            public byte[] getEncoded() { return blob; }
        };

        assertEquals(((ECPublicKey) pair.getPublic()).getW(), new Ecc508(blobKey).getPublicKey().getW());
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsChallengeNotOf32Bytes() throws Exception {
        // A 31-byte challenge is refused before any signing happens.
        new RpkChallengeClient(keyBlob(newKeyPair())).GenerateChallengeResponse(Base64.getEncoder().encodeToString(new byte[31]));
    }
}
