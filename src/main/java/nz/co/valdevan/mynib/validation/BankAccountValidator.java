/*
 * Validates bank accounts written as bank-branch-account-suffix. validateAccount accepts only a
 * 19-character number, matches it against ACCOUNT_NUMBER_PATTERN, zero-pads the four groups to 2,
 * 4, 8 and 4 digits, finds the range type for the bank and branch in BRANCH_RANGES, turns that
 * into a check rule and tests the rule from CHECK_RULES. A number that passes then gets a suffix
 * check, the account name is checked separately, and every failure is added to the
 * ValidationResult. Both tables are built once in static initialisers and are read-only
 * afterwards. normalizeAccountNumber is a separate public helper that the validation path does not
 * call.
 */
package nz.co.valdevan.mynib.validation;

import android.annotation.SuppressLint;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nz.co.valdevan.mynib.data.model.RefundAccount;
import nz.co.valdevan.mynib.enums.ValidationError;
import nz.co.valdevan.mynib.util.StringUtils;
import nz.co.valdevan.mynib.validation.claim.ValidationResult;

/**
 * Bank account number validator
 * 
 * Performs modulus checks of various forms.
 */
@SuppressLint("DefaultLocale")
public class BankAccountValidator {
    /**
     * Account number pattern
     * 
     * Yields subgroups 1-4 (in order of appearance):
     * 1. bank, 2. branch, 3. account, 4. suffix
     * 
     * The formats and group sizes allowed are:<br/>
     * 1: {1,2}<br/>
     * 2: {1,4}<br/>
     * 3: {1,8}<br/>
     * 4: {1,4}
     */
    private static final Pattern ACCOUNT_NUMBER_PATTERN = Pattern.compile("^([0-9]{1,2})[-]([0-9]{1,4})[-]([0-9]{1,8})[-]([0-9]{1,4})$");

    /**
     * Range lookup table
     * 
     * Maps each bank to its branch ranges and the range type that selects
     * the check rule.
     */
    private static final Map<String, BranchRange[]> BRANCH_RANGES;

    static {
        // Keys are two-digit bank codes, matching the %02d padding done in isValidAccountNumber; a
        // bank with no key resolves to RangeType.None and fails validation. Bounds are inclusive,
        // and lookupRangeType takes the first range that holds the branch.
        Map<String, BranchRange[]> branchRanges = new HashMap<String, BranchRange[]>();

        /**
         * Range type AOR_B resolves to rule A or rule B depending on the
         * account number.
         */
        BranchRange[] branchRange01 = new BranchRange[] { new BranchRange(001, 999, RangeType.RANGE_AOR_B), new BranchRange(1100, 1199, RangeType.RANGE_AOR_B),
                new BranchRange(1800, 1899, RangeType.RANGE_AOR_B) };
        // 001 is an octal literal worth 1, so this bank's first range is branches 1 to 999 and
        // branch 0 matches nothing.
        branchRanges.put("01", branchRange01);
        
        BranchRange[] branchRange02 = new BranchRange[] { new BranchRange(001, 999, RangeType.RANGE_AOR_B), new BranchRange(1200, 1299, RangeType.RANGE_AOR_B) };
        branchRanges.put("02", branchRange02);

        BranchRange[] branchRange03 = new BranchRange[] { new BranchRange(001, 999, RangeType.RANGE_AOR_B), new BranchRange(1300, 1399, RangeType.RANGE_AOR_B),
                new BranchRange(1500, 1599, RangeType.RANGE_AOR_B), new BranchRange(1700, 1799, RangeType.RANGE_AOR_B),
                new BranchRange(1900, 1999, RangeType.RANGE_AOR_B) };
        branchRanges.put("03", branchRange03);

        BranchRange[] branchRange06 = new BranchRange[] { new BranchRange(001, 999, RangeType.RANGE_AOR_B), new BranchRange(1400, 1499, RangeType.RANGE_AOR_B) };
        branchRanges.put("06", branchRange06);

        BranchRange[] branchRange08 = new BranchRange[] { new BranchRange(6500, 6599, RangeType.RANGE_D) };
        branchRanges.put("08", branchRange08);

        // Both bounds are 0, so a bank 09 number with any other branch finds no range and is
        // rejected.
        BranchRange[] branchRange09 = new BranchRange[] { new BranchRange(0, 0, RangeType.RANGE_E) }; // Rule E only
                                                                                                      // applies for
                                                                                                      // branch 0
        branchRanges.put("09", branchRange09);

        BranchRange[] branchRange11 = new BranchRange[] { new BranchRange(5000, 6499, RangeType.RANGE_AOR_B), new BranchRange(6600, 8999, RangeType.RANGE_AOR_B) };
        branchRanges.put("11", branchRange11);

        BranchRange[] branchRange12 = new BranchRange[] { new BranchRange(3000, 3299, RangeType.RANGE_AOR_B), new BranchRange(3400, 3499, RangeType.RANGE_AOR_B),
                new BranchRange(3600, 3699, RangeType.RANGE_AOR_B) };
        branchRanges.put("12", branchRange12);

        BranchRange[] branchRange13 = new BranchRange[] { new BranchRange(4900, 4999, RangeType.RANGE_AOR_B) };
        branchRanges.put("13", branchRange13);

        BranchRange[] branchRange14 = new BranchRange[] { new BranchRange(4700, 4799, RangeType.RANGE_AOR_B) };
        branchRanges.put("14", branchRange14);

        BranchRange[] branchRange15 = new BranchRange[] { new BranchRange(3900, 3999, RangeType.RANGE_AOR_B) };
        branchRanges.put("15", branchRange15);

        BranchRange[] branchRange16 = new BranchRange[] { new BranchRange(4400, 4499, RangeType.RANGE_AOR_B) };
        branchRanges.put("16", branchRange16);

        BranchRange[] branchRange17 = new BranchRange[] { new BranchRange(3300, 3399, RangeType.RANGE_AOR_B) };
        branchRanges.put("17", branchRange17);

        BranchRange[] branchRange18 = new BranchRange[] { new BranchRange(3500, 3599, RangeType.RANGE_AOR_B) };
        branchRanges.put("18", branchRange18);

        BranchRange[] branchRange19 = new BranchRange[] { new BranchRange(4600, 4649, RangeType.RANGE_AOR_B) };
        branchRanges.put("19", branchRange19);

        BranchRange[] branchRange20 = new BranchRange[] { new BranchRange(4100, 4199, RangeType.RANGE_AOR_B) };
        branchRanges.put("20", branchRange20);

        BranchRange[] branchRange21 = new BranchRange[] { new BranchRange(4800, 4899, RangeType.RANGE_AOR_B) };
        branchRanges.put("21", branchRange21);

        BranchRange[] branchRange22 = new BranchRange[] { new BranchRange(4000, 4049, RangeType.RANGE_AOR_B) };
        branchRanges.put("22", branchRange22);

        BranchRange[] branchRange23 = new BranchRange[] { new BranchRange(3700, 3799, RangeType.RANGE_AOR_B) };
        branchRanges.put("23", branchRange23);

        BranchRange[] branchRange24 = new BranchRange[] { new BranchRange(4300, 4349, RangeType.RANGE_AOR_B) };
        branchRanges.put("24", branchRange24);

        // Banks 25 and 33 use rule F, and banks 26, 28 and 29 use rule G, with no choice made from
        // the account.
        BranchRange[] branchRange25 = new BranchRange[] { new BranchRange(2500, 2599, RangeType.RANGE_F) };
        branchRanges.put("25", branchRange25);

        BranchRange[] branchRange26 = new BranchRange[] { new BranchRange(2600, 2699, RangeType.RANGE_G) };
        branchRanges.put("26", branchRange26);

        BranchRange[] branchRange27 = new BranchRange[] { new BranchRange(3800, 3849, RangeType.RANGE_AOR_B) };
        branchRanges.put("27", branchRange27);

        BranchRange[] branchRange28 = new BranchRange[] { new BranchRange(2100, 2149, RangeType.RANGE_G) };
        branchRanges.put("28", branchRange28);

        BranchRange[] branchRange29 = new BranchRange[] { new BranchRange(2150, 2299, RangeType.RANGE_G) };
        branchRanges.put("29", branchRange29);

        BranchRange[] branchRange30 = new BranchRange[] { new BranchRange(2900, 2949, RangeType.RANGE_AOR_B) };
        branchRanges.put("30", branchRange30);

        // Rule X accepts any digits (see its modulus below), so for bank 31 only the pattern and
        // the branch range decide.
        BranchRange[] branchRange31 = new BranchRange[] { new BranchRange(2800, 2849, RangeType.RANGE_X) };
        branchRanges.put("31", branchRange31);

        BranchRange[] branchRange33 = new BranchRange[] { new BranchRange(6700, 6799, RangeType.RANGE_F) };
        branchRanges.put("33", branchRange33);

        BranchRange[] branchRange35 = new BranchRange[] { new BranchRange(2400, 2499, RangeType.RANGE_AOR_B) };
        branchRanges.put("35", branchRange35);

        BranchRange[] branchRange38 = new BranchRange[] { new BranchRange(9000, 9499, RangeType.RANGE_AOR_B) };
        branchRanges.put("38", branchRange38);

        // Any put through BRANCH_RANGES throws UnsupportedOperationException, so the table shared
        // by all static lookups cannot change after class initialisation.
        BRANCH_RANGES = Collections.unmodifiableMap(branchRanges);
    }

    /**
     * Check rule table
     * 
     * Maps each check rule to its modulus and the weights of the 18 digits.
     * Rules E and G sum the digits of each weighted product (see
     * DigitSumRule).
     */
    private static final Map<CheckRule, WeightedRule> CHECK_RULES;

    static {
        // Each WeightedRule takes its modulus first, then one weight per position of the 18-digit
        // string built in validateChecksum: positions 0-1 bank, 2-5 branch, 6-13 account, 14-17
        // suffix. Every CheckRule constant gets an entry here, so CHECK_RULES.get never returns
        // null in isValidAccountNumber.
        Map<CheckRule, WeightedRule> rules = new HashMap<CheckRule, WeightedRule>();

        /* Weights */
        WeightedRule weightA = new WeightedRule(11, 0, 0, 6, 3, 7, 9, 0, 0, 10, 5, 8, 4, 2, 1, 0, 0, 0, 0);
        // Rule A weights the branch digits 6, 3, 7, 9 and the last six account digits 10, 5, 8, 4,
        // 2, 1. Example 01-902-68389-00: branch 0902 gives 0+27+0+18 = 45, account 00068389 gives
        // 0+30+64+12+16+9 = 131, and 176 is 16 × 11, so it passes.
        rules.put(CheckRule.RULE_A, weightA);

        // Rule B ignores the branch and weights only the last six account digits, so it equals
        // rule A without the branch term.
        WeightedRule weightB = new WeightedRule(11, 0, 0, 0, 0, 0, 0, 0, 0, 10, 5, 8, 4, 2, 1, 0, 0, 0, 0);
        rules.put(CheckRule.RULE_B, weightB);

        WeightedRule weightC = new WeightedRule(11, 3, 7, 0, 0, 0, 0, 9, 1, 10, 5, 3, 4, 2, 1, 0, 0, 0, 0);
        rules.put(CheckRule.RULE_C, weightC);

        // Rule D weights the last seven account digits 7 down to 1.
        WeightedRule weightD = new WeightedRule(11, 0, 0, 0, 0, 0, 0, 0, 7, 6, 5, 4, 3, 2, 1, 0, 0, 0, 0);
        rules.put(CheckRule.RULE_D, weightD);

        // Digit-sum representation of rule E, see DigitSumRule
        DigitSumRule fudgeWeightE = new DigitSumRule(11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 4, 3, 2, 0, 0, 0, 1);
        // Rule E weights the last four account digits (positions 10-13) by 5, 4, 3, 2 and the last
        // suffix digit by 1; each product is digit-summed before the mod 11 test.
        rules.put(CheckRule.RULE_E, fudgeWeightE);

        // Rule F uses modulus 10 with weights 1, 7, 3 repeating over the last seven account
        // digits.
        WeightedRule weightF = new WeightedRule(10, 0, 0, 0, 0, 0, 0, 0, 1, 7, 3, 1, 7, 3, 1, 0, 0, 0, 0);
        rules.put(CheckRule.RULE_F, weightF);

        // Digit-sum representation of rule G, see DigitSumRule
        DigitSumRule fudgeWeightG = new DigitSumRule(10, 0, 0, 0, 0, 0, 0, 0, 1, 3, 7, 1, 3, 7, 1, 0, 3, 7, 1);
        // Rule G weights the last seven account digits 1, 3, 7, 1, 3, 7, 1 and the last three
        // suffix digits 3, 7, 1, digit-sums each product and needs a total divisible by 10.
        rules.put(CheckRule.RULE_G, fudgeWeightG);

        // Modulus 1 divides every sum, and with all weights zero the sum is 0 anyway, so rule X
        // passes any number.
        WeightedRule weightX = new WeightedRule(1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        rules.put(CheckRule.RULE_X, weightX);

        CHECK_RULES = Collections.unmodifiableMap(rules);
    }

    /**
     * Branch range types
     * Definitions:
     * AOR_B -> A or B, depending on the account number
     */
    private static enum RangeType {
        /**
         * Returned by lookupRangeType when the bank has no entry or no range holds the branch;
         * isValidAccountNumber rejects it before selectCheckRule runs.
         */
        None,
        RANGE_AOR_B,
        RANGE_D,
        RANGE_E,
        RANGE_F,
        RANGE_G,
        RANGE_X
    }

    /**
     * Check rules
     */
    private static enum CheckRule {
        RULE_A, RULE_B, RULE_C, RULE_D, RULE_E, RULE_F, RULE_G, RULE_X
    }

    /**
     * Pads a one or two digit suffix to three digits and drops the separators;
     * other input is returned unchanged.
     */
    public static String normalizeAccountNumber(String accountNumber) {
        String normalizedAccountNumber;

        // Only 17- or 18-character input is rewritten; anything else comes back unchanged, and a
        // null argument throws NullPointerException here.
        if (accountNumber.length() > 16 && accountNumber.length() < 19) {
            String[] accountNumberSplit = accountNumber.split("-");

            // Without exactly four pieces the suffix is taken as empty, which falls through to
            // returning the input unchanged.
            String suffix = accountNumberSplit.length == 4 ? accountNumberSplit[3] : "";
            if (suffix.length() == 1) {
                // Example: 12-3456-7890123-4 (17 characters) becomes 1234567890123004; a three- or
                // four-digit suffix keeps the hyphenated input.
                normalizedAccountNumber = accountNumberSplit[0] + accountNumberSplit[1] + accountNumberSplit[2] + "00" + accountNumberSplit[3];
            } else if (suffix.length() == 2) {
                normalizedAccountNumber = accountNumberSplit[0] + accountNumberSplit[1] + accountNumberSplit[2] + "0" + accountNumberSplit[3];
            } else {
                normalizedAccountNumber = accountNumber;
            }
        } else {
            normalizedAccountNumber = accountNumber;
        }
        return normalizedAccountNumber;
    }

    /**
     * Looks up a range type
     * 
     * @param accountGroup
     *            Padded to 2 characters
     * @param accountBranch
     *            Padded to 4 characters
     * @return Range type if found; None otherwise
     */
    private static RangeType lookupRangeType(String accountGroup, String accountBranch) {
        // The bank must already be padded to two digits, since a key such as 01 would not match 1.
        BranchRange[] branchRanges = BRANCH_RANGES.get(accountGroup);
        if (branchRanges == null) {
            return RangeType.None;
        }

        // The pattern allows only digits and at most four of them for the branch, so parseInt
        // cannot fail or overflow.
        int accountBranchVal = Integer.parseInt(accountBranch);

        BranchRange foundRange = null;
        // The first range with min <= branch <= max wins; e.g. bank 01 branch 1150 lands in
        // 1100-1199 and yields RANGE_AOR_B, while branch 1000 matches none and yields None.
        for (BranchRange rangeVal : branchRanges) {
            if (rangeVal.getMinValue() <= accountBranchVal && accountBranchVal <= rangeVal.getMaxValue()) {
                foundRange = rangeVal;
                break;
            }
        }

        return (foundRange == null) ? RangeType.None : foundRange.getRangeType();
    }

    /**
     * Determines if an account number is valid
     * 
     * @param accountNumber
     * @return True if the account number is valid; false otherwise
     */
    private static boolean isValidAccountNumber(String accountNumber) {
        // validateAccount checks emptiness and length before calling this, but null is still
        // rejected here.
        if (accountNumber == null) {
            return false;
        }

        // matches() needs the whole string to be four digit groups of 1-2, 1-4, 1-8 and 1-4 digits
        // joined by single hyphens, with nothing around them.
        Matcher matcher = ACCOUNT_NUMBER_PATTERN.matcher(accountNumber);
        if (!matcher.matches()) {
            return false;
        }

        // Each group is parsed and zero-padded so the four parts always total 18 digits; e.g.
        // 1-2-3-4 becomes 01, 0002, 00000003 and 0004. At most eight digits are parsed, so no
        // group overflows an int.
        String accountGroup = String.format(Locale.US, "%02d", Integer.parseInt(matcher.group(1)));
        String accountBranch = String.format(Locale.US, "%04d", Integer.parseInt(matcher.group(2)));
        String account = String.format(Locale.US, "%08d", Integer.parseInt(matcher.group(3)));
        String accountBranchRef = String.format(Locale.US, "%04d", Integer.parseInt(matcher.group(4)));

        RangeType rangeType = lookupRangeType(accountGroup, accountBranch);
        if (rangeType == RangeType.None) {
            return false;
        }

        CheckRule checkRule = selectCheckRule(account, rangeType);
        if (checkRule == null) {
            return false;
        }

        return CHECK_RULES.get(checkRule).validateChecksum(accountGroup, accountBranch, account, accountBranchRef);
    }

    /**
     * Maps the branch range type to one check rule; only RANGE_AOR_B looks at the account, and
     * None falls to default and returns null.
     */
    private static CheckRule selectCheckRule(String account, RangeType rangeType) {
        CheckRule rule;

        switch (rangeType) {
        case RANGE_AOR_B:
            rule = ruleForAccount(account);
            break;
        case RANGE_D:
            rule = CheckRule.RULE_D;
            break;
        case RANGE_E:
            rule = CheckRule.RULE_E;
            break;
        case RANGE_F:
            rule = CheckRule.RULE_F;
            break;
        case RANGE_G:
            rule = CheckRule.RULE_G;
            break;
        case RANGE_X:
            rule = CheckRule.RULE_X;
            break;
        default:
            rule = null;
        }

        return rule;
    }

    /**
     * Chooses rule A or B for an account
     * Accounts numbered below 990000 use rule A, all others rule B
     * 
     * @param account
     * @return Check rule
     */
    private static CheckRule ruleForAccount(String account) {
        // The padded account has at most eight digits, so parsing cannot overflow; e.g. 00068389
        // is 68389 and takes rule A, while 00990000 is 990000 and takes rule B.
        int accountVal = Integer.parseInt(account);

        return accountVal < 990000 ? CheckRule.RULE_A : CheckRule.RULE_B;
    }

    /**
     * Creates a result when none is passed, then checks number and name independently so one
     * account can collect several errors; a null account gets both the number and the name error.
     */
    public static ValidationResult validateAccount(RefundAccount refundAccount, ValidationResult result) {
        if (result == null) {
            result = new ValidationResult();
        }

        if (refundAccount == null) {
            result.add(ValidationError.INVALID_ACCOUNT_NUMBER);
            result.add(ValidationError.INVALID_ACCOUNT_NAME);
        } else {
            // Check account number
            if (StringUtils.isEmpty(refundAccount.getAccountNumber()) || refundAccount.getAccountNumber().length() != 19 || !isValidAccountNumber(refundAccount.getAccountNumber())) {
                // Reached when the number is empty, not exactly 19 characters, or fails pattern,
                // range or checksum; 19 characters means the groups hold 16 digits, e.g. 2-4-7-3
                // or 2-4-8-2. The checks short-circuit, so isValidAccountNumber only sees
                // 19-character strings.
                result.add(ValidationError.INVALID_ACCOUNT_NUMBER);
            } else {
                // The suffix is checked only for numbers that already passed the checksum.
                validateSuffix(result, refundAccount.getAccountNumber());
            }

            // Check account name
            if (StringUtils.isEmpty(refundAccount.getAccountName())) {
                // Runs whatever the number check found.
                result.add(ValidationError.INVALID_ACCOUNT_NAME);
            }
        }

        return result;
    }

    private static void validateSuffix(ValidationResult result, String accountNumber) {
        // Only the raw string is passed in, so the groups are matched again; a non-match adds
        // nothing.
        Matcher matcher = ACCOUNT_NUMBER_PATTERN.matcher(accountNumber);

        if (!matcher.matches()) {
            return;
        }

        // Padding to three digits means any suffix value below 100 starts with 0; e.g. 0025 parses
        // to 25 and becomes 025, accepted, while 125 or 1000 stays unpadded and adds the suffix
        // error.
        String accountBranchRef = String.format(Locale.US, "%03d", Integer.parseInt(matcher.group(4)));

        if (accountBranchRef.startsWith("0")) {
            return;
        }

        result.add(ValidationError.INVALID_ACCOUNT_NUMBER_SUFFIX);
    }

    /**
     * BranchRange is a range to a range type.
     * 
     * Maps a specified range of branch numbers to the applicable range type.
     * 
     * This class is immutable once constructed.
     */
    private static class BranchRange {
        /**
         * Both bounds are inclusive when lookupRangeType tests a branch against them.
         */
        public BranchRange(int minValue, int maxValue, RangeType rangeType) {
            this.minValue = minValue;
            this.maxValue = maxValue;

            this.rangeType = rangeType;
        }

        public RangeType getRangeType() {
            return this.rangeType;
        }

        public int getMaxValue() {
            return this.maxValue;
        }

        public int getMinValue() {
            return this.minValue;
        }

        private int minValue;
        private int maxValue;

        private RangeType rangeType;
    }

    /**
     * Holds a modulus and one weight per position of the 18-digit number; validateChecksum reads
     * the weights by index 0 to 17, so the array needs at least 18 entries.
     */
    static class WeightedRule {
        public WeightedRule(int modulus, int... weights) {
            this.modulus = modulus;
            this.weights = weights;
        }

        /**
         * Applies the weight <code>weight</code> to the digit <code>digit</code>
         * 
         * @param digit
         * @param weight
         * @return Weighted digit
         */
        protected int weigh(int digit, int weight) {
            // Plain product; DigitSumRule overrides this to reduce the product to a single digit.
            return digit * weight;
        }

        /**
         * Validates the checksum for a given rule
         * 
         * @param accountGroup
         * @param accountBranch
         * @param account
         * @param accountBranchRef
         * @return True if valid, false otherwise
         */
        public boolean validateChecksum(String accountGroup, String accountBranch, String account, String accountBranchRef) {
            // The arguments must be padded to 2, 4, 8 and 4 digits, as isValidAccountNumber does,
            // so that each index lines up with its weight.
            String accountNumber = accountGroup + accountBranch + account + accountBranchRef;

            int sum = 0;
            for (int i = 0; i < 18; ++i) {
                // Each character is parsed on its own, so a non-digit would throw
                // NumberFormatException.
                int digit = Integer.parseInt(accountNumber.substring(i, i + 1));
                sum += weigh(digit, weights[i]);
            }

            // Example: a rule A sum of 176 leaves 176 % 11 = 0 and passes; 177 would leave 1 and
            // fail.
            return sum % modulus == 0;
        }

        private int modulus;
        private int[] weights;
    }

    /**
     * Weighted rule that reduces each weighted product to the sum of its
     * digits, applied twice.
     */
    static class DigitSumRule extends WeightedRule {
        public DigitSumRule(int modulus, int... weights) {
            super(modulus, weights);
        }

        /**
         * Adds the units digit to the rest of the number divided by ten; e.g. 36 gives 6 + 3 = 9
         * and 70 gives 0 + 7 = 7, while single digits come back unchanged.
         */
        private int reduceDigit(int digit) {
            int lastDigit = digit % 10;
            return (digit >= 10) ? lastDigit + (digit - lastDigit) / 10 : lastDigit;
        }

        @Override
        protected int weigh(int digit, int weight) {
            // Two passes bring any two-digit sum down to one digit: 7 × 7 = 49 reduces to 13 and
            // then 4, while 8 × 3 = 24 gives 6 after one pass and stays 6.
            return reduceDigit(reduceDigit(digit * weight));
        }
    }
}
