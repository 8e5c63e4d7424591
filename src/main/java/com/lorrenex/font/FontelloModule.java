package com.lorrenex.font;

import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconFontDescriptor;

/**
 * Iconify font of the app's own icons (assets/fontello.ttf), used as {fe-spin1} (Taobao shop)
 * and {fe-spin2} (Tmall shop) in IconTextViews.
 */
public class FontelloModule implements IconFontDescriptor {

	@Override
	public String ttfFileName() {
		return "fontello.ttf";
	}

	@Override
	public Icon[] characters() {
		return FontelloIcons.values();
	}

	public enum FontelloIcons implements Icon {
		fe_spin1('\u21bb'),
		fe_spin2('\u21ba');

		private final char character;

		FontelloIcons(char character) {
			this.character = character;
		}

		@Override
		public String key() {
			return name().replace('_', '-');
		}

		@Override
		public char character() {
			return character;
		}
	}
}
