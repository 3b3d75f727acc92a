package nz.co.valdevan.mynib.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import nz.co.valdevan.mynib.R;
import nz.co.valdevan.mynib.data.model.ClaimSubmitError;
import nz.co.valdevan.mynib.data.model.ClaimSubmitErrors;

/**
 * Dialogs, intents and the formatting of values shown on screen
 */
public class AppUtils {

    /**
     * Shown in place of a missing or negative amount.
     */
    private static final String PLACEHOLDER = "-";

    /**
     * @return a dialog with the message, the title (skipped when null) and an OK button
     */
    public static AlertDialog createAlertDialog(Context context, String message, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null);
        if (title != null) {
            builder.setTitle(title);
        }
        return builder.create();
    }

    /**
     * @return a builder with the title and the message (the caller adds the buttons)
     */
    public static AlertDialog.Builder createDialog(Context context, String title, String message) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message);
    }

    /**
     * @param text      the dialog text
     * @param isMessage true to show the text as the message, false as the title (e.g. above a list of items)
     * @param addOk     true to add an OK button
     */
    public static AlertDialog.Builder createDialogBuilder(Context context, String text, boolean isMessage, boolean addOk) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (isMessage) {
            builder.setMessage(text);
        } else {
            builder.setTitle(text);
        }
        if (addOk) {
            builder.setPositiveButton(android.R.string.ok, null);
        }
        return builder;
    }

    /**
     * @return a builder telling that the login page could not be loaded
     */
    public static AlertDialog.Builder createLoadErrorDialog(Context context, DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(context)
                .setTitle("Unable to load")
                .setMessage("Unable to load the login page, please check your connection and try again.")
                .setPositiveButton(android.R.string.ok, listener);
    }

    /**
     * @return a builder listing the errors of a rejected claim submission
     */
    public static AlertDialog.Builder buildClaimErrorsDialog(Context context, ClaimSubmitErrors errors) {
        // The server's message is the title when present; otherwise a generic title is used.
        String title = errors != null && errors.getMessage() != null ? errors.getMessage() : "Unable to submit your claim";
        StringBuilder message = new StringBuilder();
        if (errors != null && errors.getErrors() != null) {
            for (ClaimSubmitError error : errors.getErrors()) {
                if (error == null) {
                    continue;
                }
                // Details are preferred, and the field name is used when details are missing.
                // Entries with neither are skipped.
                String text = error.getDetails() != null ? error.getDetails() : error.getField();
                if (text != null) {
                    if (message.length() > 0) {
                        message.append("\n");
                    }
                    message.append(text);
                }
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setPositiveButton(android.R.string.ok, null);
        // With no error text, no message is set, so the dialog shows only the title.
        if (message.length() > 0) {
            builder.setMessage(message.toString());
        }
        return builder;
    }

    /**
     * @return a non-cancelable "Loading..." progress dialog, not shown yet
     */
    public static ProgressDialog createProgressDialog(Context context) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Loading...");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    /**
     * Opens a link in the browser (through a chooser)
     */
    public static void openUrl(Context context, String url) {
        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            Intent pickerIntent = Intent.createChooser(webIntent, context.getString(R.string.chooser_header_link));
            // A context that is not an activity needs FLAG_ACTIVITY_NEW_TASK to start an activity.
            if (!(context instanceof Activity)) {
                pickerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // Any exception from starting the chooser shows the toast instead.
            context.startActivity(pickerIntent);
        } catch (Exception e) {
            Toast.makeText(context, "Your phone cannot open links", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens a downloaded file in a viewer app
     */
    public static void openFile(Context context, File file) {
        // The authority must match the FileProvider declared for the app: the package name plus
        // ".provider".
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, DocumentFiles.getMimeType(file.getName()));
        // Lets the viewer app read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "No app found to open this file", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens an email app with a mail to the insurer and the subject filled in
     */
    public static void sendEmail(Context context, String subject) {
        // ACTION_SENDTO with a mailto URI matches only email apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.contact_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "No email app found", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * @return the value, or the fallback when the value is null or empty
     */
    public static String valueOrDefault(String value, String fallback) {
        return value == null || value.length() == 0 ? fallback : value;
    }

    /**
     * Formats an API date (yyyy-MM-dd, optionally followed by a time) for display
     *
     * @return the display date, or null if the date is missing or can't be parsed
     */
    public static String formatDate(String apiDate) {
        // Fewer than 10 characters cannot hold yyyy-MM-dd.
        if (apiDate == null || apiDate.length() < 10) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(DateParser.API_DATE_PATTERN, Locale.US);
        // Strict parsing: an out-of-range day or month fails instead of rolling over.
        format.setLenient(false);
        try {
            // Only the first 10 characters are parsed, so a trailing time is ignored.
            return formatDate(format.parse(apiDate.substring(0, 10)));
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Formats a date for display (the pattern DateParser parses)
     */
    public static String formatDate(Date date) {
        return DateParser.formatDate(date, DateParser.DISPLAY_DATE_PATTERN);
    }

    /**
     * Formats an amount for display, e.g. $1234.56 (a placeholder for a missing or negative amount).
     * No grouping: ClaimStep3Fragment checks the amount field's text, less the "$", as a plain number.
     */
    public static String formatAmount(BigDecimal amount) {
        if (amount == null || amount.signum() < 0) {
            return PLACEHOLDER;
        }
        // Locale.US symbols keep the decimal point a dot on any device locale. Rounding is
        // half-even, e.g. 2.345 gives $2.34 and 1234.5 gives $1234.50.
        return new DecimalFormat("$0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(amount);
    }

    /**
     * Formats an amount for the API: plain, two decimals (e.g. 1234.50)
     */
    public static String formatApiAmount(BigDecimal amount) {
        if (amount == null) {
            return null;
        }
        // Rounds half up, e.g. 2.345 gives 2.35. toPlainString never uses exponent notation.
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Parses an amount typed on screen ($, commas and spaces are ignored)
     *
     * @return the amount, BigDecimal.ZERO if the text is empty or invalid
     */
    public static BigDecimal parseAmount(String text) {
        if (text == null) {
            return BigDecimal.ZERO;
        }
        // e.g. "$1,234.50" becomes "1234.50".
        String plain = text.replace("$", "").replace(",", "").replace(" ", "");
        try {
            // A leading minus parses, so "-5" gives -5. Only text that is not a number falls back
            // to zero.
            return plain.length() > 0 ? new BigDecimal(plain) : BigDecimal.ZERO;
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Splits a policy number into groups of four characters, e.g. 4001-2345
     */
    public static String formatPolicyNumber(String number, String separator) {
        // A null number or separator returns the number unchanged.
        if (number == null || separator == null) {
            return number;
        }
        StringBuilder formatted = new StringBuilder();
        // The last group may be shorter, e.g. 400123456 with "-" gives 4001-2345-6.
        for (int i = 0; i < number.length(); i += 4) {
            if (i > 0) {
                formatted.append(separator);
            }
            formatted.append(number.substring(i, Math.min(i + 4, number.length())));
        }
        return formatted.toString();
    }

    /**
     * Formats a file size, e.g. 512 B, 12.3 KB, 1.5 MB
     */
    public static String formatFileSize(long bytes) {
        // Binary units: 1536 bytes gives 1.5 KB, and 1023 gives 1023 B.
        if (bytes < 1024) {
            return String.format(Locale.US, "%d B", bytes);
        } else if (bytes < 1024 * 1024) {
            return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        }
        return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    /**
     * @return the text shown for an account number mask, e.g. XX-XXXX for ##-####
     */
    public static String formatMask(String mask) {
        // Every # becomes X. Other characters, such as the dash, stay.
        return mask.replace('#', 'X');
    }

    public static String getDocumentNoun(int count) {
        // Singular only for exactly 1, so 0 gives "documents".
        return count == 1 ? "document" : "documents";
    }

    public static String getItemNoun(int count) {
        return count == 1 ? "item" : "items";
    }

    public static int dpToPx(Context context, int dp) {
        // Rounded to the nearest pixel, e.g. 10 dp at density 2.625 gives 26.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view == null) {
            // Without a focused view, the decor view's window token is used so the keyboard still
            // closes.
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void scrollToBottom(final ScrollView scrollView) {
        // Posted so the scroll runs after pending layout, when the new content's height is known.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }
}
