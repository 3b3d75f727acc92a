/*
 * Checks a four-character PIN by hashing it with SHA-256 and comparing the lowercase hex digest
 * with the hash held by TokenStore. A static counter counts mismatches; a match resets it to zero.
 */
package nz.co.valdevan.mynib.validation;

import android.content.Context;

import java.security.MessageDigest;

import nz.co.valdevan.mynib.enums.PinResult;
import nz.co.valdevan.mynib.util.TokenStore;

public class PinVerifier {

    /**
     * Static, so one count is shared by all callers for the life of the process.
     */
    public static int failedAttempts = 0;

    public static String sha256Hex(String plaintextValue) {
        String finalValue = null;
        try {
            MessageDigest sha256 = MessageDigest.getInstance ("SHA-256");
            byte[] dataBytes = plaintextValue.getBytes ("UTF-8");
            byte[] bytes = sha256.digest (dataBytes);
            StringBuilder hex = new StringBuilder ();
            for (int i = 0; i < bytes.length; i++)
            {
                // Masking with 0xff gives 0-255; values below 16 yield one hex character, so the
                // added '0' keeps each byte at two, e.g. byte 10 becomes 0a and the digest 64
                // characters.
                String hexByte = Integer.toHexString(0xff & bytes [i]);
                if (hexByte.length() == 1) hex.append('0');
                hex.append(hexByte);
            }
            finalValue = hex.toString ();
        } catch (Exception exception) {
            // On any failure the stack trace is printed and null is returned.
            exception.printStackTrace();
        }

        return  finalValue;
    }

    public static PinResult verifyPin (Context context, String pin){
        PinResult result;
        // Any other length returns INCOMPLETE without touching the counter.
        if (pin.length() == 4){
            String registeredPinHash = TokenStore.getPinHash(context);
            String pinHash = sha256Hex(pin);

            if (registeredPinHash.equals(pinHash)){
                PinVerifier.resetFailedAttempts();
                result = PinResult.CORRECT;
            } else {
                result = PinVerifier.recordFailedAttempt();
            }

        } else result = PinResult.INCOMPLETE;

        return result;
    }

    private static PinResult recordFailedAttempt(){
        // The count grows by one per mismatch and drops only through resetFailedAttempts.
        failedAttempts += 1;

        if (failedAttempts < 4){
            return PinResult.INCORRECT;
        } else return PinResult.INCORRECT;
    }

    public static void resetFailedAttempts() {
        PinVerifier.failedAttempts = 0;
    }
}
