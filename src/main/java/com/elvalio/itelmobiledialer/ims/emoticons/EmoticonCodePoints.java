/*
 * getCodePoints builds a fresh array for a page on every call, from one or two inclusive ranges;
 * getLabel takes that array's first element.
 */
package com.elvalio.itelmobiledialer.ims.emoticons;

/**
 * The emoticons of each keyboard page, as Unicode code points, and the emoticon its tab shows.
 */
public final class EmoticonCodePoints {

	/** The code points of the page, from the Unicode emoji blocks of its kind. */
	public static int[] getCodePoints(EmoType type) {
		switch (type) {
			case SMILEYS:
				// Both ends are included: this page holds 0x1F64F - 0x1F600 + 1 = 80 code points.
				return range(0x1F600, 0x1F64F);
			case NATURE:
				// Two ranges joined in this order: 33 code points, then 21, 54 in all.
				return concat(range(0x1F300, 0x1F320), range(0x1F330, 0x1F344));
			case TOOL:
				return range(0x1F4BB, 0x1F4DA);
			case GAMES:
				return range(0x1F3A0, 0x1F3CA);
			case FOOD:
				return range(0x1F345, 0x1F37C);
			case VEHICLE:
				return range(0x1F680, 0x1F6C5);
			case ORGAN_AND_ACCESSORIES:
				return range(0x1F440, 0x1F47F);
			case JANOARS:
				return range(0x1F400, 0x1F43F);
			case CLOCKS:
				return range(0x1F550, 0x1F567);
			case TOKENS_AND_ART:
				return range(0x1F380, 0x1F393);
			// SYMBOL, and any value added to EmoType without its own case, lands here.
			default:
				return range(0x1F500, 0x1F53D);
		}
	}

	/** The first emoticon of the page, shown on its tab. */
	public static String getLabel(EmoType type) {
		return EmoticonGridFragment.codePointToString(getCodePoints(type)[0]);
	}

	private static int[] range(int first, int last) {
		// last must not be below first, or the size is negative and the allocation throws.
		int[] codePoints = new int[last - first + 1];
		for (int i = 0; i < codePoints.length; i++) {
			codePoints[i] = first + i;
		}
		return codePoints;
	}

	private static int[] concat(int[] a, int[] b) {
		int[] all = new int[a.length + b.length];
		System.arraycopy(a, 0, all, 0, a.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}
}
