/*
 * The constructor does all the work and fills public fields that callers read afterwards. The
 * extension is the lowercased text after the last dot of the path's final segment. isValid is
 * false when parsing or classifying threw, and fields set before the throw keep their values.
 */
package com.fenberex.utility;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.fenberex.viewer.BaseConfig;

import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Decides how a link is opened from its URL. Pages (no extension or a page extension) stay in the
 * web view, or go to the outside browser when their host is one of BaseConfig.StreamerSites.
 * Streamable files open at once in an app; any other file is downloaded first.
 */
public class MimeAction
{
	/**
	 * The empty entry means a path with no extension, such as a bare host or /news, counts as a
	 * page.
	 */
	private static final List<String> PAGES = Arrays.asList("", "html", "htm", "xhtml", "shtml", "php", "asp", "aspx", "jsp", "cfm");
	/**
	 * Checked before Android's MimeTypeMap, so these extensions resolve the same on every platform
	 * version.
	 */
	private static final HashMap<String, String> TYPES = new HashMap<String, String>();
	static {
		TYPES.put("mp4", "video/mp4");
		TYPES.put("m4v", "video/mp4");
		TYPES.put("3gp", "video/3gpp");
		TYPES.put("webm", "video/webm");
		TYPES.put("mp3", "audio/mpeg");
		TYPES.put("m4a", "audio/mp4");
		TYPES.put("pdf", "application/pdf");
		TYPES.put("zip", "application/zip");
		TYPES.put("apk", "application/vnd.android.package-archive");
		TYPES.put("png", "image/png");
		TYPES.put("jpg", "image/jpeg");
	}

	public boolean isValid = false;
	public Uri uri = null;
	public String file = "";
	public String extension = "";
	/**
	 * Kept when neither table knows the extension, and the link then counts as downloadable.
	 */
	public String mimeType = "application/octet-stream";
	public boolean useBrowser = false;
	public boolean useExtBrowser = false;
	public boolean downloadable = false;
	public boolean streamable = false;

	public MimeAction(String url)
	{
		try {
			URL parsed = new URL(url);
			isValid = true;
			uri = Uri.parse(url);
			String path = parsed.getPath();
			// lastIndexOf returns -1 when there is no slash, so the whole path is kept; an empty
			// path gives an empty file name and therefore a page.
			file = path.substring(path.lastIndexOf('/') + 1);
			if (file.lastIndexOf('.') >= 0) {
				extension = file.substring(file.lastIndexOf('.') + 1).toLowerCase(Locale.US);
			}
			useBrowser = PAGES.contains(extension);
			if (useBrowser) {
				mimeType = "text/html";
				BaseConfig baseConfig = BaseConfig.getInstance();
				String host = parsed.getHost().toLowerCase(Locale.US);
				if (baseConfig != null && host.length() > 0) {
					for (String site : baseConfig.StreamerSites.toLowerCase(Locale.US).split(",")) {
						useExtBrowser = useExtBrowser || (site.trim().length() > 0 && host.endsWith(site.trim()));
					}
				}
			} else {
				String type = TYPES.get(extension);
				if (type == null) {
					type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
				}
				if (type != null) {
					mimeType = type;
				}
				// Only audio and video types stream. Every other resolved type, including pdf,
				// images and the octet-stream default, is downloaded first.
				streamable = mimeType.startsWith("video/") || mimeType.startsWith("audio/");
				downloadable = !streamable;
			}
		} catch (Exception e) {
			isValid = false;
		}
	}
}
