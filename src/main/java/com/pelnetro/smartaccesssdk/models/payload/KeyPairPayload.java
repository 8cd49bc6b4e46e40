/*
 * Outbound Gson model announcing a public key: its id, key text, algorithm name, mobile id and
 * format version. Every field is set once through the constructor, and the class exposes no
 * getters.
 */
package com.pelnetro.smartaccesssdk.models.payload;

import com.google.gson.annotations.SerializedName;

public final class KeyPairPayload {

    @SerializedName(value = "keyPairId")
    private String keyPairId;

    @SerializedName(value = "publicKey")
    private String publicKey;

    @SerializedName(value = "algorithm")
    private String algorithm;

    @SerializedName(value = "mobileId")
    private int mobileId;

    @SerializedName(value = "sdkFormatVersion")
    private int sdkFormatVersion;

    public KeyPairPayload(String keyPairId, String publicKey, String algorithm, int mobileId, int sdkFormatVersion) {
        this.keyPairId = keyPairId;
        this.publicKey = publicKey;
        this.algorithm = algorithm;
        this.mobileId = mobileId;
        this.sdkFormatVersion = sdkFormatVersion;
    }
}
