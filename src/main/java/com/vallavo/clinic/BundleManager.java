/*
 * Decides whether a device adopts a signed web-asset bundle, and which bundle it serves at boot. A
 * received index envelope passes through openEnvelope and evaluateIndex, and acceptIndex stores it
 * and raises the index mark. stage then runs verifyManifest and verifyZip, moves the verified
 * staging tree into b/<id>, stores the manifest and records the bundle as pending. At boot,
 * gatherBootFacts re-verifies the stored index and manifests into BootFacts, decideBoot turns them
 * into a BootDecision without touching disk, applyBoot persists it, and markReady later clears the
 * attempt counter and promotes pending to active; every read-modify-write of state.json is
 * serialized on STATE_LOCK.
 */
package com.vallavo.clinic;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Framework-free logic behind the bundle OTA system: envelope verification, index/manifest
 * validation, the zip extractor, the boot decision, and state persistence. There is no
 * {@code android.*} import here, so the class can be driven directly by a JVM test; signature
 * verification uses the platform JCA provider.
 *
 * <h3>Threat model</h3>
 * The bundle server and its transport are treated as hostile. Every check below exists to keep
 * a hostile archive from escaping the bundle root, smuggling links or special files, declaring
 * sizes that do not match the manifest, making a device adopt a bundle its shell cannot run
 * (versionCode and idb_schema gates), or jumping the bundle/index sequence numbers forward to
 * block future updates (ceiling + plausibility caps).
 */
final class BundleManager {

    // ---- Envelope constants ----------------------------------------------------------------

    static final String ENVELOPE_FORMAT = "vallavo-signed/1";
    /** The ONLY signature algorithm accepted: ECDSA P-256, SHA-256, X.509 SPKI pubkey (base64),
     * strict-DER signature bytes (base64). No P-1363, no algorithm agility. */
    static final String SIG_ALG = "ecdsa-p256-sha256-der";

    /**
     * Caps apply to the raw envelope bytes before any JSON parsing: openEnvelope receives the
     * matching cap, and readAll uses the same cap when the stored copy is read back from disk.
     */
    static final int INDEX_ENVELOPE_CAP = 262144;      // 256 KiB
    static final int MANIFEST_ENVELOPE_CAP = 1048576;  // 1 MiB

    /**
     * Profile limits: MAX_FILES and MAX_FILE_BYTES bound the declared file list, MAX_TOTAL_BYTES
     * the sum of listed sizes, and MAX_ZIP_BYTES the zip file, the header's zip_bytes and any
     * single compressed entry.
     */
    static final int MAX_FILES = 4096;
    static final long MAX_FILE_BYTES = 33554432L;    // 32 MiB
    static final long MAX_ZIP_BYTES = 67108864L;     // 64 MiB
    static final long MAX_TOTAL_BYTES = 100663296L;  // 96 MiB

    /** Ceiling for every transported sequence number. */
    static final long MAX_SEQ = 1000000000L;
    static final long MAX_BUNDLE_SEQ = 1000000000L;
    /** A single index update may raise the monotonic marks by at most this much. */
    static final long MAX_INDEX_SEQ_JUMP = 1000000L;
    /**
     * Used for bundle_seq against the downgrade baseline; with a baseline of 500, a bundle_seq of
     * 1,000,500 passes and 1,000,501 is refused as implausible_seq.
     */
    static final long MAX_BUNDLE_SEQ_JUMP = 1000000L;

    /** Bundle ids look like "0.1.0-b5": a semver core with 1-3 digit components plus a build
     * number of 1-4 digits. Reserved names and leading-dot/traversal tricks fail here first. */
    static final Pattern BUNDLE_ID =
            Pattern.compile("^[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}-b[0-9]{1,4}$");

    /**
     * A candidate whose attempts counter has reached this value is refused as watchdog. applyBoot
     * adds one each time a bundle is chosen and only markReady clears it, so a bundle chosen at
     * attempts 0 and then 1 without signalling ready is refused on the third boot.
     */
    static final int MAX_BOOTS_WITHOUT_READY = 2;
    static final long NATIVE_CHECK_DELAY_MS = 30_000L;
    /**
     * 32 << 20 is 32 MiB of headroom that hasSpaceFor adds on top of the declared zip and file
     * sizes.
     */
    static final long DISK_MARGIN_BYTES = 32L << 20;
    static final boolean BOOT_BAKED_ON_EXPIRED_INDEX = false;

    /**
     * One path segment: 1 to 128 characters from letters, digits, '.', '_' and '-', where the
     * first may not be '.', so hidden names, "." and ".." never match.
     */
    private static final Pattern SEGMENT =
            Pattern.compile("^[A-Za-z0-9_-][A-Za-z0-9._-]{0,127}$");
    /**
     * Lowercase only; hex() also emits lowercase, so computed and declared digests compare with
     * plain equals.
     */
    private static final Pattern HEX64 = Pattern.compile("^[0-9a-f]{64}$");
    /**
     * A kid is 16 lowercase hex characters, the exact form kidOf produces.
     */
    private static final Pattern KID = Pattern.compile("^[0-9a-f]{16}$");

    /**
     * Order of the P-256 group; loadKeys keeps a decoded EC key only when its curve order equals
     * this, so keys on any other curve are dropped.
     */
    private static final BigInteger P256_N =
            new BigInteger("FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551", 16);

    /**
     * Shorthand used by every gate; the code string is what verdicts, refusals and state record.
     */
    private static Refusal refuse(String code, String detail) { return new Refusal(code, detail); }

    // ===================================================================================
    // Deliberate, non-rollback boot outcomes.
    // ===================================================================================
    static final List<String> DELIBERATE_FALLBACKS = Arrays.asList(
            "ota_disabled", "revoked", "shell_upgraded", "expired", "no_keys",
            "no_bundle", "not_run", "not_booted", "ok", "min_shell", "bad");

    /** The one lock guarding state.json's read-modify-write, shared by every path that
     * persists state regardless of the thread it runs on. */
    static final Object STATE_LOCK = new Object();

    // ===================================================================================
    // Key store — built only from the baked key strings handed to loadKeys.
    // ===================================================================================

    static final class Keys {
        /**
         * Kid to key in load order, exposed only through an unmodifiable view so callers cannot
         * change the key set after loadKeys.
         */
        final Map<String, PublicKey> byKid;

        Keys(Map<String, PublicKey> byKid) {
            this.byKid = Collections.unmodifiableMap(byKid);
        }

        /**
         * An empty store makes openEnvelope refuse with unknown_key and makes gatherBootFacts set
         * noKeys.
         */
        boolean isEmpty() { return byKid.isEmpty(); }
        Set<String> kids() { return byKid.keySet(); }

        /** sha256 over the sorted kid list — the "keyset fingerprint". A baked key swap
         * changes this and resets the monotonic state. */
        String fingerprint() {
            // Sorting makes the fingerprint independent of the order the baked strings were listed
            // in: two kids given in either order hash the same comma-joined text.
            List<String> kids = new ArrayList<String>(byKid.keySet());
            Collections.sort(kids);
            StringBuilder sb = new StringBuilder();
            for (String kid : kids) {
                if (sb.length() > 0) sb.append(',');
                sb.append(kid);
            }
            // readState compares this value with the keyset recorded in state.json.
            return hex(sha256(sb.toString().getBytes(StandardCharsets.UTF_8)));
        }
    }

    /** Builds the key store from the baked base64 entries. Entries that are not a valid P-256
     * SPKI public key are skipped (a shell with zero keys simply never adopts OTA — fail closed). */
    static Keys loadKeys(String[] bakedBase64) {
        // LinkedHashMap keeps baked order; two entries with identical SPKI bytes yield the same
        // kid, so the later one just replaces the earlier.
        Map<String, PublicKey> byKid = new LinkedHashMap<String, PublicKey>();
        if (bakedBase64 != null) {
            for (String entry : bakedBase64) {
                // Null and blank entries are skipped, and surrounding whitespace is trimmed
                // because Base64Strict refuses any whitespace.
                if (entry == null || entry.trim().isEmpty()) continue;
                try {
                    // Decoding, key parsing and the curve check all fail into the catch below, so
                    // one malformed entry drops only itself.
                    byte[] spki = Base64Strict.decode(entry.trim());
                    PublicKey key = KeyFactory.getInstance("EC")
                            .generatePublic(new X509EncodedKeySpec(spki));
                    // Only an EC key whose group order equals the P-256 order is admitted; an RSA
                    // key or a key on another curve is left out.
                    if (key instanceof ECPublicKey
                            && P256_N.equals(((ECPublicKey) key).getParams().getOrder())) {
                        // The kid is derived from the exact SPKI bytes, so an envelope's kid
                        // selects a key by content rather than by a configured name.
                        byKid.put(kidOf(spki), key);
                    }
                } catch (Exception e) {
                    // bad key material ships as no key, not a crash
                }
            }
        }
        return new Keys(byKid);
    }

    static String kidOf(byte[] spki) {
        // Takes the first 16 hex characters, that is the first 8 bytes, of the SHA-256 over the
        // SPKI DER bytes.
        return hex(sha256(spki)).substring(0, 16);
    }

    // ===================================================================================
    // Signed envelope opening — the single place signatures are checked.
    // ===================================================================================

    static final class Signed {
        /**
         * json is parsed from payload only after every known signature over payload has verified.
         */
        final byte[] payload;          // the exact signed bytes
        final Map<String, Object> json;

        Signed(byte[] payload, Map<String, Object> json) {
            this.payload = payload;
            this.json = json;
        }
    }

    /**
     * Verifies a vallavo-signed/1 envelope and returns its parsed payload. The order is fixed:
     * size cap and envelope parse FIRST, then the raw payload bytes are signature-checked
     * against the baked keys, and only AFTER that is the payload JSON parsed.
     */
    static Signed openEnvelope(byte[] envelopeBytes, Keys keys, String expectedType, int cap)
            throws Refusal {
        // A null input is a refusal rather than a NullPointerException, so evaluateIndex can turn
        // it into a reject.
        if (envelopeBytes == null) throw refuse("envelope_malformed", "absent");
        // The cap is checked on the raw bytes before parsing, bounding parser work on oversized
        // input.
        if (envelopeBytes.length > cap) {
            throw refuse("oversize", "envelope " + envelopeBytes.length + " > " + cap);
        }
        Map<String, Object> env;
        byte[] payloadBytes;
        List<Object> sigs;
        try {
            // Errors from the JSON reader and from Base64Strict both become envelope_malformed; a
            // Refusal thrown inside this try is not caught here and propagates with its own code.
            env = MiniJson.obj(MiniJson.parse(envelopeBytes), "envelope");
            if (!ENVELOPE_FORMAT.equals(env.get("format"))) {
                throw refuse("envelope_malformed", "format");
            }
            // The payload stays as decoded bytes; signatures are checked over exactly these bytes,
            // not over any re-serialized form.
            payloadBytes = Base64Strict.decode(MiniJson.str(env, "payload"));
            sigs = MiniJson.arr(env.get("sigs"), "sigs");
        } catch (MiniJson.ParseException e) {
            throw refuse("envelope_malformed", e.getMessage());
        } catch (IllegalArgumentException e) {
            throw refuse("envelope_malformed", e.getMessage());
        }
        // One to four signature entries are allowed; an empty list or five entries is malformed
        // before any key lookup.
        if (sigs.isEmpty() || sigs.size() > 4) {
            throw refuse("envelope_malformed", "sigs count " + sigs.size());
        }
        // Collect entries first (cheap shape checks), signature-check after.
        List<byte[]> sigBytes = new ArrayList<byte[]>();
        List<PublicKey> pubs = new ArrayList<PublicKey>();
        for (Object o : sigs) {
            try {
                // Every entry is shape-checked even when its kid is unknown: a malformed entry
                // refuses the whole envelope, while a well-formed entry under an unknown kid is
                // only skipped.
                Map<String, Object> s = MiniJson.obj(o, "sig");
                String kid = MiniJson.str(s, "kid");
                String alg = MiniJson.str(s, "alg");
                byte[] der = Base64Strict.decode(MiniJson.str(s, "sig"));
                // Only the single algorithm string is accepted, so no other scheme name can be
                // selected by the envelope.
                if (!KID.matcher(kid).matches() || !SIG_ALG.equals(alg)) {
                    throw refuse("envelope_malformed", "sig entry");
                }
                PublicKey key = keys.byKid.get(kid);
                if (key == null) continue; // unknown kid: ignored; unknown-only fails below
                sigBytes.add(der);
                pubs.add(key);
            } catch (MiniJson.ParseException e) {
                throw refuse("envelope_malformed", e.getMessage());
            } catch (IllegalArgumentException e) {
                throw refuse("envelope_malformed", e.getMessage());
            }
        }
        // Reached when no entry names a baked kid; the detail distinguishes a shell with an empty
        // key store from one whose keys simply did not sign.
        if (sigBytes.isEmpty()) {
            throw refuse("unknown_key", keys.isEmpty() ? "no baked key" : "no baked kid signed");
        }
        // EVERY entry with a baked kid must verify: a valid signature must not smuggle an
        // invalid sibling past.
        for (int i = 0; i < sigBytes.size(); i++) {
            // One failed verification refuses the envelope even if another entry verified: with
            // baked kids A and B, A valid and B corrupt, the result is bad_signature.
            if (!verifyDer(pubs.get(i), payloadBytes, sigBytes.get(i))) {
                throw refuse("bad_signature", null);
            }
        }
        // Only now parse the payload.
        Map<String, Object> payload;
        try {
            // Payload parse errors still map to envelope_malformed, but are reached only for
            // payloads already signed by a baked key.
            payload = MiniJson.obj(MiniJson.parse(payloadBytes), "payload");
        } catch (MiniJson.ParseException e) {
            throw refuse("envelope_malformed", "payload: " + e.getMessage());
        }
        // type separates index from manifest payloads, so a signed manifest cannot stand in where
        // an index is expected, or the reverse.
        if (!expectedType.equals(payload.get("type"))) {
            throw refuse("wrong_type", String.valueOf(payload.get("type")));
        }
        Object format = payload.get("format");
        // format must be the integer 1 as the JSON reader represents it (a Long); any other value
        // or an absent key is unsupported_format.
        if (!Long.valueOf(1L).equals(format)) {
            throw refuse("unsupported_format", String.valueOf(format));
        }
        return new Signed(payloadBytes, payload);
    }

    /** Strict ASN.1 DER ECDSA signature check: the signature bytes must be a canonical
     * SEQUENCE{INTEGER r, INTEGER s} (minimal encodings, short-form lengths, no trailing bytes).
     * This is enforced here rather than trusting the JCA provider's DER parser, so a signature
     * whose bytes change while r/s do not is refused. */
    static boolean isStrictDerEcdsa(byte[] sig) {
        // The smallest well-formed signature is 8 bytes (30 06 02 01 xx 02 01 yy), the largest 72
        // (two header bytes plus two INTEGERs of 2 + 33 bytes).
        if (sig == null || sig.length < 8 || sig.length > 72) return false;
        // The outer tag must be SEQUENCE and its one-byte length must cover exactly the rest of
        // the array; at 72 bytes or less that length is always short-form.
        if ((sig[0] & 0xFF) != 0x30 || (sig[1] & 0xFF) != sig.length - 2) return false;
        int i = 2;
        for (int component = 0; component < 2; component++) {
            // Each pass reads one INTEGER header at i and advances i past its content, r first and
            // then s.
            if (i + 2 > sig.length || (sig[i] & 0xFF) != 0x02) return false; // INTEGER
            int len = sig[i + 1] & 0xFF;
            // Content length 1 to 33: up to 32 bytes of a P-256 scalar plus at most one leading
            // zero.
            if (len == 0 || len > 33 || (sig[i + 1] & 0x80) != 0) return false; // short-form only
            if (i + 2 + len > sig.length) return false;
            int first = sig[i + 2] & 0xFF;
            if ((first & 0x80) != 0) return false;              // negative: not an ECDSA value
            // A leading 0x00 is allowed only when the next byte has its high bit set, the one case
            // DER needs it: 00 7F is refused, 00 80 accepted.
            if (len > 1 && first == 0x00 && (sig[i + 3] & 0x80) == 0) return false; // padding
            i += 2 + len;
        }
        // Bytes left after s fail here, in addition to the outer length check.
        return i == sig.length;
    }

    static boolean verifyDer(PublicKey key, byte[] data, byte[] sig) {
        // The strict shape check runs before the provider, so only canonical encodings ever reach
        // it.
        if (!isStrictDerEcdsa(sig)) return false;
        try {
            // Any provider exception, such as a key type mismatch, counts as a failed verification
            // rather than propagating.
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update(data);
            return verifier.verify(sig);
        } catch (Exception e) {
            return false;
        }
    }

    // ===================================================================================
    // Index evaluation — the well-ordered gate sequence.
    // ===================================================================================

    static final class Shell {
        /**
         * androidVc is compared with min_shell values, idbSchema must equal a manifest's
         * idb_schema exactly, and bakedBundleSeq is the floor at or below which a bundle counts as
         * a downgrade.
         */
        final int androidVc;
        final int idbSchema;
        final long bakedBundleSeq;

        Shell(int androidVc, int idbSchema) {
            // The two-argument form uses a floor of 0, so only the stored bundle_seq_high limits
            // downgrades.
            this(androidVc, idbSchema, 0L);
        }

        /** bakedBundleSeq floors the downgrade gate (max(state.bundle_seq_high, baked)). */
        Shell(int androidVc, int idbSchema, long bakedBundleSeq) {
            this.androidVc = androidVc;
            this.idbSchema = idbSchema;
            this.bakedBundleSeq = bakedBundleSeq;
        }
    }

    /**
     * Android entry of an index as filled by parseEntry; bundleId has passed the BUNDLE_ID grammar
     * and both digests are 64 lowercase hex characters.
     */
    static final class Entry {
        String bundleId;
        long bundleSeq;
        String manifestPath;
        String manifestSha256;
        String zipPath;
        String zipSha256;
        long zipBytes;
        long minShell;
    }

    /**
     * evaluateIndex fills this; indexAccepted tells acceptIndex to store the index, and the other
     * fields carry what the caller needs to apply restrictions.
     */
    static final class Verdict {
        String verdict;        // adopt | no_update | ota_disabled | reject
        String reason;         // deliberate fallback code or refusal code
        Entry entry;           // the android entry, once parsed
        Manifest manifest;
        /**
         * Initialised empty so moreRestrictive can read revoked on any verdict, including one
         * built by Verdict.of.
         */
        Set<String> revoked = new HashSet<String>();
        boolean indexAccepted;
        long indexSeq;
        boolean otaDisabled;
        /** the active bundle is revoked and must be evicted (baked fallback) */
        boolean evictActive;
        /** expired index that is not older than stored: only its restrictions may apply */
        boolean restrictOnly;

        /**
         * Builds a bare verdict with every flag false, used for rejects that carry no index data.
         */
        static Verdict of(String verdict, String reason) {
            Verdict v = new Verdict();
            v.verdict = verdict;
            v.reason = reason;
            return v;
        }

        @Override
        public String toString() {
            // Rendered as verdict/reason, with /evict appended when the running bundle is revoked,
            // e.g. reject/expired/evict.
            return verdict + "/" + reason + (evictActive ? "/evict" : "");
        }
    }

    /**
     * The gate order for a received index. State transactions happen in the CALLER; this is
     * pure evaluation: given current monotonic high-water marks and clock, decide what to do
     * with a received index envelope. Never throws: any unverifiable input is a reject.
     *
     * An expired index is rejected, but when it is not older than the stored mark and carries
     * restrictions (revoked/ota_disabled), the verdict is marked restrict-only so the caller can
     * still apply those restrictions.
     */
    static Verdict evaluateIndex(byte[] indexBytes, Keys keys, Shell shell, long now,
            long indexSeqHigh, long bundleSeqHigh, String keepBundleId) {
        Signed env;
        try {
            // Signature and envelope failures become a reject carrying the refusal code, keeping
            // the no-throw contract.
            env = openEnvelope(indexBytes, keys, "index", INDEX_ENVELOPE_CAP);
        } catch (Refusal e) {
            return Verdict.of("reject", e.code);
        }
        final Map<String, Object> idx;
        final long seq;
        final long expiresAt;
        final boolean otaDisabled;
        final Set<String> revoked = new HashSet<String>();
        final Map<String, Object> plat;
        try {
            idx = env.json;
            // The issued_at value is read and discarded, so that field still goes through whatever
            // checks MiniJson.uint applies.
            seq = MiniJson.uint(idx, "seq");
            expiresAt = MiniJson.uint(idx, "expires_at");
            MiniJson.uint(idx, "issued_at");
            otaDisabled = MiniJson.bool(idx, "ota_disabled");
            for (Object r : MiniJson.arr(idx.get("revoked"), "revoked")) {
                // Any non-string revocation entry rejects the whole index here, whereas the boot
                // path only skips such entries.
                if (!(r instanceof String)) throw new MiniJson.ParseException("revoked entry");
                revoked.add((String) r);
            }
            plat = MiniJson.obj(idx.get("platforms"), "platforms");
        } catch (MiniJson.ParseException e) {
            return Verdict.of("reject", "envelope_malformed");
        }

        // Gate: expiry. A not-older expired index still carries its restrictions.
        if (now > expiresAt) {
            Verdict expired = Verdict.of("reject", "expired");
            if (seq >= indexSeqHigh && (otaDisabled || !revoked.isEmpty())) {
                // Restrict-only still honours the jump cap, so an expired index cannot push the
                // index mark past it.
                if (!seqPlausible(seq, indexSeqHigh, MAX_INDEX_SEQ_JUMP)) {
                    return Verdict.of("reject", "implausible_seq");
                }
                expired.restrictOnly = true;
                expired.indexSeq = seq;
                expired.otaDisabled = otaDisabled;
                expired.revoked = revoked;
                // keepBundleId is the bundle the next boot would try first; when it is revoked the
                // caller is told to evict it.
                expired.evictActive = keepBundleId != null && revoked.contains(keepBundleId);
            }
            return expired;
        }

        // Example with indexSeqHigh 10: seq 9 is index_rollback, seq 10 and 1,000,010 pass, seq
        // 1,000,011 is implausible_seq. An equal seq is allowed, so fetching the same index again
        // is accepted.
        if (seq < indexSeqHigh) return Verdict.of("reject", "index_rollback");
        if (!seqPlausible(seq, indexSeqHigh, MAX_INDEX_SEQ_JUMP)) {
            return Verdict.of("reject", "implausible_seq");
        }

        // From here the index itself is accepted even if a bundle gate below fails; reject() keeps
        // indexAccepted, indexSeq and revoked on this verdict, so acceptIndex still stores the
        // index.
        Verdict accepted = new Verdict();
        accepted.indexAccepted = true;
        accepted.indexSeq = seq;
        accepted.otaDisabled = otaDisabled;
        accepted.revoked = revoked;
        accepted.evictActive = keepBundleId != null && revoked.contains(keepBundleId);

        // ota_disabled wins before any platform entry is looked at.
        if (otaDisabled) {
            accepted.verdict = "ota_disabled";
            return accepted;
        }
        // A missing or null android entry is a valid index with nothing offered for this platform.
        if (MiniJson.isNullOrAbsent(plat, "android")) {
            accepted.verdict = "no_update";
            return accepted;
        }
        Entry entry;
        try {
            // An entry parse failure returns a fresh verdict with indexAccepted false, so a
            // malformed android entry also keeps the index from being stored.
            entry = parseEntry(MiniJson.obj(plat.get("android"), "platforms.android"));
        } catch (MiniJson.ParseException e) {
            return Verdict.of("reject", "envelope_malformed");
        } catch (Refusal e) {
            return Verdict.of("reject", e.code);
        }
        accepted.entry = entry;

        // Bundle gates run in this order: revoked, min_shell, re-assertion, downgrade,
        // plausibility, path binding; the first that fails names the reason.
        if (revoked.contains(entry.bundleId)) {
            return reject(accepted, "revoked");
        }
        if (entry.minShell > shell.androidVc) {
            return reject(accepted, "min_shell");
        }
        // Only the exact pair of stored mark and running id counts as a re-assertion; the same seq
        // under another id falls through to the downgrade gate and is refused.
        if (entry.bundleSeq == bundleSeqHigh && entry.bundleId.equals(keepBundleId)) {
            // Redundant index re-assertion for the bundle we already run: consistent, no work.
            accepted.verdict = "no_update";
            return accepted;
        }
        // The baseline is the higher of the stored mark and the shell's baked floor. Example:
        // bundleSeqHigh 7 and baked 9 give 9, so bundle_seq 9 is downgrade and 10 can be adopted.
        long baseline = Math.max(bundleSeqHigh, shell.bakedBundleSeq);
        if (entry.bundleSeq <= baseline) {
            return reject(accepted, "downgrade");
        }
        if (!seqPlausible(entry.bundleSeq, baseline, MAX_BUNDLE_SEQ_JUMP)) {
            return reject(accepted, "implausible_seq");
        }
        // With bundle_id 0.1.0-b5 the only accepted paths are
        // bundles/0.1.0-b5/manifest.signed.json and bundles/0.1.0-b5/bundle.zip.
        String prefix = "bundles/" + entry.bundleId + "/";
        if (!(prefix + "manifest.signed.json").equals(entry.manifestPath)
                || !(prefix + "bundle.zip").equals(entry.zipPath)) {
            return reject(accepted, "binding_mismatch"); // paths must be self-consistent
        }
        accepted.verdict = "adopt";
        return accepted;
    }

    /** A restrict-only index delta: not older than stored, dropping none of its restrictions,
     * AND strictly more restrictive (a revocation addition, or ota_disabled flipping
     * false→true). Re-assertions of the same statements do NOT qualify, so a replayed duplicate
     * never costs a bundle. */
    static boolean moreRestrictive(Verdict incoming, Verdict stored) {
        // With no stored verdict (none on disk, or it fails to verify) any restriction at all
        // counts as more restrictive.
        if (stored == null) return incoming.otaDisabled || !incoming.revoked.isEmpty();
        // Checks run in order: not older, ota_disabled not switched off, no revocation dropped,
        // then something added. Example: stored revoked {A}; incoming {A, B} qualifies, {A} alone
        // does not, and {B} does not because it drops A.
        if (incoming.indexSeq < stored.indexSeq) return false;
        if (stored.otaDisabled && !incoming.otaDisabled) return false;
        if (!incoming.revoked.containsAll(stored.revoked)) return false;
        if (incoming.otaDisabled && !stored.otaDisabled) return true;
        for (String id : incoming.revoked) {
            if (!stored.revoked.contains(id)) return true;
        }
        return false;
    }

    /** Verdict for a shell without any baked key: OTA is off. */
    static Verdict noKeysVerdict() {
        return Verdict.of("ota_disabled", "no_keys");
    }

    /** Maps a verdict to the check status shown to the user: {status, reason}. */
    static String[] checkStatus(Verdict v) {
        // The reason is shown only for the disabled and refused statuses; available and up_to_date
        // carry null, and every reject lands in refused.
        switch (v.verdict) {
            case "adopt":
                return new String[]{"available", null};
            case "no_update":
                return new String[]{"up_to_date", null};
            case "ota_disabled":
                return new String[]{"disabled", v.reason};
            default:
                return new String[]{"refused", v.reason};
        }
    }

    /**
     * Mutates and returns the given verdict, so index data already set on it survives the reject.
     */
    private static Verdict reject(Verdict v, String reason) {
        v.verdict = "reject";
        v.reason = reason;
        return v;
    }

    /** Plausibility relative to a high-water mark: below the per-update jump cap AND below the
     * sequence ceiling. The first observation (mark 0) is bounded by the ceiling alone. */
    static boolean seqPlausible(long value, long mark, long jumpCap) {
        // The ceiling applies at every mark, including the first observation: with mark 0,
        // 999,999,999 passes while 1,000,000,000 never does.
        if (value >= MAX_SEQ) return false;
        if (mark > 0 && value > mark + jumpCap) return false;
        return true;
    }

    /**
     * Every field is required; a bundle_id grammar failure is a binding_mismatch refusal, while a
     * digest that is not 64 lowercase hex characters is a parse error that evaluateIndex maps to
     * envelope_malformed.
     */
    private static Entry parseEntry(Map<String, Object> a) throws MiniJson.ParseException, Refusal {
        Entry e = new Entry();
        e.bundleId = MiniJson.str(a, "bundle_id");
        if (!BUNDLE_ID.matcher(e.bundleId).matches()) {
            throw refuse("binding_mismatch", "bundle_id grammar");
        }
        e.bundleSeq = MiniJson.uint(a, "bundle_seq");
        e.manifestPath = MiniJson.str(a, "manifest_path");
        e.manifestSha256 = MiniJson.str(a, "manifest_sha256");
        e.zipPath = MiniJson.str(a, "zip_path");
        e.zipSha256 = MiniJson.str(a, "zip_sha256");
        e.zipBytes = MiniJson.uint(a, "zip_bytes");
        e.minShell = MiniJson.uint(a, "min_shell");
        if (!HEX64.matcher(e.manifestSha256).matches() || !HEX64.matcher(e.zipSha256).matches()) {
            throw new MiniJson.ParseException("digest");
        }
        return e;
    }

    // ===================================================================================
    // Manifest.
    // ===================================================================================

    static final class FileEntry {
        /**
         * Path as listed in the manifest, its lowercase hex SHA-256 and its exact size; walkZip
         * checks the matching zip entry against all three.
         */
        final String path;
        final String sha256;
        final long bytes;

        FileEntry(String path, String sha256, long bytes) {
            this.path = path;
            this.sha256 = sha256;
            this.bytes = bytes;
        }
    }

    /**
     * bundleId through zipBytes come from parseManifestHeader; files and totalBytes are set by
     * parseFiles, with files keyed by path in manifest order.
     */
    static final class Manifest {
        String bundleId;
        long bundleSeq;
        int idbSchema;
        long minShellAndroid;
        String zipSha256;
        long zipBytes;
        long totalBytes;
        final Map<String, FileEntry> files = new LinkedHashMap<String, FileEntry>();
    }

    /**
     * Parses and verifies the signed manifest envelope against the index entry that authorized
     * it: the manifest digest in the entry must match BEFORE the parse, bundle_id, bundle_seq
     * and the zip binding must match the index, and shell gates must pass. Returns the parsed,
     * profile-checked manifest or throws a refusal.
     */
    static Manifest verifyManifest(byte[] manifestEnvelope, Keys keys, Shell shell, Entry entry)
            throws Refusal {
        // Oversize is checked first so an over-cap manifest is refused without hashing it.
        if (manifestEnvelope != null && manifestEnvelope.length > MANIFEST_ENVELOPE_CAP) {
            throw refuse("oversize", "manifest envelope");
        }
        // The digest pinned by the signed index entry must match the raw envelope bytes before the
        // envelope is even parsed, binding this manifest to that exact index.
        if (manifestEnvelope == null
                || !hex(sha256(manifestEnvelope)).equals(entry.manifestSha256)) {
            throw refuse("manifest_hash", null);
        }
        Signed env = openEnvelope(manifestEnvelope, keys, "manifest", MANIFEST_ENVELOPE_CAP);
        Manifest m;
        try {
            m = parseManifestHeader(env.json);
            // These four fields tie manifest to index; a manifest signed for a different bundle or
            // a different zip is a binding_mismatch even though its signature is valid.
            if (!entry.bundleId.equals(m.bundleId) || entry.bundleSeq != m.bundleSeq
                    || !entry.zipSha256.equals(m.zipSha256) || entry.zipBytes != m.zipBytes) {
                throw refuse("binding_mismatch", "manifest vs index");
            }
            // The schema must match exactly; neither a lower nor a higher value is accepted.
            if (m.idbSchema != shell.idbSchema) {
                throw refuse("idb_schema", m.idbSchema + " != " + shell.idbSchema);
            }
            if (m.minShellAndroid > shell.androidVc) {
                throw refuse("min_shell", null);
            }
            // The file list is parsed last, after the cheaper header and shell gates.
            parseFiles(env.json, m); // profile limits on the file list
        } catch (MiniJson.ParseException e) {
            // Parse errors from the header or the file list become manifest_invalid; refusals from
            // the gates above pass through with their own codes.
            throw refuse("manifest_invalid", e.getMessage());
        }
        return m;
    }

    /**
     * Header and file list without the index binding or shell gates; loadStoredManifest uses it
     * for the stored copy that was bound when staged.
     */
    static Manifest parseManifest(Map<String, Object> man)
            throws MiniJson.ParseException, Refusal {
        Manifest m = parseManifestHeader(man);
        parseFiles(man, m);
        return m;
    }

    /** Parses only the scalar header of a manifest (no file list). */
    static Manifest parseManifestHeader(Map<String, Object> man)
            throws MiniJson.ParseException, Refusal {
        Manifest m = new Manifest();
        m.bundleId = MiniJson.str(man, "bundle_id");
        if (!BUNDLE_ID.matcher(m.bundleId).matches()) {
            throw refuse("binding_mismatch", "bundle_id grammar");
        }
        m.bundleSeq = MiniJson.uint(man, "bundle_seq");
        long schema = MiniJson.uint(man, "idb_schema");
        // idb_schema is narrowed to int only after a range check, so a value above
        // Integer.MAX_VALUE is a parse error instead of a wrapped number.
        if (schema > Integer.MAX_VALUE) throw new MiniJson.ParseException("idb_schema");
        m.idbSchema = (int) schema;
        // min_shell must be an object; without an android key the minimum is Long.MAX_VALUE, which
        // no shell versionCode reaches, so the bundle fails min_shell.
        Map<String, Object> minShell = MiniJson.obj(man.get("min_shell"), "min_shell");
        if (!minShell.containsKey("android")) {
            m.minShellAndroid = Long.MAX_VALUE; // absent: unrunnable on android
        } else {
            m.minShellAndroid = MiniJson.uint(minShell, "android");
        }
        m.zipSha256 = MiniJson.str(man, "zip_sha256");
        m.zipBytes = MiniJson.uint(man, "zip_bytes");
        if (!HEX64.matcher(m.zipSha256).matches()) throw new MiniJson.ParseException("zip_sha256");
        return m;
    }

    /** Parses the file list into m, enforcing every profile limit: path grammar, 32 MiB/file,
     * strictly ascending UTF-8 ordering, file count and total caps (declared BEFORE any
     * extraction), consistency (file_count/total_bytes/index.html), and folds the per-entry
     * sizes into totalBytes. */
    static void parseFiles(Map<String, Object> man, Manifest m)
            throws MiniJson.ParseException, Refusal {
        // Sizes are summed as the list is read; the count and total caps apply after the loop,
        // still before anything is extracted.
        long total = 0;
        String prev = null;
        for (Object fo : MiniJson.arr(man.get("files"), "files")) {
            Map<String, Object> f = MiniJson.obj(fo, "file");
            String path = MiniJson.str(f, "path");
            String sha = MiniJson.str(f, "sha256");
            long bytes = MiniJson.uint(f, "bytes");
            // Per-file checks run in this order: digest form, path grammar, size cap, ordering.
            if (!HEX64.matcher(sha).matches()) throw new MiniJson.ParseException("file sha256");
            if (!pathOk(path)) throw refuse("bad_path", path);
            if (bytes > MAX_FILE_BYTES) throw refuse("oversize", path);
            // Ordering is by unsigned UTF-8 bytes and must be strictly ascending, which also rules
            // out duplicates: "a" followed by "a" compares 0 and is refused.
            if (prev != null && compareUtf8(prev, path) >= 0) {
                throw new MiniJson.ParseException("files not strictly ascending");
            }
            total += bytes;
            m.files.put(path, new FileEntry(path, sha, bytes));
            prev = path;
        }
        if (m.files.size() > MAX_FILES) throw refuse("oversize", "file count");
        // Also checks the header's zip_bytes against the zip cap.
        if (total > MAX_TOTAL_BYTES || m.zipBytes > MAX_ZIP_BYTES) {
            throw refuse("oversize", "total");
        }
        // The declared file_count and total_bytes must equal what was counted and summed, so the
        // header cannot understate the list.
        if (MiniJson.uint(man, "file_count") != m.files.size()) {
            throw new MiniJson.ParseException("file_count");
        }
        if (MiniJson.uint(man, "total_bytes") != total) {
            throw new MiniJson.ParseException("total_bytes");
        }
        // index.html at the bundle root is required; a manifest without it fails as a parse error.
        if (!m.files.containsKey("index.html")) {
            throw new MiniJson.ParseException("no index.html");
        }
        m.totalBytes = total;
    }

    /** Profile path check: UTF-8 ≤255 bytes, ≤16 segments, no dot-prefixed segments, no
     * backslash. */
    static boolean pathOk(String path) {
        if (path == null || path.isEmpty()) return false;
        // The limit is in UTF-8 bytes: a path of 128 two-byte characters is 256 bytes and fails
        // although it has only 128 characters.
        if (path.getBytes(StandardCharsets.UTF_8).length > 255) return false;
        // Limit -1 keeps empty trailing segments, so "a/" and "a//b" produce an empty segment and
        // fail.
        String[] segs = path.split("/", -1);
        if (segs.length > 16) return false;
        for (String s : segs) {
            if (!SEGMENT.matcher(s).matches()) return false; // also rejects "", "." and ".."
        }
        return true;
    }

    /**
     * Compares unsigned bytes, then length, so "a.b" sorts before "a/b" (0x2E < 0x2F) and "a"
     * before "a/b"; this differs from String.compareTo for characters outside the Basic
     * Multilingual Plane.
     */
    static int compareUtf8(String a, String b) {
        byte[] ba = a.getBytes(StandardCharsets.UTF_8);
        byte[] bb = b.getBytes(StandardCharsets.UTF_8);
        int n = Math.min(ba.length, bb.length);
        for (int i = 0; i < n; i++) {
            int d = (ba[i] & 0xFF) - (bb[i] & 0xFF);
            if (d != 0) return d;
        }
        return ba.length - bb.length;
    }

    // ===================================================================================
    // Zip walk — the highest-value attack surface. Only STORED or DEFLATE entries without
    // ZIP64, data descriptors, encryption or external attributes are accepted; declared
    // sizes are checked against the manifest before any entry is inflated.
    // ===================================================================================

    /**
     * Checks zip_sha256 over the raw zip, then walks the zip, validating the whole central
     * directory against the manifest file list (exact bijection: every file present once),
     * checking every file's sha256, and — when stageDir != null — writing the files into the
     * staging directory. Throws a Refusal on any deviation; staging is removed on failure.
     */
    static void verifyZip(File zipFile, Manifest manifest, File stageDir) throws Refusal {
        // The size cap by file length comes first, then the hash of the whole file, so no zip
        // structure is parsed unless the bytes are exactly those the manifest names.
        if (zipFile.length() > MAX_ZIP_BYTES) throw refuse("oversize", "zip");
        String got = hex(sha256File(zipFile));
        if (!got.equals(manifest.zipSha256)) throw refuse("zip_hash", null);
        // Any leftover staging tree for this id is removed first, so only files written by this
        // walk end up in it.
        if (stageDir != null) {
            deleteTree(stageDir);
            if (!stageDir.mkdirs()) throw refuse("bad_entry", "staging mkdir");
        }
        // ok is set only after the walk returns, so the finally block also removes staging when
        // walkZip throws a Refusal, which the catch below does not handle.
        boolean ok = false;
        try {
            try (RandomAccessFile in = new RandomAccessFile(zipFile, "r")) {
                walkZip(in, manifest, stageDir);
            }
            ok = true;
        } catch (IOException e) {
            // I/O errors from the walk split into disk_space, when the message chain reports a
            // full device, and bad_entry.
            throw refuse(isDiskFull(e) ? "disk_space" : "bad_entry", "io: " + e.getMessage());
        } finally {
            // Staging is verified-or-gone: any failure removes it.
            if (!ok && stageDir != null) deleteTree(stageDir);
        }
    }

    private static void walkZip(RandomAccessFile in, Manifest manifest, File stageDir)
            throws IOException, Refusal {
        final long fileLen = in.length();
        // EOCD: last 22 bytes; tolerate a comment by scanning back at most 64 KiB for the
        // signature.
        long eocdPos = -1;
        // The EOCD record is 22 bytes and its comment at most 65,535, so the scan runs from
        // fileLen - 22 back to that bound. Example: a 100-byte zip without comment is checked
        // first at offset 78; a file under 22 bytes runs no iteration and is refused.
        long start = Math.max(0, fileLen - 22 - 65535);
        for (long p = fileLen - 22; p >= start; p--) {
            in.seek(p);
            if (le32(in) == 0x06054b50L) { eocdPos = p; break; }
        }
        if (eocdPos < 0) throw refuse("bad_entry", "no end of central directory");
        // Offsets 10, 12 and 16 in the EOCD hold the total entry count, the central directory size
        // and its offset.
        in.seek(eocdPos + 10);
        int total = le16(in);
        long cdSize = le32(in);
        long cdOffset = le32(in);
        // 0xFFFFFFFF and 0xFFFF mark ZIP64 values; the central directory must also end at or
        // before the EOCD.
        if (cdOffset == 0xFFFFFFFFL || total == 0xFFFF
                || cdOffset + cdSize > eocdPos) {
            throw refuse("bad_entry", "zip64/bounds");
        }
        Set<String> seen = new HashSet<String>();
        long pos = cdOffset;
        // Each completed iteration adds a distinct manifest path to seen, so the loop cannot
        // accept more entries than the manifest lists.
        for (int i = 0; i < total; i++) {
            in.seek(pos);
            if (le32(in) != 0x02014b50L) throw refuse("bad_entry", "central signature");
            // Central header layout: flags at +8, method at +10, compressed and uncompressed sizes
            // at +20 and +24, name, extra and comment lengths at +28 to +32, external attributes
            // at +38, local header offset at +42, name at +46.
            in.seek(pos + 8);
            int flags = le16(in);
            int method = le16(in);
            in.seek(pos + 20);
            long compressed = le32(in);
            long declared = le32(in);
            int nameLen = le16(in);
            int extraLen = le16(in);
            int commentLen = le16(in);
            in.seek(pos + 38);
            long externalAttrs = le32(in);   // any nonzero attrs are refused (no symlinks)
            long localOffset = le32(in);
            byte[] nameBytes = new byte[nameLen];
            in.readFully(nameBytes);
            String path = new String(nameBytes, StandardCharsets.UTF_8);
            // pos is advanced now because the local header reads below move the file pointer; the
            // next iteration seeks back to it.
            pos += 46 + nameLen + extraLen + commentLen;

            // All entry checks run before any data is read: path grammar, manifest membership, no
            // duplicates, flags, method, attributes and ZIP64 sizes.
            if (!pathOk(path)) throw refuse("bad_path", path);
            FileEntry expected = manifest.files.get(path);
            if (expected == null) throw refuse("extra_file", path);
            if (!seen.add(path)) throw refuse("duplicate", path);
            // Flag bit 0 is encryption and bit 3 a trailing data descriptor; either refuses the
            // entry.
            if ((flags & 1) != 0 || (flags & 8) != 0) throw refuse("bad_entry", path); // encrypted / dd
            // Method 0 is stored, 8 is deflate.
            if (method != 0 && method != 8) throw refuse("bad_entry", path);
            if (externalAttrs != 0) throw refuse("bad_entry", path); // symlink bits rejected
            if (compressed == 0xFFFFFFFFL || declared == 0xFFFFFFFFL) throw refuse("bad_entry", path);

            // Local header sanity.
            in.seek(localOffset);
            // Local header: name length at +26, extra length at +28, name at +30; the local name
            // must equal the central name byte for byte.
            if (le32(in) != 0x04034b50L) throw refuse("bad_entry", "local signature " + path);
            in.seek(localOffset + 26);
            int localNameLen = le16(in);
            int localExtraLen = le16(in);
            byte[] localName = new byte[localNameLen];
            in.readFully(localName);
            if (!Arrays.equals(localName, nameBytes)) throw refuse("bad_entry", "local name " + path);
            long dataStart = localOffset + 30 + localNameLen + localExtraLen;
            // Entry data must lie wholly before the central directory.
            if (dataStart + compressed > cdOffset) throw refuse("bad_entry", "data bounds " + path);

            // The two-source size commitment, checked BEFORE a single output byte is read.
            if (declared != expected.bytes) throw refuse("size_mismatch", path);

            // readEntry returns exactly expected.bytes bytes or refuses, so the hash below covers
            // the full declared content.
            byte[] data = readEntry(in, dataStart, compressed, method, expected.bytes, path);
            String fileSha = hex(sha256(data));
            if (!fileSha.equals(expected.sha256)) throw refuse("file_hash", path);
            // Written only after the hash matched, so staging never holds a file whose digest
            // failed.
            if (stageDir != null) writeContained(stageDir, path, data);
        }
        // seen plus this loop make the central directory and the manifest file list a one-to-one
        // match.
        for (String path : manifest.files.keySet()) {
            if (!seen.contains(path)) throw refuse("missing_file", path);
        }
    }

    private static byte[] readEntry(RandomAccessFile in, long dataStart, long compressed,
            int method, long declared, String path) throws IOException, Refusal {
        // Bounded by the zip cap before the int cast, so the allocation stays within 64 MiB.
        if (compressed > MAX_ZIP_BYTES) throw refuse("oversize", path);
        byte[] raw = new byte[(int) compressed];
        in.seek(dataStart);
        in.readFully(raw);
        if (method == 0) {
            // A stored entry's compressed size must equal its declared size.
            if (compressed != declared) throw refuse("size_mismatch", path);
            return raw;
        }
        // Zip entries carry raw deflate data without a zlib header, hence nowrap mode.
        Inflater inf = new Inflater(true); // nowrap: raw deflate
        try {
            inf.setInput(raw);
            ByteArrayOutputStream out = new ByteArrayOutputStream(
                    (int) Math.min(declared, 1 << 20));
            byte[] buf = new byte[65536];
            long produced = 0;
            while (!inf.finished()) {
                int n = inf.inflate(buf);
                // A zero-byte inflate with input exhausted or a dictionary requested ends the
                // loop, and the check after the loop then reports size_mismatch.
                if (n == 0) {
                    if (inf.needsInput() || inf.needsDictionary()) break; // truncated stream
                    continue;
                }
                produced += n;
                // Example: declared 1,000 and a chunk that brings produced to 1,200 is refused
                // before those bytes are buffered.
                if (produced > declared) throw refuse("oversize", path); // cap while writing
                out.write(buf, 0, n);
            }
            // Both end of stream and exact output size are required; a stream that ends after 999
            // of 1,000 declared bytes is size_mismatch.
            if (!inf.finished() || produced != declared) throw refuse("size_mismatch", path);
            return out.toByteArray();
        } catch (DataFormatException e) {
            throw refuse("bad_entry", "inflate " + path);
        } finally {
            // end() releases the inflater's native memory on every path.
            inf.end();
        }
    }

    /** Contained write: the target must be proven inside root by SandboxPaths both before and
     * after its parent directories are created; the data is synced before the stream closes. */
    static void writeContained(File root, String relativePath, byte[] data)
            throws IOException, Refusal {
        File target = new File(root, relativePath);
        // The second check after mkdirs covers the path as it resolves once the parent directories
        // exist.
        if (!SandboxPaths.isContained(root, target)) throw refuse("bad_path", relativePath);
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("mkdirs " + relativePath);
        }
        if (!SandboxPaths.isContained(root, target)) throw refuse("bad_path", relativePath);
        try (FileOutputStream out = new FileOutputStream(target)) {
            out.write(data);
            // sync forces the bytes to storage before the stream closes.
            out.getFD().sync();
        }
    }

    // ===================================================================================
    // Boot decision — flag-driven and pure.
    // ===================================================================================

    static final class Candidate {
        /**
         * Filled by candidate(): pointer data from state plus fields from the re-verified stored
         * manifest; when that manifest fails, seq, minShell and idbSchema stay 0 and manifestValid
         * is false.
         */
        String id;
        boolean isPending;
        long attempts;
        boolean inBadList;
        boolean manifestValid;
        long seq;
        long minShell;
        int idbSchema;
        boolean filesPresent;
    }

    /**
     * Built by gatherBootFacts; decideBootInner reads the flags roughly in declaration order down
     * to otaDisabled, then each candidate.
     */
    static final class BootFacts {
        boolean gatherFailed;
        boolean stateCorrupt;       // state.json present but unparseable/invalid
        boolean shellUpgraded;      // stored shell versionCode differs from this shell's
        boolean lockdownFailed;
        /** True when no baked key loaded: the decision falls back to baked with "no_keys". */
        boolean noKeys;
        boolean indexPresent;
        boolean indexValid;
        long now;
        long indexSeq;
        long indexExpiresAt;
        boolean otaDisabled;
        Set<String> revoked = new HashSet<String>();
        long indexSeqHigh;
        final List<Candidate> candidates = new ArrayList<Candidate>(); // pending first, then active
        int shellVc;
        int bakedIdbSchema;
        long bakedBundleSeq;        // downgrade floor
    }

    /**
     * applyBoot carries out these flags; target null means the baked assets.
     */
    static final class BootDecision {
        String target;              // bundleId to run, or null = baked assets
        String reason;              // "ok" for a clean run
        String rollback;            // set when the boot reason counts as a rollback
        boolean resetPointers;      // active=pending=null, attempts cleared
        boolean clearPending;
        boolean clearActive;
        String incrementAttemptsFor;
        final List<String> markBad = new ArrayList<String>();
        final List<String> resetAttempts = new ArrayList<String>();

        /**
         * True when the decision targets id, with null matching the baked fallback.
         */
        boolean target(String id) {
            return id == null ? target == null : id.equals(target);
        }

        @Override
        public String toString() {
            return (target == null ? "BAKED" : target) + "(" + reason + ")";
        }
    }

    /**
     * The boot decision plus rollback accounting: a baked fallback that is not a deliberate
     * outcome counts as a rollback whenever there was something to fall back from (installed
     * candidates, corrupt state, or a failed gather).
     */
    static BootDecision decideBoot(BootFacts f) {
        BootDecision d = decideBootInner(f);
        // A boot is healthy only when nothing was installed and nothing failed; only then may a
        // non-deliberate baked reason go without a rollback record.
        boolean healthy = f != null && !f.gatherFailed && !f.stateCorrupt && f.candidates.isEmpty();
        // Example: candidates present and reason index_invalid gives rollback index_invalid; the
        // same facts with reason ota_disabled record nothing, since that reason is deliberate.
        if (d.rollback == null && d.target == null && !healthy
                && !DELIBERATE_FALLBACKS.contains(d.reason)) {
            d.rollback = d.reason;
        }
        return d;
    }

    private static BootDecision decideBootInner(BootFacts f) {
        BootDecision d = new BootDecision();
        try {
            // Failed gathering and state-level problems are checked before keys and index, and the
            // index checks only matter once a candidate exists.
            if (f == null || f.gatherFailed) return baked(d, "gather_failed");
            if (f.stateCorrupt) {
                // Corrupt state and a changed shell versionCode both make applyBoot clear active,
                // pending and attempts before anything else is applied.
                d.resetPointers = true;
                return baked(d, "state_corrupt");
            }
            if (f.shellUpgraded) {
                d.resetPointers = true;
                return baked(d, "shell_upgraded");
            }
            if (f.lockdownFailed) return baked(d, "lockdown_failed");
            if (f.noKeys) return baked(d, "no_keys");
            if (f.candidates.isEmpty()) return baked(d, "no_bundle");
            // With a candidate present, a missing or unverifiable index, or one whose seq is below
            // the mark, boots baked.
            if (!f.indexPresent) return baked(d, "no_index");
            if (!f.indexValid) return baked(d, "index_invalid");
            if (f.indexSeq < f.indexSeqHigh) return baked(d, "index_rollback");
            // An expired index does not veto the active bundle; only a pending bundle needs a
            // fresh index.
            boolean indexExpired = f.now > f.indexExpiresAt;
            // ota_disabled applies even from an expired index.
            if (f.otaDisabled) return baked(d, "ota_disabled");

            String firstFail = null;
            // Candidates are pending first, then active, so the first that passes is chosen and
            // later ones are not examined.
            Iterator<Candidate> it = f.candidates.iterator();
            while (it.hasNext()) {
                Candidate c = it.next();
                // Example: expired index with pending and active installed; pending is skipped
                // with firstFail expired, and if active passes it boots with reason ok.
                if (indexExpired && c.isPending) {
                    // No fresh index: skip pending and fall back to active.
                    if (firstFail == null) firstFail = "expired";
                    continue;
                }
                String why = refuseCandidate(c, f);
                // Only the first non-deliberate refusal becomes the rollback reason; later ones
                // are not recorded.
                if (why != null && d.rollback == null
                        && !DELIBERATE_FALLBACKS.contains(why)) {
                    // The first non-deliberate refusal is recorded as the rollback reason.
                    d.rollback = why;
                }
                // A pending bundle at the attempt limit is not handled here and falls through to
                // be marked bad and cleared below.
                if ("watchdog".equals(why) && !c.isPending) {
                    // An active bundle that used up its attempts is skipped this boot and its
                    // counter is reset.
                    if (firstFail == null) firstFail = why;
                    d.resetAttempts.add(c.id);
                    continue;
                }
                // Unlike the refusals below, this does not add the bundle to the bad list.
                if ("downgrade".equals(why)) {
                    // Clear the pointer to a bundle at or below the baked floor.
                    if (firstFail == null) firstFail = why;
                    if (c.isPending) d.clearPending = true; else d.clearActive = true;
                    continue;
                }
                if (why == null) {
                    // applyBoot increments the chosen bundle's attempts counter; markReady clears
                    // it once the bundle proves ready.
                    d.target = c.id;
                    d.reason = REASON_OK;
                    d.incrementAttemptsFor = c.id;
                    return d;
                }
                if (firstFail == null) firstFail = why;
                // A bundle already in the bad list is not added again, and a min_shell refusal
                // does not mark the bundle bad.
                if (!"min_shell".equals(why) && !"bad".equals(why)) d.markBad.add(c.id);
                // min_shell keeps the candidate's pointer, so a shell update can run it.
                if (!"min_shell".equals(why)) {
                    if (c.isPending) d.clearPending = true; else d.clearActive = true;
                }
            }
            // Boots baked under the first recorded refusal, e.g. expired when a pending bundle was
            // skipped for the expired index and the active one then hit the watchdog.
            return baked(d, firstFail != null ? firstFail : "no_bundle");
        } catch (RuntimeException e) {
            // A runtime error discards any partial flags and boots baked; decide_exception is not
            // deliberate, so decideBoot records it as a rollback unless nothing was installed.
            return baked(new BootDecision(), "decide_exception");
        }
    }

    private static final String REASON_OK = "ok";

    /** The bundle_id grammar is re-validated on every boot — it is state read back from
     * state.json. */
    private static String refuseCandidate(Candidate c, BootFacts f) {
        // Order decides the reported reason: a revoked bundle with a broken manifest reports
        // revoked, and a bundle at the attempt limit reports watchdog before its manifest is
        // considered.
        if (c.id == null || !BUNDLE_ID.matcher(c.id).matches()) return "bad_id";
        if (c.inBadList) return "bad";
        if (f.revoked.contains(c.id)) return "revoked";
        if (c.attempts >= MAX_BOOTS_WITHOUT_READY) return "watchdog";
        if (!c.manifestValid) return "manifest_invalid";
        if (!c.filesPresent) return "missing_file";
        // Manifest-derived checks come after manifestValid, so their zero defaults from a failed
        // manifest are never compared.
        if (c.idbSchema != f.bakedIdbSchema) return "idb_schema";
        if (c.minShell > f.shellVc) return "min_shell";
        // Downgrade floor: the shell's baked bundle.
        if (c.seq <= f.bakedBundleSeq) return "downgrade";
        return null;
    }

    private static BootDecision baked(BootDecision d, String reason) {
        // Clearing incrementAttemptsFor means a baked fallback never charges an attempt to any
        // bundle.
        d.target = null;
        d.reason = reason;
        d.incrementAttemptsFor = null;
        return d;
    }

    // ===================================================================================
    // State store (state.json) + filesystem layout. The index/manifest files are copies of
    // verified envelopes, so the same verify path re-proves them at every boot.
    // ===================================================================================

    static final class State {
        /**
         * Persisted form of pointers and marks; toJson and fromJson must stay in step, with v
         * written as 1.
         */
        long shellVc = -1;                                   // -1 = never settled (first boot)
        long indexSeqHigh = 0;
        long bundleSeqHigh = 0;
        String active;
        String pending;
        final Map<String, Long> attempts = new HashMap<String, Long>();
        final List<String> bad = new ArrayList<String>();
        String lastError;
        boolean lockdownFailed;
        String keyset;
        long lastNativeCheck;

        Map<String, Object> toJson() {
            Map<String, Object> o = new LinkedHashMap<String, Object>();
            o.put("v", Long.valueOf(1));
            o.put("shell_vc", Long.valueOf(shellVc));
            o.put("index_seq_high", Long.valueOf(indexSeqHigh));
            o.put("bundle_seq_high", Long.valueOf(bundleSeqHigh));
            o.put("active", active);
            o.put("pending", pending);
            Map<String, Object> a = new LinkedHashMap<String, Object>();
            for (Map.Entry<String, Long> e : attempts.entrySet()) a.put(e.getKey(), e.getValue());
            o.put("attempts", a);
            o.put("bad", new ArrayList<String>(bad));
            o.put("last_error", lastError);
            o.put("lockdown_failed", Boolean.valueOf(lockdownFailed));
            o.put("keyset", keyset);
            o.put("last_native_check", Long.valueOf(lastNativeCheck));
            return o;
        }

        static State fromJson(Map<String, Object> o) throws MiniJson.ParseException {
            State s = new State();
            Object sv = o.get("shell_vc");
            // A missing or non-integer shell_vc reads as -1, which gatherBootFacts treats as a
            // first boot rather than a shell upgrade.
            s.shellVc = sv instanceof Long ? (Long) sv : -1;
            // The two marks are required; a missing or invalid one makes readState treat the whole
            // file as corrupt.
            s.indexSeqHigh = MiniJson.uint(o, "index_seq_high");
            s.bundleSeqHigh = MiniJson.uint(o, "bundle_seq_high");
            // Pointers are re-validated on read: an id that fails the BUNDLE_ID grammar reads as
            // null.
            s.active = idOrNull(o.get("active"));
            s.pending = idOrNull(o.get("pending"));
            for (Map.Entry<String, Object> e
                    : MiniJson.obj(o.get("attempts"), "attempts").entrySet()) {
                // Attempt entries with non-integer values or invalid ids are dropped without
                // failing the file.
                if (e.getValue() instanceof Long && BUNDLE_ID.matcher(e.getKey()).matches()) {
                    s.attempts.put(e.getKey(), (Long) e.getValue());
                }
            }
            for (Object b : MiniJson.arr(o.get("bad"), "bad")) {
                // Non-string bad entries are skipped; string entries are kept without an id
                // grammar check.
                if (b instanceof String) s.bad.add((String) b);
            }
            Object le = o.get("last_error");
            s.lastError = le instanceof String ? (String) le : null;
            s.lockdownFailed = Boolean.TRUE.equals(o.get("lockdown_failed"));
            Object kf = o.get("keyset");
            s.keyset = kf instanceof String ? (String) kf : null;
            Object lnc = o.get("last_native_check");
            s.lastNativeCheck = lnc instanceof Long ? (Long) lnc : 0;
            return s;
        }

        private static String idOrNull(Object o) {
            return o instanceof String && BUNDLE_ID.matcher((String) o).matches()
                    ? (String) o : null;
        }
    }

    /**
     * Instance fields hold configuration only; everything that changes lives in state.json under
     * root.
     */
    final File root;
    final Keys keys;
    final Shell shell;

    BundleManager(File root, Keys keys, Shell shell) {
        this.root = root;
        this.keys = keys;
        this.shell = shell;
    }

    /**
     * Layout under root: state.json, index.signed.json, m/<id>.manifest.signed.json, b/<id>/,
     * staging/<id>/ and dl/<id>.zip.part.
     */
    File stateFile() { return new File(root, "state.json"); }
    File indexFile() { return new File(root, "index.signed.json"); }
    File manifestFile(String bundleId) {
        return new File(new File(root, "m"), bundleId + ".manifest.signed.json");
    }
    File bundleDir(String bundleId) { return new File(new File(root, "b"), bundleId); }
    File stagingDir(String bundleId) { return new File(new File(root, "staging"), bundleId); }
    File downloadFile(String bundleId) {
        return new File(new File(root, "dl"), bundleId + ".zip.part");
    }

    /** Loads state.json, resetting the monotonic marks on a keyset change. A corrupt file
     * resets to the first-run state and reports it via {@code corrupt}. */
    State readState(boolean[] corrupt) {
        File f = stateFile();
        State s;
        // A missing file is the first-run state, not corruption.
        if (!f.exists()) {
            s = new State();
        } else {
            try {
                // Read with a 256 KiB cap; any read, parse or field error takes the catch and
                // resets to defaults.
                s = State.fromJson(MiniJson.obj(MiniJson.parse(readAll(f, 262144)), "state"));
            } catch (Exception e) {
                // corrupt may be null when the caller does not need to know.
                if (corrupt != null) corrupt[0] = true;
                s = new State();
            }
        }
        String kf = keys.fingerprint();
        // A null stored keyset (first run, or a reset after corruption) adopts the current
        // fingerprint without resetting the marks.
        if (s.keyset != null && !s.keyset.equals(kf)) {
            // Baked keyset changed: the signer authority changed, so the monotonic marks
            // reset to 0.
            s.indexSeqHigh = 0;
            s.bundleSeqHigh = 0;
        }
        // Set on the returned state so the next writeState persists the current keyset.
        s.keyset = kf;
        return s;
    }

    /** Atomic write: temp sibling + rename, fsynced before the rename commits it, so a crash
     * cannot leave a torn file. */
    void writeState(State s) throws IOException {
        synchronized (STATE_LOCK) {
            // Root is created lazily, so the first write works on a fresh install.
            if (!root.isDirectory() && !root.mkdirs()) throw new IOException("mkdirs root");
            File tmp = new File(root, "state.json.tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(MiniJson.write(s.toJson()).getBytes(StandardCharsets.UTF_8));
                out.getFD().sync();
            }
            // The temp file has a fixed name, so concurrent writers must be serialized, which
            // STATE_LOCK does.
            if (!tmp.renameTo(stateFile())) throw new IOException("rename state");
        }
    }

    // ---- Boot hook -------------------------------------------------------------------------

    /** Assembles the decision inputs. Any unexpected error while gathering sets
     * {@code gatherFailed}, which {@link #decideBoot} turns into the baked fallback. */
    BootFacts gatherBootFacts(long now, State[] stateOut) {
        BootFacts f = new BootFacts();
        // Shell facts are set before the try, so they are present even when gathering fails.
        f.now = now;
        f.shellVc = shell.androidVc;
        f.bakedIdbSchema = shell.idbSchema;
        f.bakedBundleSeq = shell.bakedBundleSeq;
        try {
            boolean[] corrupt = new boolean[1];
            State s = readState(corrupt);
            // The snapshot goes back to the caller so applyBoot can change and persist the same
            // state the decision was made from.
            if (stateOut != null) stateOut[0] = s;
            f.stateCorrupt = corrupt[0];
            f.lockdownFailed = s.lockdownFailed;
            f.noKeys = keys.isEmpty();
            f.indexSeqHigh = s.indexSeqHigh;
            // shellVc -1 means no boot has settled yet, so a first boot is never reported as an
            // upgrade.
            f.shellUpgraded = s.shellVc != -1 && s.shellVc != shell.androidVc;
            if (f.stateCorrupt || f.shellUpgraded) return f; // decideBoot resets before these matter

            File idx = indexFile();
            f.indexPresent = idx.isFile();
            // Only refusals and parse errors mark the index invalid; an IOException from readAll,
            // such as a file over the cap, escapes to the outer catch and sets gatherFailed
            // instead.
            if (f.indexPresent) try {
                Signed env = openEnvelope(readAll(idx, INDEX_ENVELOPE_CAP), keys, "index",
                        INDEX_ENVELOPE_CAP);
                f.indexSeq = MiniJson.uint(env.json, "seq");
                f.indexExpiresAt = MiniJson.uint(env.json, "expires_at");
                f.otaDisabled = MiniJson.bool(env.json, "ota_disabled");
                // Non-string revocation entries are skipped here, where evaluateIndex would reject
                // the whole index.
                for (Object r : MiniJson.arr(env.json.get("revoked"), "revoked")) {
                    if (r instanceof String) f.revoked.add((String) r);
                }
                f.indexValid = true;
            } catch (Refusal e) {
                f.indexValid = false;
            } catch (MiniJson.ParseException e) {
                f.indexValid = false;
            }

            // Pending is added first; an active pointer equal to pending is not added twice.
            if (s.pending != null) f.candidates.add(candidate(s.pending, true, s));
            if (s.active != null && !s.active.equals(s.pending)) {
                f.candidates.add(candidate(s.active, false, s));
            }
        } catch (Exception e) {
            f.gatherFailed = true;
        }
        return f;
    }

    /**
     * Any failure loading or checking the stored manifest, including a missing file, leaves
     * manifestValid false, so the candidate is refused at boot.
     */
    private Candidate candidate(String id, boolean pending, State s) {
        Candidate c = new Candidate();
        c.id = id;
        c.isPending = pending;
        Long attempts = s.attempts.get(id);
        // A bundle with no recorded counter starts at 0 attempts.
        c.attempts = attempts != null ? attempts : 0;
        c.inBadList = s.bad.contains(id);
        try {
            Manifest m = loadStoredManifest(id);
            c.manifestValid = true;
            c.seq = m.bundleSeq;
            c.minShell = m.minShellAndroid;
            c.idbSchema = m.idbSchema;
            c.filesPresent = filesPresent(bundleDir(id), m);
        } catch (Exception e) {
            c.manifestValid = false;
        }
        return c;
    }

    /** Re-parses and re-verifies the STORED manifest envelope — signatures are re-checked at
     * every boot, and the stored id must equal the requested id. */
    Manifest loadStoredManifest(String id) throws Refusal, IOException {
        // A missing or over-cap file throws IOException; a signature failure throws Refusal.
        Signed env = openEnvelope(readAll(manifestFile(id), MANIFEST_ENVELOPE_CAP), keys,
                "manifest", MANIFEST_ENVELOPE_CAP);
        try {
            Manifest m = parseManifest(env.json);
            // Ensures the file stored under an id really authorizes that id, so a manifest copied
            // under another name is refused.
            if (!id.equals(m.bundleId)) throw refuse("binding_mismatch", "stored manifest id");
            return m;
        } catch (MiniJson.ParseException e) {
            throw refuse("manifest_invalid", e.getMessage());
        }
    }

    /** Presence only: every manifest-listed file exists in a real bundle directory with its
     * exact size. */
    static boolean filesPresent(File dir, Manifest m) {
        // The bundle directory must be a real directory per SandboxPaths; file contents are not
        // rehashed at boot, only presence and size are checked.
        if (!dir.isDirectory() || !SandboxPaths.isRealDirectory(dir)) return false;
        for (FileEntry fe : m.files.values()) {
            File f = new File(dir, fe.path);
            if (!f.isFile() || f.length() != fe.bytes) return false;
        }
        return true;
    }

    /** Applies a boot decision to the given state snapshot and persists it; returns the bundle
     * directory to serve, or null for the baked assets. */
    File applyBoot(BootDecision d, State s) throws IOException {
        synchronized (STATE_LOCK) {
            // resetPointers is applied first, before the bad list and pointer flags.
            if (d.resetPointers) {
                s.active = null;
                s.pending = null;
                s.attempts.clear();
            }
            // Stamping the current versionCode after every decision is what lets the next boot
            // detect a shell upgrade.
            s.shellVc = shell.androidVc;
            for (String id : d.markBad) {
                if (!s.bad.contains(id)) s.bad.add(id);
            }
            if (d.clearPending) s.pending = null;
            if (d.clearActive) s.active = null;
            // resetAttempts is applied before the increment; one decision never names the same id
            // in both, since a reset id is skipped rather than chosen.
            for (String id : d.resetAttempts) s.attempts.remove(id);
            if (d.incrementAttemptsFor != null) {
                Long a = s.attempts.get(d.incrementAttemptsFor);
                s.attempts.put(d.incrementAttemptsFor, (a == null ? 0 : a) + 1);
            }
            // Only decisions carrying a rollback overwrite lastError, prefixed boot_ so
            // isRollbackCode recognises it; the bad list is then trimmed to its newest 32 ids,
            // oldest dropped first.
            if (d.rollback != null) s.lastError = "boot_" + d.rollback;
            while (s.bad.size() > 32) s.bad.remove(0); // FIFO cap
            writeState(s);
            // Only the directory path is returned; nothing here rechecks its contents.
            return d.target != null ? bundleDir(d.target) : null;
        }
    }

    /** The bundle proved ready: its attempts counter is cleared, and a pending bundle is
     * promoted to active. */
    void markReady(String activeId) throws IOException {
        synchronized (STATE_LOCK) {
            // A null id is a no-op and writes nothing.
            if (activeId == null) return;
            State s = readState(null);
            s.attempts.remove(activeId);
            // Only a pending bundle is promoted; if activeId is already the active one, just its
            // counter is cleared and lastError is kept.
            if (activeId.equals(s.pending)) {
                s.active = activeId;
                s.pending = null;
                s.lastError = null;
            }
            writeState(s);
        }
    }

    /** Marks a bundle bad and drops any pointer to it, persisted immediately so the next boot
     * does not walk the same candidate again. */
    void markBad(String id, String lastError) {
        synchronized (STATE_LOCK) {
            // The id is removed from both pointers, so whichever role the bundle had, the next
            // boot does not try it.
            if (id == null) return;
            try {
                State s = readState(null);
                // Same 32-entry oldest-first trim as applyBoot, applied after adding.
                if (!s.bad.contains(id)) s.bad.add(id);
                while (s.bad.size() > 32) s.bad.remove(0);
                if (id.equals(s.pending)) s.pending = null;
                if (id.equals(s.active)) s.active = null;
                s.lastError = lastError;
                writeState(s);
            } catch (IOException e) {
                // fail safe: a write failure here leaves the bundle not-known-bad; the boot
                // validation + revoke paths remain the backstops.
            }
        }
    }

    /** True for a boot-failure class of error, as opposed to ordinary networking or parse
     * errors. */
    static boolean isRollbackCode(String code) {
        // Matches the boot_ prefix written by applyBoot and recordRollback, plus the tamper,
        // renderer_gone and serve_ codes.
        return code != null
                && (code.startsWith("boot_") || code.equals("tamper")
                    || code.equals("renderer_gone") || code.startsWith("serve_"));
    }

    /** Records a mundane error without clobbering a recorded rollback. */
    void recordError(String message) {
        synchronized (STATE_LOCK) {
            try {
                State s = readState(null);
                // Example: a stored boot_watchdog survives a later network error message, while a
                // stored non-rollback message is replaced.
                if (!isRollbackCode(s.lastError)) {
                    s.lastError = message;
                    writeState(s);
                }
            } catch (IOException e) {
                // best effort
            }
        }
    }

    /** Records a rollback reason as "boot_<code>". */
    void recordRollback(String code) {
        synchronized (STATE_LOCK) {
            try {
                State s = readState(null);
                // Unlike recordError, this overwrites any previous value, including an earlier
                // rollback.
                s.lastError = "boot_" + code;
                writeState(s);
            } catch (IOException e) {
                // best effort
            }
        }
    }

    /** Records the lockdown flag both on and off, writing only when the value changes. */
    void recordLockdown(boolean failed) {
        synchronized (STATE_LOCK) {
            try {
                State s = readState(null);
                // Writing only on change avoids a state write on every call while the flag is
                // steady.
                if (s.lockdownFailed != failed) {
                    s.lockdownFailed = failed;
                    writeState(s);
                }
            } catch (IOException e) {
                // best effort
            }
        }
    }

    /** The verdict of the currently stored, still-verified index — the reference for whether
     * a restrict-only update is more restrictive. Null when there is none. */
    Verdict storedIndexVerdict() {
        // Any failure, including a missing index file, yields null; expiry is not checked, so an
        // expired stored index still serves as the reference.
        try {
            Signed env = openEnvelope(readAll(indexFile(), INDEX_ENVELOPE_CAP), keys, "index",
                    INDEX_ENVELOPE_CAP);
            Verdict v = new Verdict();
            v.indexSeq = MiniJson.uint(env.json, "seq");
            v.otaDisabled = MiniJson.bool(env.json, "ota_disabled");
            for (Object r : MiniJson.arr(env.json.get("revoked"), "revoked")) {
                if (r instanceof String) v.revoked.add((String) r);
            }
            return v;
        } catch (Exception e) {
            return null;
        }
    }

    void recordNativeCheck(long nowMs) {
        synchronized (STATE_LOCK) {
            try {
                State s = readState(null);
                s.lastNativeCheck = nowMs;
                writeState(s);
            } catch (IOException e) {
                // best effort
            }
        }
    }

    // ---- Check path (index adoption + download staging) -------------------------------------

    /**
     * Evaluates a received index and, when it is accepted (or is a more restrictive
     * restrict-only update), stores it and raises the index high-water mark in one
     * transaction under STATE_LOCK. Returns the verdict.
     */
    Verdict acceptIndex(byte[] indexBytes, long now) throws IOException {
        synchronized (STATE_LOCK) {
        State s = readState(null);
        // The bundle the next boot would try first.
        String running = s.pending != null ? s.pending : s.active;
        // The marks come from the same snapshot that is later written, under the same lock, so no
        // other state writer can raise them in between.
        Verdict v = evaluateIndex(indexBytes, keys, shell, now, s.indexSeqHigh, s.bundleSeqHigh,
                running);
        // A restrict-only verdict is stored only when it adds a restriction over the stored index,
        // so replaying the same expired index writes nothing.
        if (v.indexAccepted || (v.restrictOnly
                && moreRestrictive(v, storedIndexVerdict()))) {
            // The index copy is synced and renamed into place before the mark is raised, so the
            // stored index is on disk before state claims its seq.
            File tmp = new File(root, "index.signed.json.tmp");
            if (!root.isDirectory() && !root.mkdirs()) throw new IOException("mkdirs root");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(indexBytes);
                out.getFD().sync();
            }
            if (!tmp.renameTo(indexFile())) throw new IOException("rename index");
            // Accepted and restrict-only verdicts both carry a seq at or above the mark, so this
            // max only raises or keeps it.
            s.indexSeqHigh = Math.max(s.indexSeqHigh, v.indexSeq);
            writeState(s);
        }
        return v;
        }
    }

    /**
     * Verifies the manifest and the zip against it, materializes the staging tree on success
     * (discarded on any failure), moves it into place, stores the manifest, and only then
     * records the bundle as pending.
     */
    Manifest stage(Entry entry, byte[] manifestBytes, File zipFile) throws Refusal, IOException {
        synchronized (STATE_LOCK) {
        try {
            // Order: manifest checks, zip checks and staging, active-bundle guard, directory move,
            // manifest copy, then state; an exception at any step leaves state.json without the
            // new pending pointer.
            Manifest m = verifyManifest(manifestBytes, keys, shell, entry);
            File staging = stagingDir(entry.bundleId);
            verifyZip(zipFile, m, staging); // deletes staging on its own failure paths
            File dest = bundleDir(entry.bundleId);
            State s = readState(null);
            // State is read after verification and under the same lock as the write below.
            if (entry.bundleId.equals(s.active)) {
                // The running bundle's directory is never replaced.
                throw refuse("downgrade", "already active");
            }
            // Any existing directory for this id, such as an earlier pending copy, is replaced
            // wholesale.
            deleteTree(dest);
            File parent = dest.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("mkdirs b/");
            }
            // A failed move removes staging so no half-placed tree is left behind.
            if (!staging.renameTo(dest)) {          // whole-directory move
                deleteTree(staging);
                throw new IOException("rename staging");
            }
            // Verified manifest is the stored authorization for the next boot's re-validation.
            File mf = manifestFile(entry.bundleId);
            File mfParent = mf.getParentFile();
            if (mfParent != null && !mfParent.isDirectory() && !mfParent.mkdirs()) {
                throw new IOException("mkdirs m/");
            }
            File mfTmp = new File(mf.getPath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(mfTmp)) {
                out.write(manifestBytes);
                out.getFD().sync();
            }
            if (!mfTmp.renameTo(mf)) throw new IOException("rename manifest");
            // Only pending is set and active is left untouched; the attempts counter for this id
            // restarts from 0.
            s.pending = entry.bundleId;
            s.attempts.remove(entry.bundleId);
            // bundle_seq_high rises at staging, so a later index offering this or a lower
            // bundle_seq is a downgrade even before this bundle boots.
            s.bundleSeqHigh = Math.max(s.bundleSeqHigh, m.bundleSeq);
            if (!isRollbackCode(s.lastError)) {
                // A successful download must not erase a recorded rollback.
                s.lastError = null;
            }
            writeState(s);
            return m;
        } catch (IOException e) {
            // Disk-full I/O errors become a disk_space refusal; other I/O errors propagate
            // unchanged.
            if (isDiskFull(e)) throw refuse("disk_space", e.getMessage());
            throw e;
        }
        }
    }

    static boolean isDiskFull(IOException e) {
        // Walks the cause chain, matching the errno name or its usual message text.
        for (Throwable c = e; c != null; c = c.getCause()) {
            String m = c.getMessage();
            if (m != null && (m.contains("ENOSPC") || m.contains("No space left"))) return true;
        }
        return false;
    }

    /** Only a zip_hash refusal marks the downloaded file itself as corrupt. */
    static boolean isCorruptDownload(String refusalCode) {
        // sha256File also reports an unreadable zip as zip_hash, so a missing download counts as
        // corrupt here too.
        return "zip_hash".equals(refusalCode);
    }

    /** True when the volume holding root has room for the declared zip and file sizes plus
     * the safety margin. */
    boolean hasSpaceFor(long declaredZip, long declaredFile) {
        // Before root exists, the volume of its parent is probed.
        File probe = root.isDirectory() ? root : root.getParentFile();
        if (probe == null) return false;
        // Example: a 10 MiB zip and 20 MiB of files need at least 62 MiB usable, including the 32
        // MiB margin.
        return probe.getUsableSpace() >= (declaredZip + declaredFile + DISK_MARGIN_BYTES);
    }

    /** Keeps the active and pending bundle directories and manifests; deletes every other
     * bundle, manifest and staging tree, and every partial download except the one belonging
     * to keepPartialId (if any). */
    void cleanup(String keepPartialId) {
        synchronized (STATE_LOCK) {
            // Keeps only the ids in the active and pending pointers; with both null every bundle
            // directory and manifest is removed.
            State s = readState(null);
            Set<String> keep = new HashSet<String>();
            if (s.active != null) keep.add(s.active);
            if (s.pending != null) keep.add(s.pending);
            File[] bundles = new File(root, "b").listFiles();
            if (bundles != null) {
                for (File d : bundles) {
                    if (!keep.contains(d.getName())) deleteTree(d);
                }
            }
            File[] mfiles = new File(root, "m").listFiles();
            if (mfiles != null) {
                for (File f : mfiles) {
                    // A file without the manifest suffix keeps its full name as id, which matches
                    // a kept id only if named exactly like one.
                    String id = f.getName();
                    if (id.endsWith(".manifest.signed.json")) {
                        id = id.substring(0, id.length() - ".manifest.signed.json".length());
                    }
                    if (!keep.contains(id)) deleteTree(f);
                }
            }
            // cleanup and stage both hold STATE_LOCK, so this cannot remove a staging tree while
            // stage is verifying into it.
            deleteTree(new File(root, "staging")); // abandoned staging trees go
            File[] partials = new File(root, "dl").listFiles();
            if (partials != null) {
                for (File f : partials) {
                    // Only dl/<keepPartialId>.zip.part survives; with a null keepPartialId every
                    // partial download goes.
                    if (keepPartialId != null
                            && f.getName().equals(keepPartialId + ".zip.part")) continue;
                    deleteTree(f);
                }
            }
        }
    }

    static void deleteTree(File f) {
        // exists() follows the link and reports false for a DANGLING link — which would skip its
        // unlink. Removing a link never touches its target, so treat an unresolvable link as
        // present and let delete() remove the link entry itself. A live directory link is not
        // descended into, because of the isRealDirectory guard below.
        if (f == null || !(f.exists() || isDanglingLink(f))) return;
        // Directories are descended only when SandboxPaths reports a real directory, so a link to
        // a directory is unlinked, not emptied.
        if (f.isDirectory() && SandboxPaths.isRealDirectory(f)) {
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids) deleteTree(k);
        }
        f.delete();
    }

    private static boolean isDanglingLink(File f) {
        try {
            // A path that does not exist but whose canonical form differs from its absolute form
            // is taken as a link whose target is gone.
            return !f.exists() && !f.getCanonicalPath().equals(f.getAbsolutePath());
        } catch (IOException e) {
            return false;
        }
    }

    // ===================================================================================
    // Crypto / codec helpers.
    // ===================================================================================

    static byte[] sha256(byte[] b) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(b);
        } catch (Exception e) {
            // SHA-256 is an algorithm every Java platform must provide, so this wraps a condition
            // that does not arise in practice.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Streams the file in 64 KiB blocks, so the zip is hashed without being held in memory; any
     * failure, including a missing file, is a zip_hash refusal.
     */
    static byte[] sha256File(File f) throws Refusal {
        try (FileInputStream in = new FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            return md.digest();
        } catch (Exception e) {
            throw refuse("zip_hash", "io");
        }
    }

    /**
     * Lowercase hex, two characters per byte.
     */
    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            sb.append(Character.forDigit((x >> 4) & 0xf, 16))
                    .append(Character.forDigit(x & 0xf, 16));
        }
        return sb.toString();
    }

    /**
     * Little-endian 32-bit read; the top byte is widened to long before shifting so the result
     * stays unsigned, e.g. bytes 50 4B 05 06 read as 0x06054B50.
     */
    private static long le32(RandomAccessFile in) throws IOException {
        int a = in.read(), b = in.read(), c = in.read(), d = in.read();
        // read() returns -1 at end of file, so OR-ing all four is negative when any byte is
        // missing.
        if ((a | b | c | d) < 0) throw new IOException("eof");
        return (a | (b << 8) | (c << 16) | ((long) d << 24)) & 0xFFFFFFFFL;
    }

    /**
     * Little-endian 16-bit read, 0 to 65,535.
     */
    private static int le16(RandomAccessFile in) throws IOException {
        int a = in.read(), b = in.read();
        if ((a | b) < 0) throw new IOException("eof");
        return a | (b << 8);
    }

    static byte[] readAll(File f, int cap) throws IOException {
        long len = f.length();
        // Checked against the length first and again while reading, in case the file grows in
        // between.
        if (len > cap) throw new IOException("over cap");
        try (InputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream((int) len);
            byte[] buf = new byte[16384];
            long total = 0;
            int n;
            while ((n = in.read(buf)) > 0) {
                total += n;
                if (total > cap) throw new IOException("over cap");
                bos.write(buf, 0, n);
            }
            return bos.toByteArray();
        }
    }

    /**
     * Strict RFC 4648 base64: no whitespace, no MIME newlines, no URL-safe alphabet, padding
     * required where the length demands it and pad bits must be zero (non-canonical rejected) —
     * so the byte-exact signed "payload" string has exactly one accepted spelling.
     */
    static final class Base64Strict {
        private static final String ALPHA =
                "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        /**
         * Indexed by char code; -1 marks a character outside the alphabet, including '='.
         */
        private static final int[] VALUE_OF_CHAR = new int[128];
        static {
            Arrays.fill(VALUE_OF_CHAR, -1);
            for (int i = 0; i < ALPHA.length(); i++) VALUE_OF_CHAR[ALPHA.charAt(i)] = i;
        }

        private Base64Strict() {}

        static byte[] decode(String s) {
            int len = s.length();
            // Input whose length is not a multiple of 4 is refused outright, so unpadded base64
            // never decodes.
            if (len % 4 != 0) throw new IllegalArgumentException("base64 length");
            if (len == 0) return new byte[0];
            int pad = 0;
            if (s.charAt(len - 1) == '=') {
                // Only the last one or two characters may be padding; an '=' anywhere earlier
                // fails the alphabet check below.
                pad = s.charAt(len - 2) == '=' ? 2 : 1;
            }
            // Example: 8 characters ending in one '=' decode to 6 - 1 = 5 bytes.
            int outLen = (len / 4) * 3 - pad;
            byte[] out = new byte[outLen];
            int oi = 0;
            for (int i = 0; i < len; i += 4) {
                int[] v = new int[4];
                for (int j = 0; j < 4; j++) {
                    char c = s.charAt(i + j);
                    if (i + j >= len - pad) {
                        if (c != '=') throw new IllegalArgumentException("base64 pad");
                        v[j] = 0;
                        continue;
                    }
                    if (c >= 128 || VALUE_OF_CHAR[c] < 0) {
                        throw new IllegalArgumentException("base64 char");
                    }
                    v[j] = VALUE_OF_CHAR[c];
                }
                // Four 6-bit values packed into 24 bits and emitted high byte first.
                int triple = (v[0] << 18) | (v[1] << 12) | (v[2] << 6) | v[3];
                if (oi < outLen) out[oi++] = (byte) (triple >> 16);
                if (oi < outLen) out[oi++] = (byte) (triple >> 8);
                if (oi < outLen) out[oi++] = (byte) triple;
                // Example: "QQ==" packs 0x410000 and passes the 16-bit mask, while "QR==" leaves
                // 0x1000 in the masked bits and is refused as non-canonical.
                if (i + 4 == len && pad > 0) {
                    // Pad bits must be zero.
                    int mask = pad == 1 ? 0xFF : 0xFFFF;
                    if ((triple & mask) != 0) throw new IllegalArgumentException("base64 non-canonical");
                }
            }
            return out;
        }
    }

    /**
     * Inverts the flag: a check is due when none happened recently.
     */
    static boolean nativeCheckDue(boolean checkedRecently) { return !checkedRecently; }

    // ===================================================================================
    // Refusal — the one exception type the verify/extract core throws.
    // ===================================================================================

    static final class Refusal extends Exception {
        /**
         * code is the stable identifier callers switch on and persist; the message adds the
         * optional detail after a colon.
         */
        final String code;

        Refusal(String code, String detail) {
            // With a null detail the message is just the code.
            super(code + (detail == null ? "" : ": " + detail));
            this.code = code;
        }
    }
}
