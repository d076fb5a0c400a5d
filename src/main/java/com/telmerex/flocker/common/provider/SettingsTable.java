/*
 * Names the content URI that reaches the provider's settings table.
 */
package com.telmerex.flocker.common.provider;

import android.net.Uri;

public final class SettingsTable {

	public static final Uri CONTENT_URI = Uri
			.parse("content://com.qigame.lock.uefachampionsleague/settings");
}
