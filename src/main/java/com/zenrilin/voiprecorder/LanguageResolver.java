/*
 * Keeps a fixed table of languages and answers locale questions from it: which codes and display
 * names the app lists, which listed code best fits the device locale, and whether the device
 * language is flagged or lacks a listed match. Codes and names of listed rows are built lazily
 * into two parallel static arrays by initLocaleTables, which every method reading localeCodes or
 * localeNames calls first. The flag checks read languageTable directly and so also see unlisted
 * rows. The device locale comes from AppContext.getCurrentLocale, table codes become Locale
 * objects through LocaleContextWrapper.toLocale, and a null result just skips that row.
 */
package com.zenrilin.voiprecorder;

import android.content.Context;
import android.util.Base64;

import com.zenrilin.base.AppContext;
import com.zenrilin.base.LocaleContextWrapper;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
Locale resolution for supported languages.
*/
public class LanguageResolver {
	private static final String utf8CharsetName = "UTF-8";

	/**
	 * Number of rows whose first column is non-empty; zero also serves as the "not yet built"
	 * marker tested by initLocaleTables.
	 */
	private static int supportedCount = 0;
	/**
	 * Parallel with localeNames: the same index in both arrays describes the same listed row, in
	 * table order.
	 */
	private static String[] localeCodes = null;
	private static String[] localeNames = null;

	//Columns: listed, locale code, encoded display name, fallback display name, flagged, credits.
	private static final String[][] languageTable = {
		{"", "af", "QWZyaWthYW5zIChBZnJpa2FhbnMp", "Afrikaans", "", ""},
		{"", "sq", "QWxiYW5pYW4gKFNocWlwKQ==", "Albanian", "", ""},
		{"", "am", "QW1oYXJpYyAo4Yqg4Yib4Yit4YqbKQ==", "Amharic", "", ""},
		{"", "ar", "QXJhYmljICjYp9mE2LnYsdio2YrYqSk=", "Arabic", "YES", ""},
		{"", "an", "QXJhZ29uZXNlIChBcmFnb27DqXMp", "Aragonese", "", ""},
		{"", "hy", "QXJtZW5pYW4gKNWA1aHVtdWl1oDVpdW2KQ==", "Armenian", "", ""},
		{"", "az", "QXplcmJhaWphbmkgKEF6yZlyYmF5Y2FuKQ==", "Azerbaijani", "", ""},
		{"", "ba", "QmFzaGtpciAo0JHQsNGI0qHQvtGA0YLRgdCwKQ==", "Bashkir", "", ""},
		{"", "eu", "QmFzcXVlIChFdXNrYXJhKQ==", "Basque", "", ""},
		{"", "be", "QmVsYXJ1c2lhbiAo0LHQtdC70LDRgNGD0YHQutCw0Y8g0LzQvtCy0LAp", "Belarusian", "", ""},
		{"", "bn", "QmVuZ2FsaSAo4Kas4Ka+4KaC4Kay4Ka+KQ==", "Bengali", "YES", ""},
		{"", "bs", "Qm9zbmlhbiAoQm9zYW5za2kp", "Bosnian", "", ""},
		{"", "br", "QnJldG9uIChCcmV6aG9uZWcp", "Breton", "", ""},
		{"", "bg", "QnVsZ2FyaWFuICjQsdGK0LvQs9Cw0YDRgdC60Lgp", "Bulgarian", "", ""},
		{"", "ca", "Q2F0YWxhbiAoQ2F0YWzDoCk=", "Catalan, Valencian", "", ""},
		{"", "zh-rCN", "Q2hpbmVzZSBTaW1wbGlmaWVkICjnroDkvZMp", "Chinese Simplified", "YES", "Alex Example"},
		{"", "zh-rTW", "Q2hpbmVzZSBUcmFkaXRpb25hbCAo57mB6auUKQ==", "Chinese Traditional", "YES", "Robin Example"},
		{"", "cv", "Q2h1dmFzaCAo0KfTkdCy0LDRiNC70LAp", "Chuvash", "", ""},
		{"", "hr", "Q3JvYXRpYW4gKEhydmF0c2tpKQ==", "Croatian", "", ""},
		{"", "cs", "Q3plY2ggKMSMZXNreSk=", "Czech", "", ""},
		{"", "da", "RGFuaXNoIChEYW5zayk=", "Danish", "", ""},
		{"", "nl", "RHV0Y2ggKE5lZGVybGFuZHMp", "Dutch, Flemish", "", ""},
		{"YES", "en", "RW5nbGlzaCAoRW5nbGlzaCk=", "English", "YES", ""},
		{"", "et", "RXN0b25pYW4gKEVlc3RpKQ==", "Estonian", "", ""},
		{"", "fi", "RmlubmlzaCAoU3VvbWkp", "Finnish", "", ""},
		{"", "fr", "RnJlbmNoIChGcmFuw6dhaXMp", "French", "YES", ""},
		{"", "gl", "R2FsaWNpYW4gKEdhbGVnbyk=", "Galician", "", ""},
		{"", "ka", "R2VvcmdpYW4gKOGDpeGDkOGDoOGDl+GDo+GDmuGDmCk=", "Georgian", "", ""},
		{"", "de", "R2VybWFuIChEZXV0c2NoKQ==", "German", "YES", ""},
		{"", "el", "R3JlZWsgKM61zrvOu863zr3Ouc66zqwp", "Modern Greek", "", ""},
		{"", "gu", "R3VqYXJhdGkgKOCql+CrgeCqnOCqsOCqvuCqpOCrgCk=", "Gujarati", "", ""},
		{"", "ht", "SGFpdGlhbiAoS3JlecOybCBBeWlzeWVuKQ==", "Haitian, Haitian Creole", "", ""},
		{"", "ha", "SGF1c2EgKEhhdXNhKQ==", "Hausa", "", ""},
		{"", "iw", "SGVicmV3ICjXoteR16jXmdeqKQ==", "Hebrew", "", ""},
		{"", "hi", "SGluZGkgKOCkueCkv+CkqOCljeCkpuClgCk=", "Hindi", "YES", ""},
		{"", "hu", "SHVuZ2FyaWFuIChNYWd5YXIp", "Hungarian", "", ""},
		{"", "is", "SWNlbGFuZGljICjDjXNsZW5za2Ep", "Icelandic", "", ""},
		{"", "ig", "SWdibyAoQXPhu6Vz4bulIElnYm8p", "Igbo", "", ""},
		{"", "id", "SW5kb25lc2lhbiAoQmFoYXNhIEluZG9uZXNpYSk=", "Indonesian", "", ""},
		{"", "ga", "SXJpc2ggKEdhZWlsZ2Up", "Irish", "", ""},
		{"", "it", "SXRhbGlhbiAoSXRhbGlhbm8p", "Italian", "YES", ""},
		{"", "ja", "SmFwYW5lc2UgKOaXpeacrOiqnik=", "Japanese", "YES", ""},
		{"", "jv", "SmF2YW5lc2UgKEJhc2EgSmF3YSk=", "Javanese", "YES", ""},
		{"", "kn", "S2FubmFkYSAo4LKV4LKo4LON4LKo4LKhKQ==", "Kannada", "", ""},
		{"", "kk", "S2F6YWtoICjSmtCw0LfQsNKbINGC0ZbQu9GWKQ==", "Kazakh", "", ""},
		{"", "km", "S2htZXIgKOGel+GetuGen+GetuGegeGfkuGemOGfguGemik=", "Central Khmer", "", ""},
		{"", "ky", "S2lyZ2hpeiAo0JrRi9GA0LPRi9C30YfQsCk=", "Kirghiz, Kyrgyz", "", ""},
		{"", "ko", "S29yZWFuICjtlZzqta3slrQp", "Korean", "YES", ""},
		{"", "ku", "S3VyZGlzaCAoS3VyZMOuKQ==", "Kurdish", "", ""},
		{"", "lo", "TGFvICjgup7gurLguqrgurLguqXgurLguqcp", "Lao", "", ""},
		{"", "lv", "TGF0dmlhbiAoTGF0dmllxaF1KQ==", "Latvian", "", ""},
		{"", "lt", "TGl0aHVhbmlhbiAoTGlldHV2acWzKQ==", "Lithuanian", "", ""},
		{"", "lb", "THV4ZW1ib3VyZ2lzaCAoTMOrdHplYnVlcmdlc2NoKQ==", "Luxembourgish, Letzeburgesch", "", ""},
		{"", "mk", "TWFjZWRvbmlhbiAo0JzQsNC60LXQtNC+0L3RgdC60Lgp", "Macedonian", "", ""},
		{"", "mg", "TWFsYWdhc3kgKE1hbGFnYXN5KQ==", "Malagasy", "", ""},
		{"", "ms", "TWFsYXkgKEJhaGFzYSBNZWxheXUp", "Malay", "YES", ""},
		{"", "ml", "TWFsYXlhbGFtICjgtK7gtLLgtK/gtL7gtLPgtIIp", "Malayalam", "", ""},
		{"", "mt", "TWFsdGVzZSAoTWFsdGkp", "Maltese", "", ""},
		{"", "mi", "TWFvcmkgKE3EgW9yaSk=", "M\u0101ori", "", ""},
		{"", "mr", "TWFyYXRoaSAo4KSu4KSw4KS+4KSg4KWAKQ==", "Marathi", "YES", ""},
		{"", "ne", "TmVwYWxpICjgpKjgpYfgpKrgpL7gpLLgpYAp", "Nepali", "", ""},
		{"", "nb", "Tm9yd2VnaWFuIEJva23DpWwgKE5vcnNrIGJva23DpWwp", "Norwegian Bokm\u00e5l", "", ""},
		{"", "nn", "Tm9yd2VnaWFuIE55bm9yc2sgKE5vcnNrIG55bm9yc2sp", "Norwegian Nynorsk", "", ""},
		{"", "oc", "T2NjaXRhbiAoT2NjaXRhbik=", "Occitan (after 1500)", "", ""},
		{"", "fa", "UGVyc2lhbiAo2YHYp9ix2LPbjCk=", "Persian (Farsi)", "YES", ""},
		{"", "pl", "UG9saXNoIChQb2xza2kp", "Polish", "", ""},
		{"", "pt-rBR", "UG9ydHVndWVzZSBCcmF6aWwgKFBvcnR1Z3XDqnMp", "Portuguese Brazil", "YES", ""},
		{"", "pt-rPT", "UG9ydHVndWVzZSBQb3J0dWdhbCAoUG9ydHVndcOqcyk=", "Portuguese Portugal", "YES", ""},
		{"", "pa", "UHVuamFiaSAo4Kiq4Kmw4Kic4Ki+4Kis4KmAKQ==", "Panjabi, Punjabi", "", ""},
		{"", "ro", "Um9tYW5pYW4gKFJvbcOibsSDKQ==", "Romanian, Moldavian, Moldovan", "", ""},
		{"", "ru", "UnVzc2lhbiAo0KDRg9GB0YHQutC40Lkp", "Russian", "YES", ""},
		{"", "sr", "U2VyYmlhbiAo0KHRgNC/0YHQutC4KQ==", "Serbian", "", ""},
		{"", "sk", "U2xvdmFrIChTbG92ZW7EjWluYSk=", "Slovak", "", ""},
		{"", "sl", "U2xvdmVuZSAoU2xvdmVuxaHEjWluYSk=", "Slovene", "", ""},
		{"", "so", "U29tYWxpIChBZi1Tb29tYWFsaSk=", "Somali", "", ""},
		{"", "es", "U3BhbmlzaCAoRXNwYcOxb2wp", "Spanish", "YES", ""},
		{"", "su", "U3VuZGFuZXNlIChCYXNhIFN1bmRhKQ==", "Sundanese", "", ""},
		{"", "sw", "U3dhaGlsaSAoS2lzd2FoaWxpKQ==", "Swahili", "", ""},
		{"", "sv", "U3dlZGlzaCAoU3ZlbnNrYSk=", "Swedish", "", ""},
		{"", "tl", "VGFnYWxvZyAoVGFnYWxvZyk=", "Tagalog", "", ""},
		{"", "tg", "VGFqaWsgKNCi0L7St9C40LrToyk=", "Tajik", "", ""},
		{"", "ta", "VGFtaWwgKOCupOCuruCuv+CutOCvjSk=", "Tamil", "YES", ""},
		{"", "tt", "VGF0YXIgKNCi0LDRgtCw0YDRh9CwKQ==", "Tatar", "", ""},
		{"", "te", "VGVsdWd1ICjgsKTgsYbgsLLgsYHgsJfgsYEp", "Telugu", "YES", ""},
		{"", "th", "VGhhaSAo4LmE4LiX4LiiKQ==", "Thai", "", ""},
		{"", "tr", "VHVya2lzaCAoVMO8cmvDp2Up", "Turkish", "YES", ""},
		{"", "uk", "VWtyYWluaWFuICjQo9C60YDQsNGX0L3RgdGM0LrQsCk=", "Ukrainian", "", ""},
		{"", "ur", "VXJkdSAoVXJkxasp", "Urdu", "YES", ""},
		{"", "uz", "VXpiZWsgKE/Ku3piZWtjaGEp", "Uzbek", "", ""},
		{"", "vi", "VmlldG5hbWVzZSAoVGnhur9uZyBWaeG7h3Qp", "Vietnamese", "YES", ""},
		{"", "wa", "V2FsbG9vbiAoV2Fsb24p", "Walloon", "", ""},
		{"", "cy", "V2Vsc2ggKEN5bXJhZWcp", "Welsh", "", ""},
		{"", "fy", "V2VzdGVybiBGcmlzaWFuIChGcnlzayk=", "Western Frisian", "", ""},
		{"", "yi", "WWlkZGlzaCAo15nXmda015PXmdepKQ==", "Yiddish", "", ""},
		{"", "yo", "WW9ydWJhIChZb3LDuWLDoSk=", "Yoruba", "", ""},
		{"", "zu", "WnVsdSAoaXNpWnVsdSk=", "Zulu", "", ""},
	};


	/**
	Determine if the current device language matches one of the listed languages.
	*/
	public static boolean isDeviceLanguageSupported() {
		initLocaleTables();
		int index = -1;
		Locale deviceLocale = AppContext.getCurrentLocale();
		Locale tmpLocale;
		// Only the language part is compared, so a listed code counts whatever its country; index
		// is kept only to signal a hit.
		for (int i = 0; i < localeCodes.length; i ++) {
			tmpLocale = LocaleContextWrapper.toLocale(localeCodes[i], false);
			if (tmpLocale != null && deviceLocale.getLanguage().equals(tmpLocale.getLanguage())) {
				index = i;
				break;
			}
		}
		return index >= 0;
	}


	/**
	Determine if the device language is one of the flagged languages.
	*/
	public static boolean isFlaggedLanguageDevice() {
		boolean flaggedLanguage = false;
		Locale deviceLocale = AppContext.getCurrentLocale();
		// Every row is scanned, listed or not, but only rows whose flag column is non-empty are
		// tested; only its length is checked, so any non-empty text acts like "YES". The first
		// language match ends the scan.
		for (int i = 0; i < languageTable.length; i ++) {
			if (languageTable[i][4].length() != 0) {
				Locale tmpLocale = LocaleContextWrapper.toLocale(languageTable[i][1], false);
				if (tmpLocale != null && deviceLocale.getLanguage().equals(tmpLocale.getLanguage())) {
					flaggedLanguage = true;
					break;
				}
			}
		}
		return flaggedLanguage;
	}


	private static String decodeBase64Utf8(String data) throws IllegalArgumentException, UnsupportedEncodingException {
		// Base64.DEFAULT decoding throws IllegalArgumentException on malformed input, and naming
		// the charset as a string is what brings in UnsupportedEncodingException.
		byte[] b = Base64.decode(data, Base64.DEFAULT);
		String str = new String(b, utf8CharsetName);
		return str;
	}


	private static void initLocaleTables() {
		// The build runs only while supportedCount is zero. A first pass counts listed rows so
		// both arrays get their exact size, and a second pass copies them in table order. With the
		// current table only the English row is listed, so both arrays have length 1.
		if (supportedCount == 0) {
			for (int i = 0; i < languageTable.length; i ++) {
				if (languageTable[i][0].length() > 0) {
					supportedCount ++;
				}
			}
			localeCodes = new String[supportedCount];
			localeNames = new String[supportedCount];
			int addIndex = 0;
			for (int i = 0; i < languageTable.length; i ++) {
				if (languageTable[i][0].length() > 0) {
					localeCodes[addIndex] = languageTable[i][1];
					try {
						localeNames[addIndex] = decodeBase64Utf8(languageTable[i][2]);
					} catch (Exception e) {
						// Any decoding failure falls back to the plain name in column 3, so every
						// slot still gets a name.
						localeNames[addIndex] = languageTable[i][3];
					}
					// addIndex advances only on listed rows, which keeps codes and names aligned.
					addIndex ++;
				}
			}
		}
	}


	/**
	Get currently selected language.
	*/
	public static String getSelectedLanguage(Context context) {
		String lang = AppSettings.getLanguage(context);
		// A missing or empty saved setting means no explicit choice, so the device-based best
		// match is used; a saved code is returned as is, without checking that it is listed.
		if (lang == null || lang.length() == 0) {
			lang = findBestLocaleCode();
		}
		return lang;
	}


	/**
	Get array of locale ids.
	*/
	public static String[] getLocaleCodes() {
		initLocaleTables();
		// Returns the cached array itself, so a change made by a caller is seen by every later
		// caller.
		return localeCodes;
	}


	/**
	Find the listed locale code closest to the device locale, "en" if none matches.
	*/
	public static String findBestLocaleCode() {
		initLocaleTables();
		int index = -1;
		Locale deviceLocale = AppContext.getCurrentLocale();
		Locale tmpLocale;
		// Each language match overwrites index, so with no country match the last match in table
		// order wins, while a country match too stops the scan at once. Example: language matches
		// at 2 and 5 with country only at 2 gives 2; with no country match it gives 5.
		for (int i = 0; i < localeCodes.length; i ++) {
			tmpLocale = LocaleContextWrapper.toLocale(localeCodes[i], false);
			if (tmpLocale != null && deviceLocale.getLanguage().equals(tmpLocale.getLanguage())) {
				index = i;
				if (deviceLocale.getCountry().equals(tmpLocale.getCountry())) {
					break;
				}
			}
		}
		// The "en" default is not checked against the table.
		String bestMatch = "en";
		if (index >= 0) {
			bestMatch = localeCodes[index];
		}
		return bestMatch;
	}


	/**
	Get array of locale names.
	*/
	public static String[] getLocaleNames() {
		initLocaleTables();
		return localeNames;
	}


	/**
	Determine if the device language is flagged but not fully covered by the listed languages.
	*/
	public static boolean needsLanguageFallbackNotice() {
		boolean needsFallback = false;
		boolean langMatch = false;
		boolean langMatchSec = false;
		boolean exactMatch = false;
		boolean exactMatchSec = false;
		Locale deviceLocale = AppContext.getCurrentLocale();
		Locale tmpLocale;
		// Only flagged rows are tested. exactMatchSec marks a country match on any flagged row,
		// langMatchSec a language match on a listed one, exactMatch a country match on a listed
		// one, and langMatch a language match on an unlisted one.
		for (int i = 0; i < languageTable.length; i ++) {
			if (languageTable[i][4].length() != 0) {
				tmpLocale = LocaleContextWrapper.toLocale(languageTable[i][1], false);
				if (tmpLocale != null && deviceLocale.getLanguage().equals(tmpLocale.getLanguage())) {
					if (deviceLocale.getCountry().equals(tmpLocale.getCountry())) {
						exactMatchSec = true;
					}
					if (languageTable[i][0].length() > 0) {
						langMatchSec = true;
						if (deviceLocale.getCountry().equals(tmpLocale.getCountry())) {
							exactMatch = true;
							// Once a listed row matches exactly, both exactMatch and langMatchSec
							// are true, so no later row could change the result.
							break;
						}
					} else {
						langMatch = true;
					}
				}
			}
		}
		// True when the device language matched only unlisted flagged rows, or its country matched
		// a flagged row without a listed exact match. Example: one unlisted flagged row matches by
		// language and no listed row does, so langMatch is true, langMatchSec false, and the
		// result is true.
		if ((langMatch && !langMatchSec) || (exactMatchSec && !exactMatch)) {
			needsFallback = true;
		}
		return needsFallback;
	}


	public static CharSequence getEmptyLabel() {
		return "";
	}
}
