package com.vallavo.clinic;

/**
 * Fixed shell policy. BUNDLE_PUBLIC_KEYS_SPKI_B64 lists the P-256 public keys (base64 X.509
 * SubjectPublicKeyInfo) that may sign the bundle index and manifests. The key below belongs to
 * the stand-in release server under stubs/, which holds its private half.
 */
final class ShellPolicy {

    static final String[] BUNDLE_PUBLIC_KEYS_SPKI_B64 = {
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEPDy5wv6j7eBR8D8Sh/MQbhZyOaKV3XEl/uzOeklx7bVfaOVftGCr5VJ9o38NOPgccBJfMV18sZnm680mAB0sZw==",
    };

    private ShellPolicy() {
    }
}
