/*
 * Holds the Base64 client random and its Base64 signature made by RpkChallengeClient, and
 * ApiClientUtils copies both into the API's RpkChallengeResponse.
 */
package com.honeywell.sentience.client.util;

public class RpkChallengeClientResponse {
    private String ClientRandom;
    private String ClientRandomSignature;

    public RpkChallengeClientResponse(String clientRandom, String clientRandomSignature) {
        setClientRandom(clientRandom);
        setClientRandomSignature(clientRandomSignature);
    }

    /**
     * Leaves both fields null until the setters are called.
     */
    public RpkChallengeClientResponse() {
    }

    public String getClientRandom() {
        return ClientRandom;
    }

    public String getClientRandomSignature() {
        return ClientRandomSignature;
    }

    // Setters

    public void setClientRandom(String clientRandom) {
        ClientRandom = clientRandom;
    }

    public void setClientRandomSignature(String clientRandomSignature) {
        ClientRandomSignature = clientRandomSignature;
    }
}
