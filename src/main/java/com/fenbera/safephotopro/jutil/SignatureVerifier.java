/*
 * Checks whether an installed package is signed with an expected certificate. verifySignature
 * accepts only package names that contain the app's package string. It reads the first signature
 * through PackageManager and passes its bytes to certificatesMatch. That method parses the bytes
 * as an X.509 certificate and compares the certificate's signature value with the stored
 * expectedSignature array. A lookup or parsing failure gives false.
 */
package com.fenbera.safephotopro.jutil;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

public class SignatureVerifier {

    public static boolean verifySignature(Context context, String packageName) {
        boolean result = false;

        // contains is used, not equals, so any name that includes this string passes the check. A
        // null name or any other name returns false.
        if (packageName != null && packageName.contains("com.fenbera.safephotopro")) {
            byte[] expectedSignature = SignatureVerifier.expectedSignature;
            try {
                // Only the first entry of the signatures array is checked. With GET_SIGNATURES,
                // each entry holds the encoded signing certificate, which toByteArray returns.
                Signature signature = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures[0];
                if (expectedSignature != null) {
                    result = certificatesMatch(signature.toByteArray(), expectedSignature);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private static boolean certificatesMatch(byte[] certificateBytes, byte[] expectedPublicKey) {
        boolean result = false;
        try {
            InputStream stream = new ByteArrayInputStream(certificateBytes);
            X509Certificate x509Cert = (X509Certificate) CertificateFactory
                    .getInstance("X.509").generateCertificate(stream);
            // Compares against getSignature, the certificate's own signature value. Arrays.equals
            // needs the same length and the same contents.
            result = Arrays.equals(expectedPublicKey, x509Cert.getSignature());

        } catch (CertificateException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Fixed byte array that the certificate signature must equal. Signing with a different
     * certificate makes every check return false until this array is replaced.
     */
    private static final byte[] expectedSignature = new byte[] {7, -47, 46, -115, -91, -19, -31, 88, -60, 76, -10, 101, 13, -119, -114, 52, 95, -49, 121, 69, 127, -10, 107, -44, -32, 96, 105, -51, -75, -9, -56, 63, 67, -117, -110, -2, -39, 91, -74, -82, 46, -113, 38, 16, -58, 61, -48, 45, 4, 105, -14, 25, -5, -45, -67, 89, 102, -69, 32, 53, -32, -91, -53, 124, 45, -29, 121, 125, -122, 83, 41, -58, 122, -63, 110, 25, 2, 97, -38, -62, -90, 93, 43, 31, -86, 56, 73, -10, 13, -111, -87, 88, -27, -22, -39, -36, -40, 4, 57, -73, 100, 63, -69, -6, 113, 117, -82, 13, -128, -38, 115, -86, -50, 58, -12, 102, 114, -20, 125, 63, 50, -64, -6, -6, 112, -31, -80, -12, 124, -114, -7, 64, -110, -112, 96, -96, 34, 62, -122, 80, 15, -11, -27, 121, 33, -50, -2, -8, -59, -123, -96, 30, 122, -39, -120, 60, 10, -104, 120, 41, 33, 77, 81, 87, 52, 76, -67, -91, 97, -103, 53, 67, -40, -51, -23, -65, -24, -54, -76, 53, 46, -93, 85, 42, 50, 102, -48, 85, -55, 39, -47, -18, -61, 57, -98, 64, -31, 22, -29, 113, 29, -93, 5, 20, -76, 45, -26, -110, 21, 58, -31, 32, -59, 62, -51, -86, -108, -29, -91, -39, -95, -14, -112, 34, -12, -13, 76, 119, 1, 81, 34, -85, -113, -28, -22, -4, 43, 122, -71, 32, 29, -68, -102, 56, 111, -33, 80, -107, 11, 47, -92, -24, 74, -78, -68, -42};
}
