/*
 * Checks BankAccountValidator on whole account strings. The helpers build a RefundAccount with a
 * number and a name, call validateAccount with no result to add to, and collect the errors in the
 * order it yields them. A passing number must give no error at all, and a failing one exactly
 * INVALID_ACCOUNT_NUMBER, so a stray suffix or name error would also fail the test. The last test
 * covers normalizeAccountNumber.
 */
package nz.co.valdevan.mynib.validation;

import static nz.co.valdevan.mynib.enums.ValidationError.INVALID_ACCOUNT_NAME;
import static nz.co.valdevan.mynib.enums.ValidationError.INVALID_ACCOUNT_NUMBER;
import static nz.co.valdevan.mynib.enums.ValidationError.INVALID_ACCOUNT_NUMBER_SUFFIX;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import nz.co.valdevan.mynib.data.model.RefundAccount;
import nz.co.valdevan.mynib.enums.ValidationError;
import nz.co.valdevan.mynib.validation.claim.ValidationResult;

/** The NZ bank account rules: bank/branch ranges, the check-digit rule each range selects, suffix, name. */
public class BankAccountValidatorTest {

    /** The errors validateAccount finds for a named account with this number (name null: none). */
    static List<ValidationError> errors(String number, String name) {
        RefundAccount account = new RefundAccount();
        account.setAccountNumber(number);
        account.setAccountName(name);
        List<ValidationError> errors = new ArrayList<>();
        // validateAccount returns something iterable over ValidationError, and it has to cope with
        // a null result argument here.
        for (ValidationError error : BankAccountValidator.validateAccount(account, null)) {
            errors.add(error);
        }
        return errors;
    }

    static void assertValid(String number) {
        // The number is used as the assertion message, so a failure names the account that broke.
        assertEquals(number, Arrays.asList(), errors(number, "J Smith"));
    }

    static void assertInvalid(String number) {
        assertEquals(number, Arrays.asList(INVALID_ACCOUNT_NUMBER), errors(number, "J Smith"));
    }

    @Test
    public void eachRangeChecksItsOwnRule() {
        assertValid("12-3140-0171323-000"); // rule A (account below 990000)
        assertValid("01-0902-0990008-000"); // rule B (from 990000 on)
        assertValid("08-6523-1954512-001"); // rule D
        assertValid("09-0000-0123451-001"); // rule E, branch 0 only
        assertValid("25-2500-0123451-000"); // rule F
        assertValid("26-2600-0320871-032"); // rule G (the suffix counts)
        assertValid("31-2800-1234567-000"); // rule X: any account
        assertInvalid("12-3140-0171324-000");
        assertInvalid("01-0902-0989998-000"); // B would pass, but below 990000 rule A applies
        assertInvalid("08-6523-1954513-001");
        assertInvalid("09-0000-0123452-001");
        assertInvalid("25-2500-0123452-000");
        assertInvalid("26-2600-0320871-033");
    }

    @Test
    public void bankAndBranchMustBeInARange() {
        assertInvalid("32-2800-1234567-000"); // no bank 32
        assertInvalid("31-2850-1234567-000"); // 31 ends at 2849
        assertInvalid("09-0001-0123451-001"); // 09: branch 0 only
        assertInvalid("02-1100-0990008-000"); // 1100s belong to bank 01
        // The same number under bank 01 passes, so the failure for bank 02 came from the
        // bank/branch range alone.
        assertValid("01-1100-0990008-000");
    }

    @Test
    public void numberMustBeTheFullMaskedForm() {
        // Only the full form with all three dashes and a three-digit suffix is accepted here.
        // normalizeAccountNumber would pad this two-digit suffix, but validation does not accept
        // it.
        assertInvalid("12-3140-0171323-00"); // 18 characters
        assertInvalid("12 3140 0171323 000");
        assertInvalid("");
        // A null number gives the same single error instead of an exception.
        assertEquals(Arrays.asList(INVALID_ACCOUNT_NUMBER), errors(null, "J Smith"));
    }

    @Test
    public void aLocaleWithOtherDigitsChecksTheSame() {
        Locale locale = Locale.getDefault();
        // Changes the JVM-wide default locale, which every test in the process shares, so that
        // formatting in the validator that depends on the default locale could give other digits.
        // The finally block restores it even when an assertion fails.
        Locale.setDefault(Locale.forLanguageTag("ar"));
        try {
            assertValid("12-3140-0171323-000");
            // A 099 suffix is included, so the suffix range is also read the same way under this
            // locale.
            assertValid("01-0902-0990008-099");
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void suffixFromOneHundredIsRefused() {
        // The rest of the number passes with suffix 000, so 100 gives only the suffix error; 099
        // is the highest suffix accepted.
        assertEquals(Arrays.asList(INVALID_ACCOUNT_NUMBER_SUFFIX), errors("12-3140-0171323-100", "J Smith"));
        assertValid("12-3140-0171323-099");
    }

    @Test
    public void nameIsRequired() {
        // An empty name is refused even though the number is valid.
        assertEquals(Arrays.asList(INVALID_ACCOUNT_NAME), errors("12-3140-0171323-000", ""));
        List<ValidationError> noAccount = new ArrayList<>();
        // With no account at all, both the number error and the name error come back, number
        // first.
        for (ValidationError error : BankAccountValidator.validateAccount(null, new ValidationResult())) {
            noAccount.add(error);
        }
        assertEquals(Arrays.asList(INVALID_ACCOUNT_NUMBER, INVALID_ACCOUNT_NAME), noAccount);
    }

    @Test
    public void normalizePadsAShortSuffixToThreeDigits() {
        // A full masked number with a one- or two-digit suffix comes back as 16 bare digits: "-5"
        // becomes 005 and "-50" becomes 050.
        assertEquals("1231400171323005", BankAccountValidator.normalizeAccountNumber("12-3140-0171323-5"));
        assertEquals("1231400171323050", BankAccountValidator.normalizeAccountNumber("12-3140-0171323-50"));
        // A three-digit suffix, a short account part or a missing last dash leaves the text
        // exactly as given, dashes included.
        assertEquals("12-3140-0171323-050", BankAccountValidator.normalizeAccountNumber("12-3140-0171323-050"));
        assertEquals("12-3140-017132", BankAccountValidator.normalizeAccountNumber("12-3140-017132"));
        assertEquals("12-3140-0171323050", BankAccountValidator.normalizeAccountNumber("12-3140-0171323050"));
    }
}
