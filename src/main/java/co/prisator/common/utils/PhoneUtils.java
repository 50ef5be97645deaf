/*
 * Normalizes and formats phone numbers with libphonenumber, and counts how often numbers appear in
 * the device's SMS store. The public number methods go through formatNumber. It checks the input
 * with validateNumber, retrying once with a leading '+', then parses it and formats it as E.164 or
 * international, returning null on any failure. The region defaults to the default Locale's
 * country. The SMS scan runs once and caches its counts in a static map shared by all later calls.
 */
package co.prisator.common.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

public class PhoneUtils {

    private static final org.slf4j.Logger Log = LoggerFactory.getLogger(PhoneUtils.class);

    public static String getNormalizedNumber(String number, String countryCode) {
        // E164 output is '+', the calling code and the national digits with no separators;
        // INTERNATIONAL adds spacing and grouping.
        return formatNumber(number, countryCode, PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    public static String getNormalizedNumber(String number) {
        return getNormalizedNumber(number, Locale.getDefault().getCountry());
    }

    public static String getLineNumber(Context context) {
        final TelephonyManager telephony =
            (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // null when no telephony service is available; getLine1Number may itself return null when
        // the line number is unknown.
        return (telephony != null) ? telephony.getLine1Number() : null;
    }

    public static String getNormalizedLineNumber(Context context) {
        return getNormalizedNumber(getLineNumber(context));
    }

    public static boolean supportsTelephony(Context context) {
        // true only when a line number is actually reported.
        return getLineNumber(context) != null;
    }

    public static String getFormattedNumber(String number, String countryCode) {
        return formatNumber(number, countryCode, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
    }

    public static String getFormattedNumber(String number) {
        return getFormattedNumber(number, Locale.getDefault().getCountry());
    }

    public static Map<String, Integer> getMostFrequentSMSContacts(Context context, int limit) {
        return getMostFrequentPhoneContacts(context, limit, Uri.parse("content://sms/"), "address");
    }

    /**
     * Null until the first scan; after that every call gets this same map back.
     */
    private static Map<String, Integer> _frequentPhoneContacts;

    private static Map<String, Integer> getMostFrequentPhoneContacts(Context context, int limit, Uri contactsUri, String addressField) {
        // Scanned once and cached for later calls
        if (_frequentPhoneContacts == null) {
            _frequentPhoneContacts = getFrequentPhoneContacts(context, contactsUri, addressField);
        }
        return _frequentPhoneContacts;
    }

    private static Map<String, Integer> getFrequentPhoneContacts(Context context, Uri contactsUri, String addressField) {
        Log.info("scanning frequent contacts");

        String[] projection = new String[]{addressField};
        // Sorted newest first, so the 200-address cap below counts the most recent messages; a
        // null cursor gives an empty map.
        Cursor cursor = context.getContentResolver().query(contactsUri,
                projection, null, null, "date DESC");

        Map<String, Integer> addresses = new HashMap<String, Integer>();

        if (null == cursor) {
            return addresses;
        }

        // For counting failed numbers
        int failed = 0;

        try {
            int column_add = cursor.getColumnIndex(addressField);

            // Process at most the 200 most recent addresses
            int limit = 200;
            int index = 0;

            Stopwatch.start("GET_PHONE_SMS_CONTACTS");
            // Only addresses that normalize count toward the cap. Null addresses are skipped, and
            // failed ones are skipped and tallied, without counting. For example, the addresses A,
            // A, B after normalization give {A=2, B=1}.
            while (cursor.moveToNext() && index < limit) {
                final String addr = cursor.getString(column_add);
                if (addr != null) {
                    final String normalized = PhoneUtils.getNormalizedNumber(addr);
                    if (null == normalized) {
                        failed++;
                        continue;
                    }
                    index++;
                    Integer num = addresses.get(normalized);
                    if (null == num) {
                        num = 0;
                    }

                    addresses.put(normalized, num + 1);
                }
            }

        } catch (SQLiteException e) {
            // Counts gathered before the error are kept and returned.
            Log.warn("Error getting frequent phone contacts", e);
        } finally {
            cursor.close();
        }

        // Timing and the failure count are logged after the cursor is closed, including when the
        // scan ended early on SQLiteException.
        Stopwatch.log("GET_PHONE_SMS_CONTACTS", "scanned frequent contacts with " + failed + " failed numbers");
        Stopwatch.stop("GET_PHONE_SMS_CONTACTS");

        return addresses;
    }

    private static String formatNumber(String number, String countryCode, PhoneNumberUtil.PhoneNumberFormat format) {
        // Null or empty input yields null without calling libphonenumber.
        if (number == null || countryCode == null) {
            return null;
        }

        if (number.length() == 0) {
            return null;
        }

        // A number that already starts with its country calling code, written without '+', fails
        // under a different default region but can pass once '+' marks it as international; the
        // '+' version is then the one parsed below.
        if (!validateNumber(number, countryCode)) {
            // Try with prepending a plus sign
            number = "+" + number;
            if (!validateNumber(number, countryCode)) {
                Log.debug("Failed to validate: " + number + " " + countryCode);
                return null;
            }
        }

        try {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(number, countryCode);
            String result;
            if (phoneNumber.getNationalNumber() == 0 && phoneNumber.hasRawInput() && phoneNumber.getRawInput().length() > 0) {
                result = phoneNumber.getRawInput();
            } else {

                StringBuilder formattedNumber = new StringBuilder(20);

                formattedNumber.setLength(0);

                // Significant number, grouped by the region's pattern for the format, with the
                // extension and the calling code prefix that the format asks for.
                phoneUtil.format(phoneNumber, format, formattedNumber);


                result = formattedNumber.toString();
            }

            // Results shorter than 7 characters are logged with a stack trace to show the caller,
            // but they are still returned.
            if (result.length() < 7) {
                Log.warn("Rejecting phone number that is too short: " + result, new Throwable());
            }

            return result;

        } catch (NumberParseException e) {
            Log.warn("Failed to parse: " + number + " " + countryCode, e);
        } catch (Throwable t) {
            Log.warn("Failed to parse: " + number + " " + countryCode, t);
        }

        // Reached only after a parse error or other exception, and then the result is null.
        return null;
    }

    private static boolean validateNumber(String number, String countryCode) {

        if (number == null || countryCode == null) {
            return false;
        }

        // Trimming affects only this check; formatNumber parses its own untrimmed string.
        number = number.trim();

        if (number.isEmpty()) {
            return false;
        }

        // Only a leading digit, '+' or '(' goes on to libphonenumber; any other first character,
        // such as a letter or '-', is rejected without parsing.
        if (Character.isDigit(number.charAt(0))) {
            // Let libphone determine validity
        } else if (number.charAt(0) == '+') {
            // International format, let libphone determine validity
        } else if (number.charAt(0) == '(') {
            // Let libphone determine validity
        } else {
            return false;
        }

        try {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(number, countryCode);

            // Make sure the number is valid

            // find the region for the calling code
            int countryCallingCode = phoneNumber.getCountryCode();
            // The region is resolved from the parsed calling code. No region leaves regionCode
            // null after a warning, one region is used directly, and several regions sharing a
            // code (as calling code 1 does) are narrowed using the number itself.
            List<String> regionCodes = phoneUtil.getRegionCodesForCountryCode(countryCallingCode);

            String regionCode = null;
            if (regionCodes.isEmpty()) {
                String nationalNumber = phoneUtil.getNationalSignificantNumber(phoneNumber);
                Logger logger = Logger.getLogger(PhoneNumberUtil.class.getName());
                Level level = Level.WARNING;
                String valueOf = String.valueOf(String.valueOf(nationalNumber));
                // Writes the same warning text through PhoneNumberUtil's java.util.logging logger
                // rather than slf4j.
                logger.log(level, new StringBuilder(valueOf.length() + 54).append("Missing/invalid country_code (").append(countryCallingCode).append(") for number ").append(valueOf).toString());

            } else if (regionCodes.size() == 1) {

                regionCode = regionCodes.get(0);

            } else {

                regionCode = phoneUtil.getRegionCodeForNumber(phoneNumber);

            }

            // look up the metadata for the region, and check the national number against it; the
            // number's calling code must be the region's, except for "001".
            return phoneUtil.isValidNumberForRegion(phoneNumber, regionCode);

        } catch (NumberParseException e) {
            // Any parse error or exception is logged at debug level, and the number counts as
            // invalid.
            Log.debug("Phone number " + number + " failed validation", e);
        } catch (Throwable t) {
            Log.debug("Phone number " + number + " failed validation", t);
        }

        return false;
    }
}
