/*
 * Each value is mapped to its code points in EmoticonCodePoints; SYMBOL takes that mapping's
 * default branch.
 */
package com.elvalio.itelmobiledialer.ims.emoticons;

/**
 * The pages of the emoticon keyboard, in the order their tabs and pages are shown.
 */
public enum EmoType {
	SMILEYS, NATURE, TOOL, GAMES, FOOD, VEHICLE, ORGAN_AND_ACCESSORIES, JANOARS, CLOCKS, TOKENS_AND_ART, SYMBOL
}
