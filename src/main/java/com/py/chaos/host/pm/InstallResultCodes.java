/*
 * Translates install and delete outcomes between integer codes and text. mapLegacyErrorCode folds
 * another set of codes into this class's constants, and classifyInstallError groups those
 * constants into small category numbers. The name methods render codes and outcomes as strings for
 * messages.
 */
package com.py.chaos.host.pm;

import com.py.chaos.util.StringUtils;

public class InstallResultCodes {
	/**
	 * The constants are private, so callers pass raw ints; installResultName and
	 * classifyInstallError recognise only these ten values.
	 */
	private static final int INSTALL_SUCCEEDED = 1;
	private static final int INSTALL_FAILED_ALREADY_EXISTS = -1;
	private static final int INSTALL_FAILED_INVALID_APK = -2;
	private static final int INSTALL_FAILED_INVALID_URI = -3;
	private static final int INSTALL_FAILED_DUPLICATE_PACKAGE = -5;
	private static final int INSTALL_FAILED_DEXOPT = -11;
	private static final int INSTALL_FAILED_VERSION_DOWNGRADE = -25;
	private static final int INSTALL_PARSE_FAILED_NO_CERTIFICATES = -103;
	private static final int INSTALL_FAILED_INTERNAL_ERROR = -110;
	private static final int INSTALL_FAILED_ABORTED = -115;

	/**
	 * Convert an install result code into a human-readable form.
	 *
	 * @param result
	 *            Result code from installation
	 * @param statusMessage
	 *            An optional status message appended to the result name
	 * @return Human-readable string name and optional status message
	 */
	public static String installResultMessage(int result, String statusMessage) {
		String msg = installResultName(result);
		// With a null statusMessage the result is the name alone; otherwise
		// StringUtils.concatStrings joins the name, ": " and the message.
		if (statusMessage != null) {
			msg = StringUtils.concatStrings(msg, ": ", statusMessage);
		}
		return msg;
	}

	public static String installResultName(int status) {
		switch (status) {
		case INSTALL_SUCCEEDED:
			return "INSTALL_SUCCEEDED";
		case INSTALL_FAILED_ALREADY_EXISTS:
			return "INSTALL_FAILED_ALREADY_EXISTS";
		case INSTALL_FAILED_INVALID_APK:
			return "INSTALL_FAILED_INVALID_APK";
		case INSTALL_FAILED_INVALID_URI:
			return "INSTALL_FAILED_INVALID_URI";
		case INSTALL_FAILED_DUPLICATE_PACKAGE:
			return "INSTALL_FAILED_DUPLICATE_PACKAGE";
		case INSTALL_FAILED_DEXOPT:
			return "INSTALL_FAILED_DEXOPT";
		case INSTALL_FAILED_VERSION_DOWNGRADE:
			return "INSTALL_FAILED_VERSION_DOWNGRADE";
		case INSTALL_FAILED_INTERNAL_ERROR:
			return "INSTALL_FAILED_INTERNAL_ERROR";
		case INSTALL_PARSE_FAILED_NO_CERTIFICATES:
			return "INSTALL_PARSE_FAILED_NO_CERTIFICATES";
		case INSTALL_FAILED_ABORTED:
			return "INSTALL_FAILED_ABORTED";
		default:
			// Unknown codes fall back to their decimal form, for example -20 becomes "-20", so the
			// method never returns null.
			return Integer.toString(status);
		}
	}

	public static final int mapLegacyErrorCode(int legacy) {
		// 0 maps to 1 (INSTALL_SUCCEEDED), and the switch handles the negative codes.
		if (legacy == 0) {
			return 1;
		}

		// Several inputs share an output: -1, -3, -4, -6, -8, -14 and -18 all give -110, and -10
		// and -11 both give -103. Any unlisted value, such as -19 or 5, is returned unchanged.
		switch (legacy) {
		case -1:
			return INSTALL_FAILED_INTERNAL_ERROR;
		case -2:
			return INSTALL_FAILED_ALREADY_EXISTS;
		case -3:
		case -4:
			return INSTALL_FAILED_INTERNAL_ERROR;
		case -5:
			return INSTALL_FAILED_INVALID_URI;
		case -6:
			return INSTALL_FAILED_INTERNAL_ERROR;
		case -7:
			return INSTALL_FAILED_ALREADY_EXISTS;
		case -8:
			return INSTALL_FAILED_INTERNAL_ERROR;
		case -9:
			return INSTALL_FAILED_INVALID_APK;
		case -10:
		case -11:
			return INSTALL_PARSE_FAILED_NO_CERTIFICATES;
		case -12:
			return INSTALL_FAILED_DEXOPT;
		case -13:
			return INSTALL_FAILED_ALREADY_EXISTS;
		case -14:
			return INSTALL_FAILED_INTERNAL_ERROR;
		case -15:
			return INSTALL_FAILED_VERSION_DOWNGRADE;
		case -16:
			return INSTALL_FAILED_DUPLICATE_PACKAGE;
		case -17:
			return INSTALL_FAILED_ABORTED;
		case -18:
			return INSTALL_FAILED_INTERNAL_ERROR;
		default:
			return legacy;
		}
	}

	/**
	 * Groups results as follows: 1 gives 0; -1 and -5 give 5; -2, -3, -11, -25 and -103 give 4;
	 * -115 gives 3; everything else, including -110, gives 1.
	 */
	public static int classifyInstallError(int result) {
		switch (result) {
		case INSTALL_SUCCEEDED:
			/* Installation success */
			return 0;
		case INSTALL_FAILED_ALREADY_EXISTS:
			return 5;
		case INSTALL_FAILED_INVALID_APK:
		case INSTALL_FAILED_INVALID_URI:
		case INSTALL_FAILED_DEXOPT:
		case INSTALL_FAILED_VERSION_DOWNGRADE:
		case INSTALL_PARSE_FAILED_NO_CERTIFICATES:
			return 4;
		case INSTALL_FAILED_ABORTED:
			return 3;
		case INSTALL_FAILED_DUPLICATE_PACKAGE:
			return 5;
		}
		return 1;
	}

	public static int booleanToResultCode(boolean success) {
		// true gives 1 and false gives -1, which installResultName renders as
		// INSTALL_FAILED_ALREADY_EXISTS.
		return success ? INSTALL_SUCCEEDED : -1;
	}

	public static int negatedBooleanToCode(boolean failed) {
		// Inverted sense: failed true gives 0 and false gives 1 (INSTALL_SUCCEEDED). Since 0 is
		// not a named constant, installResultName shows it as "0".
		return failed ? 0 : INSTALL_SUCCEEDED;
	}

	/**
	 * Convert a package deletion outcome into a human-readable form.
	 *
	 * @param result
	 *            Whether the deletion succeeded
	 * @return Human-readable string name
	 */
	public static String deleteResultName(boolean result) {
		return (result ? "DELETE_SUCCEEDED" : "DELETE_FAILED_ABORTED");
	}
}
