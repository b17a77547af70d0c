/*
 * Looks up resource ids by name and type in the app's own package through Resources.getIdentifier.
 * A name that is not found gives 0, as getIdentifier returns.
 */
package com.belvatro.jf.sdk.push.util;

import android.content.Context;

/**
 * 按名称取资源id
 */
public class ResourceUtil {

	public static int getLayoutId(Context ctx, String name) {
		return getIdentifier(ctx, name, "layout");
	}

	public static int getId(Context ctx, String name) {
		return getIdentifier(ctx, name, "id");
	}

	public static int getDrawableId(Context ctx, String name) {
		return getIdentifier(ctx, name, "drawable");
	}

	private static int getIdentifier(Context ctx, String name, String type) {
		return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
	}
}
