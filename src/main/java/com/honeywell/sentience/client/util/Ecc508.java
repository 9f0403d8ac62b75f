/*
 * Holds a P-256 key pair built with the BouncyCastle provider and signs a 40-byte nonce buffer
 * with SHA256withECDSA. The keys come from fresh generation, from an ECPrivateKey whose encoding
 * is split into x, y and d, or from Base64 strings. Callers load the buffer with Nonce and then
 * call Sign, while verify checks any input against the public key. Constructors catch key-building
 * exceptions and print them, and any key field not yet assigned stays null.
 */
package com.honeywell.sentience.client.util;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.encoders.Base64;

public class Ecc508 {

    private static final String KEY_ALGORITHM = "ECDSA";
    private static final String SIGNATURE_ALGORITHM = "SHA256withECDSA";
    private static final String CURVE_NAME = "P-256";

    private static byte[] P256_HEAD;

    private ECPrivateKey privateKey;
    private ECPublicKey publicKey;

    /**
     * The buffer that Sign signs, sized for the 32-byte challenge plus the 8-byte client random;
     * it keeps its contents between Nonce calls.
     */
    private final byte[] nonce = new byte[40];

    static {
        P256_HEAD = Base64.decode("MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE");
    }

    public Ecc508() {
        try {
            // A generation failure is printed and leaves both keys null.
            regeneratePrivateKey();
        } catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    public Ecc508(ECPrivateKey key) {
        // Expects the encoding to end with x, y and d as three sections of equal length; see
        // getEccSections.
        byte[][] ecSections = getEccSections(key.getEncoded());
        byte[] xBytes = ecSections[0];
        byte[] yBytes = ecSections[1];

        ECNamedCurveParameterSpec spec = ECNamedCurveTable.getParameterSpec(CURVE_NAME);

        // Builds the public key from the x and y sections instead of computing it from d.
        ECPoint q = spec.getCurve().createPoint(
                new BigInteger(1, xBytes),
                new BigInteger(1, yBytes),
                false          // uncompressed point
        );

        KeyFactory kf;
        try {
            kf = KeyFactory.getInstance(KEY_ALGORITHM, new BouncyCastleProvider());
            privateKey = key;
            publicKey = (ECPublicKey) kf.generatePublic(new ECPublicKeySpec(q, spec));
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates an ECC-508 object that uses the supplied private key for signature operations.
     *
     * @param privateKey The Base64-encoded binary representation of the private key.
     */
    public Ecc508(String privateKey) {
        // Uses only the d section, so publicKey stays null unless the two-argument constructor
        // sets it.
        byte[] ecKeyBytes = Base64.decode(privateKey);
        ECNamedCurveParameterSpec params = ECNamedCurveTable.getParameterSpec(CURVE_NAME);

        // Runs outside the try, so input shorter than eight bytes, or shorter than its declared
        // sections, throws out of the constructor.
        byte[][] ecSections = getEccSections(ecKeyBytes);

        KeyFactory kf;
        try {
            kf = KeyFactory.getInstance(KEY_ALGORITHM, new BouncyCastleProvider());
            this.privateKey = (ECPrivateKey) kf.generatePrivate(new ECPrivateKeySpec(new BigInteger(1, ecSections[2]), params));
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates an ECC-508 object that uses the supplied private and public keys for signature operations.
     *
     * @param privateKey The Base64-encoded binary representation of the private key.
     * @param publicKey The Base64-encoded X.509 representation of the public key.
     */
    public Ecc508(String privateKey, String publicKey) {
        // Loads d from the private key string first, then replaces the null public key with one
        // parsed from the X.509 bytes.
        this(privateKey);

        byte[] pubKeyBytes = Base64.decode(publicKey);
        KeyFactory kf;
        try {
            kf = KeyFactory.getInstance(KEY_ALGORITHM, new BouncyCastleProvider());
            X509EncodedKeySpec ecpks = new X509EncodedKeySpec(pubKeyBytes);
            this.publicKey = (ECPublicKey) kf.generatePublic(ecpks);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            e.printStackTrace();
        }
    }

    public final void Nonce(byte[] nonce) {
        // Copies into the fixed 40-byte buffer: a longer array throws IndexOutOfBoundsException,
        // and a shorter one leaves the tail from earlier calls (zeros at first).
        System.arraycopy(nonce, 0, this.nonce, 0, nonce.length);
    }

    public final byte[] Sign() throws SignatureException, NoSuchAlgorithmException, InvalidKeyException {
        // Signs all 40 buffer bytes with the private key, and the result is a DER-encoded ECDSA
        // signature.
        Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM, new BouncyCastleProvider());
        sig.initSign(this.privateKey);
        sig.update(this.nonce);
        return sig.sign();
    }

    public final boolean verify(byte[] input, byte[] signature) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM, new BouncyCastleProvider());
        // Hashes and checks the given input directly rather than the nonce buffer.
        sig.initVerify(this.publicKey);
        sig.update(input);
        return sig.verify(signature);
    }

    /**
     * Given a byte array of key data, returns a 2d byte array with
     * the 3 key sections in order: x, y, d
     */
    private byte[][] getEccSections(byte[] data) {
        // Reads bytes 4 to 7 as a little-endian section length, because Utils.byteArrayToInt adds
        // each byte shifted by 8 times its index.
        byte[] lengthBytes = new byte[]{data[4], data[5], data[6], data[7]};
        int keyLength = Utils.byteArrayToInt(lengthBytes);

        // Keeps the last 3 × keyLength bytes (keyLength * 24 bits / 8). For example, keyLength 32
        // keeps the last 96 bytes, which slice splits into x, y and d of 32 bytes each.
        byte[] sections = Utils.rightmostBits(data, keyLength * 24);

        return Utils.slice(sections, keyLength);
    }

    private void regeneratePrivateKey() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance(KEY_ALGORITHM, new BouncyCastleProvider());
        ECNamedCurveParameterSpec ecSpec = ECNamedCurveTable.getParameterSpec(CURVE_NAME);
        keyGen.initialize(ecSpec, new SecureRandom());

        KeyPair pair = keyGen.generateKeyPair();
        privateKey = (ECPrivateKey) pair.getPrivate();
        publicKey = (ECPublicKey) pair.getPublic();
    }

    public ECPublicKey getPublicKey() {
        return publicKey;
    }

    public ECPrivateKey getPrivateKey() {
        return privateKey;
    }

}
