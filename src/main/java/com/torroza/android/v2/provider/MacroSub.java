/*
 * Expands macro tags written as ^{TAG,default} inside a string. LAT and LNG come from the device
 * location, NET from the network type, SD from the session depth, and RID from the ad-server
 * cache. Any other tag, and any tag whose source is missing, is replaced by its default text. Each
 * tag is replaced in place and the buffer is then scanned again from the start until no tag
 * remains.
 */
package com.torroza.android.v2.provider;

import android.location.Location;

import com.torroza.android.DeviceLocation;
import com.torroza.android.TorrozaAdManager;
import com.torroza.android.internal.TorrozaContext;
import com.torroza.android.internal.TorrozaLog;
import com.torroza.android.internal.SessionDepthManager;
import com.torroza.android.rules.RuleMgr;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MacroSub {
	static final String MSV_VERSION = "1";
	
	/**
	 * Group 1 is the upper-case tag name and group 2 is the default text, matched lazily up to the
	 * first '}'. For example, "^{LAT,0}" gives the tag LAT with default "0".
	 */
	static final String WHOLE_REGEX = "\\^\\{([A-Z]+?),(.*?)\\}";
	static Pattern s_pattern = null;
	
	public boolean isMacroSubEnabled() {
		return true; // default true. can be disabled for some provider
	}
	
	public static String macroSub(String str, HashMap<String, String> adserverCache) {
		DeviceLocation loc = TorrozaAdManager.getLocationAwareness();
		Location l = null;
		if (null != loc) {
			l = loc.getLocation();
		}

		Loc myloc = null;
		if (null != l) {
			myloc = new Loc(l.getLatitude(), l.getLongitude());
		}

		return macroSubImpl(str, myloc, adserverCache);
	}
	
	static String macroSubImpl(String str, Loc loc, HashMap<String, String> adserverCache) {
		// ^{SD,x} is replaced by the session depth, reset to 0 above the configured maximum
		int sd = SessionDepthManager.getSessionDepth();
		
		// pattern is compiled once and reused
		if (null == s_pattern) {
			s_pattern = Pattern.compile(WHOLE_REGEX);
		}
		Pattern p = s_pattern;
		
		StringBuffer sb = new StringBuffer(str);
		Matcher m = p.matcher(sb);
		// find(0) resets the matcher and scans from the start after each replacement, because
		// editing the buffer shifts every later offset. Replacement text that itself forms a tag
		// is expanded on a later pass.
		while (m.find(0)) {
			String tag = m.group(1);
			String data = m.group(2);

			// flow: always gather/replace tags one by one within the matcher's loop
			if ("LAT".equals(tag)) {
				if (null != loc) {
					data = "" + loc.lat;
				}
				
			} else if ("LNG".equals(tag)) {
				if (null != loc) {
					data = "" + loc.lng;
				}
				
			} else if ("NET".equals(tag)) {
				data = "" + TorrozaContext.getNetType();

			} else if ("SD".equals(tag)) {
				// For example, a depth of 12 with a maximum of 10 is written as "0".
				if (sd > RuleMgr.getMaxSessionDepth()) {
					sd = 0;
				}
				data = (sd + "");
				
			} else {
				// extract from adserver cache
				if (adserverCache != null) {
					// Only the RID tag reads the cache. RID with no cache entry, and any
					// unrecognised tag, keeps its default text.
					String rid = adserverCache.get("RID");

					if ("RID".equals(tag) && null != rid) {
						data = "" + rid;
					}
				}
			}
			
			if (null == data) {
				data = "";
			}
			
			sb.replace(m.start(), m.end(), data + "");
		}
		
		TorrozaLog.i("string after macro sub: " + sb);
		
		return sb.toString();
	}
	
	public static String getMsvVersion() {
		return MSV_VERSION;
	}

	static class Loc {
		double lat;
		double lng;

		Loc(double lat, double lng) {
			this.lat = lat;
			this.lng = lng;
		}
	}
}
