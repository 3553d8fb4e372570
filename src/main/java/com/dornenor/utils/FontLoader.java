package com.dornenor.utils;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Maps a font index onto the platform's typefaces. Index 1, the renderers' default, is the bold
 * monospace they start with; any index without a typeface of its own falls back to it.
 */
public final class FontLoader {

	final Context context;

	public FontLoader(Context context) {
		this.context = context;
	}

	public final Typeface loadTypeface(int index) {
		switch (index) {
			case 0: return Typeface.DEFAULT;
			case 2: return Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
			case 3: return Typeface.create(Typeface.SERIF, Typeface.BOLD);
			default: return Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
		}
	}

}
