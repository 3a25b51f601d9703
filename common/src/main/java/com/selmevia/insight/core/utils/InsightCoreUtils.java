package com.selmevia.insight.core.utils;

/**
 * Reads the parts of a composite media id, institution~collection~uniqueCollection~object~media.
 */
public class InsightCoreUtils {

	private static final String SEPARATOR = "~";

	/** The institution~collection~uniqueCollection part. */
	public static String getCollectionIdFromLunaMediaId(String lunaMediaId) {
		String[] parts = lunaMediaId.split(SEPARATOR);
		// The id needs at least three '~'-separated parts. For example, "inst~12~34~56~78" gives
		// "inst~12~34".
		return parts[0] + SEPARATOR + parts[1] + SEPARATOR + parts[2];
	}

	/** The object part, or -1 when there is no numeric object part. */
	public static long getObjectIdFromLunaMediaId(String lunaMediaId) {
		return numericPart(lunaMediaId, 3);
	}

	/** The media part, or -1 when there is no numeric media part. */
	public static long getMediaIdFromLunaMediaId(String lunaMediaId) {
		return numericPart(lunaMediaId, 4);
	}

	/**
	 * split drops trailing empty parts. So "inst~12~34~56~" has only four parts, and the media
	 * part reads as -1.
	 */
	private static long numericPart(String lunaMediaId, int index) {
		String[] parts = lunaMediaId.split(SEPARATOR);
		if (parts.length <= index) {
			return -1;
		}
		try {
			return Long.parseLong(parts[index]);
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
