/*
 * Builds the client side of the RPK challenge exchange. It decodes the server's 32-byte challenge,
 * appends an 8-byte client random, loads the 40 bytes into an Ecc508 as its nonce and signs them.
 * The response carries the client random and the signature as Base64 strings. The Ecc508 is fixed
 * at construction and its nonce buffer is overwritten on every response, so calls on one instance
 * should not overlap.
 */
package com.honeywell.sentience.client.util;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.interfaces.ECPrivateKey;

import org.bouncycastle.util.encoders.Base64;

public class RpkChallengeClient {

    private final Ecc508 ecc508;

    public RpkChallengeClient() {
        ecc508 = new Ecc508();
    }

    public RpkChallengeClient(String systemPrivateKey) {
        ecc508 = new Ecc508(systemPrivateKey);
    }

    public RpkChallengeClient(String systemPrivateKey, String systemPublicKey) {
        ecc508 = new Ecc508(systemPrivateKey, systemPublicKey);
    }

    public RpkChallengeClient(ECPrivateKey systemPrivateKey) {
        ecc508 = new Ecc508(systemPrivateKey);
    }

    public final RpkChallengeClientResponse GenerateChallengeResponse(String challengeString) {
        // Fresh random bytes from SecureRandom become the client salt.
        byte[] clientRnd = new byte[Constants.ChallengeSaltLength];
        (new SecureRandom()).nextBytes(clientRnd);

        return GenerateChallengeResponse(challengeString, clientRnd);
    }

    /**
     * Returns the same 40-byte buffer that GenerateChallengeResponse signs, without loading it
     * into the Ecc508 or signing it.
     */
    public final byte[] nonce(String challengeString, String clientRndBase64) {
        byte[] challenge = createChallenge(challengeString);
        return computeChallenge(challenge, Base64.decode(clientRndBase64));
    }

    public final RpkChallengeClientResponse GenerateChallengeResponse(String challengeString, String clientRndBase64) {
        return GenerateChallengeResponse(challengeString, Base64.decode(clientRndBase64));
    }

    public final RpkChallengeClientResponse GenerateChallengeResponse(String challengeString, byte[] clientRnd) {
        // 1) decode challenge, make sure size is 32
        byte[] challenge = createChallenge(challengeString);

        // 2-4) build the 40-byte challenge number from the challenge and the client random
        byte[] challengeNumber = computeChallenge(challenge, clientRnd);

        // 5) Load computed challenge number onto ECC
        ecc508.Nonce(challengeNumber);

        // 6) Compute a signature using the ECC key
        byte[] signedRnd = new byte[0];
        try {
            // A failure prints the stack trace and keeps the empty array, so the response still
            // holds the client random alongside an encoded zero-byte signature.
            signedRnd = ecc508.Sign();
        } catch (SignatureException | NoSuchAlgorithmException | InvalidKeyException e) {
            e.printStackTrace();
        }

        // 7-8) base64 encode the client random and signature into the response
        return new RpkChallengeClientResponse(
                new String(Base64.encode(clientRnd), Charset.forName("UTF-8")),
                new String(Base64.encode(signedRnd), Charset.forName("UTF-8"))
        );
    }

    private static byte[] computeChallenge(byte[] challenge, byte[] clientRnd) {
        // The challenge fills bytes 0–31 and the client random fills 32–39; a random shorter than
        // 8 bytes leaves zeros at the end, and a longer one throws IndexOutOfBoundsException.
        byte[] buffer = new byte[Constants.ChallengeLength + Constants.ChallengeSaltLength];
        System.arraycopy(challenge, 0, buffer, 0, challenge.length);

        System.arraycopy(clientRnd, 0, buffer, Constants.ChallengeLength, clientRnd.length);

        return buffer;
    }

    private static byte[] createChallenge(String challengeString) {
        byte[] challenge = Base64.decode(challengeString);
        // A challenge that decodes to any length other than 32, such as 24 bytes, is rejected with
        // IllegalArgumentException before any signing happens.
        if (challenge.length != Constants.ChallengeLength)
            throw new IllegalArgumentException(String.format("Expecting 32-byte number, actual length was %d bytes.",
                    challenge.length));
        return challenge;
    }

    public Ecc508 getEcc508() {
        return ecc508;
    }

    private static final class Constants {
        static final int ChallengeLength = 32;
        static final int ChallengeSaltLength = 8;
    }
}
