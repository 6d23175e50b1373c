/*
 * Turns plain chat text into HTML for display: it escapes &, <, > and double quotes, replaces
 * named tokens such as "(heart)" with image tags, then replaces short emoticons, newlines, web
 * links and the free-minutes marker. Each of the two passes pairs a case-insensitive alternation
 * pattern, which finds candidates, with a map keyed in lowercase, which supplies the replacement;
 * a match with no map entry is left as text. Matches are collected as start and end offsets in a
 * TreeMap, with their replacements in a list, then spliced in from the last to the first. All
 * state is static and filled once by the static initializers.
 */
package com.zalrebex.wizzy.text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmileyParser {
	/**
	 * Built in the last static block from the same tokens as the keys of namedSmileys, and both
	 * must change together: a token only in the pattern is matched but left as text, and a key
	 * only in the map is never matched.
	 */
	static Pattern namedSmileyPattern;
	/**
	 * Keys are lowercase because lookups lowercase the matched text, so a match of "(HEART)" finds
	 * the "(heart)" entry.
	 */
	static Map<String, String> namedSmileys = new HashMap<String, String>();
	static {
		namedSmileys.put("(!)", "<img src=\"wow_smile\"\\>");
		namedSmileys.put("(devil)", "<img src=\"devil_smile\"\\>");
		namedSmileys.put("(shit)", "<img src=\"shit_smile\"\\>");
		namedSmileys.put("(bug)", "<img src=\"bug_smile\"\\>");

		namedSmileys.put("(alien)", "<img src=\"alien2_smile\"\\>");
		namedSmileys.put("(cards)", "<img src=\"card_smile\"\\>");
		namedSmileys.put("(bike)", "<img src=\"bike_smile\"\\>");
		namedSmileys.put("(car)", "<img src=\"car_smile\"\\>");
		namedSmileys.put("(van)", "<img src=\"car2_smile\"\\>");

		namedSmileys.put("(cocktail)", "<img src=\"martini_smile\"\\>");
		namedSmileys.put("(ice_cream)", "<img src=\"ice_cream_smile\"\\>");
		namedSmileys.put("(wine)", "<img src=\"wine_smile\"\\>");
		namedSmileys.put("(rainbow)", "<img src=\"rainbow_smile\"\\>");
		namedSmileys.put("(earth)", "<img src=\"eart_smile\"\\>");

		namedSmileys.put("(cloudy)", "<img src=\"sun_cloud_smile\"\\>");
		namedSmileys.put("(sunny)", "<img src=\"sun_smile\"\\>");
		namedSmileys.put("(cactus)", "<img src=\"cactus_smile\"\\>");
		namedSmileys.put("(palma)", "<img src=\"beach_smile\"\\>");

		namedSmileys.put("(grleaf)", "<img src=\"plant_smile\"\\>");
		namedSmileys.put("(leaf)", "<img src=\"plant2_smile\"\\>");
		namedSmileys.put("(flower)", "<img src=\"flower_smile\"\\>");
		namedSmileys.put("(rose)", "<img src=\"rouse_smile\"\\>");
		namedSmileys.put("(pizza)", "<img src=\"pizza_smile\"\\>");

		namedSmileys.put("(cherry)", "<img src=\"chery_smile\"\\>");
		namedSmileys.put("(apple)", "<img src=\"apple_smile\"\\>");
		namedSmileys.put("(gralien)", "<img src=\"alien_smile\"\\>");
		namedSmileys.put("(ball)", "<img src=\"ball_smile\"\\>");

		namedSmileys.put("(dog)", "<img src=\"dog_smile\"\\>");
		namedSmileys.put("(cat)", "<img src=\"cat_smile\"\\>");
		namedSmileys.put("(nolisten)", "<img src=\"monkey_smile\"\\>");
		namedSmileys.put("(notell)", "<img src=\"monkey2_smile\"\\>");
		namedSmileys.put("(nosee)", "<img src=\"monkey3_smile\"\\>");

		namedSmileys.put("(together)", "<img src=\"togeder_smile\"\\>");
		namedSmileys.put("(family)", "<img src=\"famely_smile\"\\>");
		namedSmileys.put("(beer)", "<img src=\"bear_smile\"\\>");
		namedSmileys.put("(music)", "<img src=\"music_smile\"\\>");

		namedSmileys.put("(snail)", "<img src=\"snail_smile\"\\>");
		namedSmileys.put("(ham)", "<img src=\"hamburger_smile\"\\>");
		namedSmileys.put("(ox)", "<img src=\"stop_smile\"\\>");
		namedSmileys.put("(rein)", "<img src=\"rain_smile\"\\>");
		namedSmileys.put("(lamp)", "<img src=\"lamp_smile\"\\>");

		namedSmileys.put("(leter)", "<img src=\"mail_smile\"\\>");
		namedSmileys.put("(coffee)", "<img src=\"cup_smile\"\\>");
		namedSmileys.put("(phone)", "<img src=\"mobile_smile\"\\>");
		namedSmileys.put("(lips)", "<img src=\"kiss2_smile\"\\>");
		namedSmileys.put("(bheart)", "<img src=\"broken_heart_smile\"\\>");
		namedSmileys.put("(heart)", "<img src=\"heart_smile\"\\>");
		namedSmileys.put("(power)", "<img src=\"hand_power_smile\"\\>");
		namedSmileys.put("(v)", "<img src=\"hand_victory_smile\"\\>");
		namedSmileys.put("(stop)", "<img src=\"hand_stop_smile\"\\>");
		namedSmileys.put("(ok)", "<img src=\"hand_ok_smile\"\\>");
		namedSmileys.put("(handshake)", "<img src=\"hand_deal_smile\"\\>");

		namedSmileys.put("(like)", "<img src=\"hand_like_smile\"\\>");
		namedSmileys.put("(dislike)", "<img src=\"hand_dislike_smile\"\\>");

		namedSmileys.put("(ghost)", "<img src=\"ghost_smile\"\\>");
		namedSmileys.put("(cold)", "<img src=\"frozen_smile\"\\>");
		namedSmileys.put("(angry_blue)", "<img src=\"angree_blue_smile\"\\>");
		namedSmileys.put("(boom)", "<img src=\"boom_smile\"\\>");

		namedSmileys.put("(angry_sik)", "<img src=\"angre_sik_smile\"\\>");
		namedSmileys.put("(puke)", "<img src=\"puke_smile\"\\>");
		namedSmileys.put("(ninja)", "<img src=\"ninja_smile\"\\>");
		namedSmileys.put("(angry)", "<img src=\"angree_smile\"\\>");

		namedSmileys.put("(stareye)", "<img src=\"stareye_smile\"\\>");
		namedSmileys.put("(clown)", "<img src=\"clawn_smile\"\\>");
		namedSmileys.put("(wow)", "<img src=\"bigeye_smile\"\\>");
		namedSmileys.put("(headset)", "<img src=\"intro_smile\"\\>");
		namedSmileys.put("(kissed)", "<img src=\"bliss_smile\"\\>");

		namedSmileys.put("(hypnos)", "<img src=\"dizziness_smile\"\\>");
		namedSmileys.put("(nerd)", "<img src=\"smart_smile\"\\>");
		namedSmileys.put("(sweat)", "<img src=\"sweat_smile\"\\>");
		namedSmileys.put("(sweat)", "<img src=\"sweat_smile\"\\>");
		namedSmileys.put("(chrp)", "<img src=\"hendtrail_smile\"\\>");

		namedSmileys.put("(sing)", "<img src=\"whistle_smile\"\\>");
		namedSmileys.put("(yawn)", "<img src=\"yawn_smile\"\\>");
		namedSmileys.put("(kiss)", "<img src=\"kiss_smile\"\\>");
		namedSmileys.put("(zzz)", "<img src=\"sleep_smile\"\\>");

		namedSmileys.put("(scream)", "<img src=\"fear_smile\"\\>");
		namedSmileys.put("(evil)", "<img src=\"evil_smile\"\\>");
		namedSmileys.put("(hmm)", "<img src=\"wondering_smile\"\\>");
		namedSmileys.put("(toosad)", "<img src=\"sob_smile\"\\>");
		namedSmileys.put("(sad)", "<img src=\"dull_smile\"\\>");
		namedSmileys.put("(dp)", "<img src=\"wink2_smile\"\\>");

		namedSmileys.put("(rolf)", "<img src=\"happytear_smile\"\\>");
		namedSmileys.put("(rofi)", "<img src=\"happytear_smile\"\\>");
		namedSmileys.put("(smile)", "<img src=\"hahaha_smile\"\\>");
	}

	/**
	 * Keys are in escaped form, since appendHtml escapes before matching: a typed "<3" is matched
	 * as "&lt;3". The link key is the regex text itself, fetched by that exact string to get the
	 * anchor template, while the free-minutes key is the literal text users type.
	 */
	static Map<String, String> emoticonSmileys = new HashMap<String, String>();

	static {
		emoticonSmileys.put("|D", "<img src=\"hehe_smile\"\\>");
		emoticonSmileys.put(";|(", "<img src=\"underblack_smile\"\\>");
		emoticonSmileys.put("&lt;?", "<img src=\"question_smile\"\\>");
		emoticonSmileys.put("o)", "<img src=\"angel_smile\"\\>");
		emoticonSmileys.put("|d", "<img src=\"hehe_smile\"\\>");
		emoticonSmileys.put("&lt;3", "<img src=\"inlove_smile\"\\>");
		emoticonSmileys.put("$)", "<img src=\"money_smile\"\\>");
		emoticonSmileys.put("b|", "<img src=\"cool_smile\"\\>");
		emoticonSmileys.put(";|)", "<img src=\"happy_smile\"\\>");
		emoticonSmileys.put(";)", "<img src=\"wink_smile\"\\>");
		emoticonSmileys.put(";p", "<img src=\"cheky_wink_smile\"\\>");
		emoticonSmileys.put(";(", "<img src=\"hmm_smile\"\\>");

		// A newline becomes a line-break tag through the "\n" alternative of emoticonPattern.
		emoticonSmileys.put("\n", "<br/>");

		// The $0 placeholders are filled by String.replace in appendHtml, not by a regex
		// replacement, and the link keeps the case it was typed in.
		emoticonSmileys.put("(?:ht|f)tp://\\S+(?<![!.?])", "<a href=\"$0\">$0</a>");
		emoticonSmileys.put("#[freeminutes]*", "<a href=\"minutes\">GET MORE</a>");

		emoticonSmileys.put(":p", "<img src=\"cheeky_smile\"\\>");
		emoticonSmileys.put(":d", "<img src=\"laugh_smile\"\\>");
		emoticonSmileys.put(":x", "<img src=\"cant_talk_smile\"\\>");
		emoticonSmileys.put(":o", "<img src=\"surprised_smile\"\\>");
		emoticonSmileys.put(":)", "<img src=\"smile_smile\"\\>");
		emoticonSmileys.put(":$", "<img src=\"shy_smile\"\\>");
		emoticonSmileys.put(":(", "<img src=\"sad_smile\"\\>");
		emoticonSmileys.put(":s", "<img src=\"worried_smile\"\\>");
		emoticonSmileys.put(":'(", "<img src=\"cry_smile\"\\>");
		emoticonSmileys.put(":|", "<img src=\"speechless_smile\"\\>");

	}

	static Pattern emoticonPattern;

	static {
		// Each alternative is wrapped in a capturing group, but appendHtml reads only group(), the
		// whole match, never the numbered groups.
		StringBuilder namedChain = new StringBuilder();
		StringBuilder emoticonChain = new StringBuilder();

		namedChain.append("(\\(!\\))|");
		namedChain.append("(\\(devil\\))|");
		namedChain.append("(\\(shit\\))|");
		namedChain.append("(\\(bug\\))|");

		namedChain.append("(\\(alien\\))|");
		namedChain.append("(\\(cards\\))|");
		namedChain.append("(\\(bike\\))|");
		namedChain.append("(\\(car\\))|");
		namedChain.append("(\\(van\\))|");

		namedChain.append("(\\(cocktail\\))|");
		namedChain.append("(\\(ice_cream\\))|");
		namedChain.append("(\\(wine\\))|");
		namedChain.append("(\\(rainbow\\))|");
		namedChain.append("(\\(earth\\))|");

		namedChain.append("(\\(cloudy\\))|");
		namedChain.append("(\\(sunny\\))|");
		namedChain.append("(\\(cactus\\))|");
		namedChain.append("(\\(palma\\))|");

		namedChain.append("(\\(grleaf\\))|");
		namedChain.append("(\\(leaf\\))|");
		namedChain.append("(\\(flower\\))|");
		namedChain.append("(\\(rose\\))|");
		namedChain.append("(\\(pizza\\))|");
		namedChain.append("(\\(cherry\\))|");
		namedChain.append("(\\(apple\\))|");
		namedChain.append("(\\(gralien\\))|");
		namedChain.append("(\\(ball\\))|");

		namedChain.append("(\\(dog\\))|");
		namedChain.append("(\\(cat\\))|");
		namedChain.append("(\\(nolisten\\))|");
		namedChain.append("(\\(notell\\))|");
		namedChain.append("(\\(nosee\\))|");

		namedChain.append("(\\(together\\))|");
		namedChain.append("(\\(family\\))|");
		namedChain.append("(\\(beer\\))|");

		namedChain.append("(\\(music\\))|");
		namedChain.append("(\\(snail\\))|");
		namedChain.append("(\\(ham\\))|");
		namedChain.append("(\\(ox\\))|");
		namedChain.append("(\\(rein\\))|");
		namedChain.append("(\\(lamp\\))|");

		namedChain.append("(\\(leter\\))|");
		namedChain.append("(\\(coffee\\))|");
		namedChain.append("(\\(phone\\))|");
		namedChain.append("(\\(lips\\))|");
		namedChain.append("(\\(bheart\\))|");
		namedChain.append("(\\(heart\\))|");
		namedChain.append("(\\(power\\))|");
		namedChain.append("(\\(v\\))|");
		namedChain.append("(\\(stop\\))|");
		namedChain.append("(\\(ok\\))|");
		namedChain.append("(\\(handshake\\))|");

		namedChain.append("(\\(like\\))|");
		namedChain.append("(\\(dislike\\))|");

		namedChain.append("(\\(ghost\\))|");
		namedChain.append("(\\(cold\\))|");
		namedChain.append("(\\(angry_blue\\))|");
		namedChain.append("(\\(boom\\))|");

		namedChain.append("(\\(angry_sik\\))|");
		namedChain.append("(\\(puke\\))|");
		namedChain.append("(\\(ninja\\))|");
		namedChain.append("(\\(angry\\))|");

		namedChain.append("(\\(stareye\\))|");
		namedChain.append("(\\(clown\\))|");
		namedChain.append("(\\(wow\\))|");
		namedChain.append("(\\(headset\\))|");
		namedChain.append("(\\(kissed\\))|");

		namedChain.append("(\\(hypnos\\))|");
		namedChain.append("(\\(nerd\\))|");
		namedChain.append("(\\(sweat\\))|");
		namedChain.append("(\\(sweat\\))|");
		namedChain.append("(\\(chrp\\))|");

		namedChain.append("(\\(sing\\))|");
		namedChain.append("(\\(yawn\\))|");
		namedChain.append("(\\(kiss\\))|");
		namedChain.append("(\\(zzz\\))|");

		namedChain.append("(\\(scream\\))|");
		namedChain.append("(\\(evil\\))|");
		namedChain.append("(\\(hmm\\))|");
		namedChain.append("(\\(toosad\\))|");
		namedChain.append("(\\(sad\\))|");
		namedChain.append("(\\(dp\\))|");
		namedChain.append("(\\(rolf\\))|");
		namedChain.append("(\\(rofi\\))|");
		namedChain.append("(\\(smile\\))|");

		emoticonChain.append("(\\|D)|");
		emoticonChain.append("(;\\|\\()|");
		emoticonChain.append("(&lt;\\?)|");
		emoticonChain.append("(o\\))|");
		emoticonChain.append("(\\|d)|");
		emoticonChain.append("(&lt;3)|");
		// Matches any entity produced by escaping, so it is consumed whole and copied back
		// unchanged; without it, the "lt;)" inside an escaped "<)" would match ";)" and become a
		// wink. Alternation takes the first alternative that matches at a position, so "&lt;?" and
		// "&lt;3" above win over this one.
		emoticonChain.append("(&(?:amp|lt|gt|quot);)|");
		emoticonChain.append("(\\$\\))|");
		emoticonChain.append("(B\\|)|");
		emoticonChain.append("(b\\|)|");
		emoticonChain.append("(;\\|\\))|");
		emoticonChain.append("(;\\))|");

		emoticonChain.append("(;p)|");
		emoticonChain.append("(;\\()|");

		emoticonChain.append("(>)|");
		emoticonChain.append("(\n)|");

		emoticonChain.append("(?:ht|f)tp://\\S+(?<![!.?])|");
		emoticonChain.append("(\\#\\[freeminutes\\]\\*)|");

		emoticonChain.append("(:p)|");
		emoticonChain.append("(:d)|");
		emoticonChain.append("(:x)|");
		emoticonChain.append("(:o)|");
		emoticonChain.append("(:\\))|");
		emoticonChain.append("(:\\$)|");
		emoticonChain.append("(:\\()|");
		emoticonChain.append("(:s)|");
		emoticonChain.append("(:'\\()|");
		emoticonChain.append("(:\\|)");

		// CASE_INSENSITIVE lets "(Heart)" or ":P" match; the maps are still consulted with the
		// lowercased match.
		namedSmileyPattern = Pattern.compile(namedChain.toString(), Pattern.CASE_INSENSITIVE);
		emoticonPattern = Pattern.compile(emoticonChain.toString(), Pattern.CASE_INSENSITIVE);

	}

	/**
	 * Holds no state; every member is static.
	 */
	public SmileyParser() {

	}

	/**
	 * Returns the HTML when either pass replaced something; otherwise it returns the argument
	 * exactly as passed, without the escaping appendHtml applied to the builder's copy.
	 */
	public static String toHtml(String text) {
		StringBuilder resultBuilder = new StringBuilder();

		boolean result = appendHtml(text, resultBuilder);

		if (result) {
			return resultBuilder.toString();
		} else {
			return text;
		}
	}

	/**
	 * Always appends to resultBuilder, either the rewritten text or, when nothing was replaced,
	 * the escaped text, and reports whether any match was replaced. A null text throws at the
	 * first replace call.
	 */
	public static boolean appendHtml(String text, StringBuilder resultBuilder) {
		// & is escaped first so the entities produced by the later replacements are not escaped
		// again; "<" becomes "&lt;", not "&amp;lt;". Every later match sees this escaped text.
		text = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		boolean replace = false;
		boolean replace1 = false;
		StringBuffer myString;
		StringBuffer myString1;
		int index;
		TreeMap<Integer, Integer> map;
		List<StringBuffer> listWords;

		// The named pass is skipped unless both parentheses occur somewhere, since every named
		// token contains both.
		if (!text.contains("(") || !text.contains(")")) {
			replace = false;
		} else {
			replace = false;
			map = new TreeMap<Integer, Integer>();
			listWords = new ArrayList<StringBuffer>();
			myString = new StringBuffer(text);
			Matcher matcher = namedSmileyPattern.matcher(text);

			while (matcher.find()) {
				String word = matcher.group();
				int start = matcher.start();
				int end = matcher.end();
				if (word != null) {
					// A match with no entry adds nothing to either collection, so map and
					// listWords stay the same length and in step.
					String val = namedSmileys.get(word.toLowerCase());
					if (val != null) {
						replace = true;

						map.put(start, end);
						listWords.add(new StringBuffer(val));
					}

				}
			}
			// replace from the end so the offsets of earlier matches stay valid
			index = map.size() - 1;
			// Matches are found in increasing start order, so listWords is in that order too, and
			// the index counting down pairs each descending key with its replacement: for "(cat)
			// (dog)", key 6 pairs with index 1, the dog tag, then key 0 with index 0.
			for (Integer key : (NavigableSet<Integer>) map.descendingKeySet()) {
				myString.replace(key, map.get(key), listWords.get(index).toString());
				index--;

			}
			text = myString.toString();

		}

		// The emoticon pass always runs, on the output of the named pass, so it also scans the
		// image tags just inserted.
		map = new TreeMap<Integer, Integer>();
		listWords = new ArrayList<StringBuffer>();
		myString1 = new StringBuffer(text);
		Matcher matcher1 = emoticonPattern.matcher(text);

		while (matcher1.find()) {
			String word = matcher1.group();
			int start = matcher1.start();
			int end = matcher1.end();
			if (word != null) {
				String val = emoticonSmileys.get(word.toLowerCase());
				// A link finds no entry because its key is the regex text, so it is recognised by
				// matching the regex and gets the anchor template with both $0 placeholders set to
				// the link.
				if (val == null && word.toLowerCase().matches("(?:ht|f)tp://\\S+(?<![!.?])")) {
					val = emoticonSmileys.get("(?:ht|f)tp://\\S+(?<![!.?])").replace("$0", word);
				}
				// An entity such as "&amp;" has no entry and is kept verbatim; it was matched only
				// to stop its letters forming an emoticon.
				if (val == null && word.startsWith("&")) {
					val = word;
				}
				// Any non-null val counts as a replacement, a kept entity included: for "a & b",
				// replace1 becomes true and toHtml returns "a &amp; b".
				if (val != null) {
					replace1 = true;

					map.put(start, end);
					listWords.add(new StringBuffer(val));
				}

			}
		}
		// With no matches this loop does nothing and myString1 still equals text.
		index = map.size() - 1;
		for (Integer key : (NavigableSet<Integer>) map.descendingKeySet()) {
			myString1.replace(key, map.get(key), listWords.get(index).toString());
			index--;

		}

		if (replace1) {
			resultBuilder.append(myString1);
		} else {
			resultBuilder.append(text);
		}

		return replace | replace1;

	}

}
