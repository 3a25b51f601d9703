package com.talrabex.insight.server;

import java.awt.Dimension;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the outside image server's ImageFile, which can't be had: it holds one media file
 * of one resolution and maps media type codes to the names the mapper writes (-1 is IMAGE).
 */
public class ImageFile {

	private static final List<String> MEDIA_TYPES = Arrays.asList("IMAGE", "BOOK", "AUDIO", "VIDEO", "MISC");

	private final Dimension size;

	private final int resolution;

	private final String url;

	private final int format;

	private final int mediaType;

	public ImageFile(Dimension size, int resolution, String url, int format, int mediaType) {
		this.size = size;
		this.resolution = resolution;
		this.url = url;
		this.format = format;
		this.mediaType = mediaType;
	}

	public String getUrl() {
		return url;
	}

	/** IMAGE gives -1, the other names their place in the list; an unknown name is an error. */
	public static int getMediaTypeToInt(String type) {
		int code = MEDIA_TYPES.indexOf(type);
		if (code < 0) {
			throw new IllegalArgumentException("unknown media type: " + type);
		}
		return code == 0 ? -1 : code;
	}

	public static String getMediaTypeToString(int code) {
		if (code == -1) {
			return MEDIA_TYPES.get(0);
		}
		if (code < 1 || code >= MEDIA_TYPES.size()) {
			throw new IllegalArgumentException("unknown media type code: " + code);
		}
		return MEDIA_TYPES.get(code);
	}
}
