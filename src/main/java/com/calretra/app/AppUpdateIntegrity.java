/*
 * Verifies an update APK with apksig and pins its signer: verifiedSigner needs a v2 or v3 verified
 * APK with exactly one signer whose certificate SHA-256, rendered by AppUpdatePolicy.hex, equals
 * SIGNER_SHA256, and returns that certificate's encoding for requireInstalledSigner's byte
 * comparison.
 */
package com.calretra.app;

import com.android.apksig.ApkVerifier;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;

final class AppUpdateIntegrity {
    static byte[] verifiedSigner(File apk, int maximumSdk) throws IOException {
        try {
            ApkVerifier.Result result = new ApkVerifier.Builder(apk)
                    .setMinCheckedPlatformVersion(26)
                    .setMaxCheckedPlatformVersion(maximumSdk)
                    .build().verify();
            if (!result.isVerified() || (!result.isVerifiedUsingV2Scheme()
                    && !result.isVerifiedUsingV3Scheme())
                    || result.getSignerCertificates().size() != 1) {
                throw new IOException("APK signature rejected");
            }
            byte[] encoded = result.getSignerCertificates().get(0).getEncoded();
            if (!AppUpdatePolicy.SIGNER_SHA256.equals(AppUpdatePolicy.hex(
                    MessageDigest.getInstance("SHA-256").digest(encoded)))) {
                throw new IOException("APK signer rejected");
            }
            return encoded;
        } catch (IOException failed) {
            throw failed;
        } catch (Exception | LinkageError failed) {
            throw new IOException("APK signature unavailable", failed);
        }
    }

    // The installed app must have exactly one signer whose encoded
    // certificate is identical to the update's signer certificate.
    static void requireInstalledSigner(byte[] update,
                                       byte[][] installed) throws IOException {
        if (installed == null || installed.length != 1
                || !Arrays.equals(update, installed[0])) {
            throw new IOException("APK does not match installed identity");
        }
    }

    private AppUpdateIntegrity() {}
}
