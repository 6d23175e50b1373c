/*
 * Builds the full emoticon catalog in which each CountLabel pairs a drawable resource id, stored
 * through setCount, with its text code. The two come from the same index of the parallel arrays,
 * and the array order is kept. getSmiles returns the list field itself, so any change a caller
 * makes to it is also seen by getSmile.
 */
package com.zalrebex.wizzy.text;

import com.zalrebex.wizzy.R;
import com.zalrebex.wizzy.model.CountLabel;

import java.util.ArrayList;

public class SmileList {
	/**
	 * Position is what links a drawable to its code. Inserting or removing an entry here without
	 * doing the same in codes shifts every later pair. For example, index 50 pairs hand_like_smile
	 * with "(LIKE)", the same pair SmallSmileList uses.
	 */
	@SuppressWarnings("FieldCanBeLocal")
	private Integer[] resIds = { R.drawable.smile_smile, R.drawable.happy_smile, R.drawable.wink_smile,
			R.drawable.shy_smile, R.drawable.hehe_smile, R.drawable.happytear_smile, R.drawable.hahaha_smile,
			R.drawable.cheeky_smile, R.drawable.cheky_wink_smile, R.drawable.wink2_smile, R.drawable.sad_smile,
			R.drawable.hmm_smile, R.drawable.dull_smile, R.drawable.worried_smile, R.drawable.sob_smile,
			R.drawable.underblack_smile, R.drawable.wondering_smile, R.drawable.cry_smile, R.drawable.evil_smile,
			R.drawable.surprised_smile, R.drawable.yawn_smile, R.drawable.fear_smile, R.drawable.speechless_smile,
			R.drawable.sleep_smile, R.drawable.kiss_smile, R.drawable.inlove_smile, R.drawable.cant_talk_smile,
			R.drawable.whistle_smile, R.drawable.angel_smile, R.drawable.money_smile, R.drawable.hendtrail_smile,
			R.drawable.sweat_smile, R.drawable.smart_smile, R.drawable.dizziness_smile, R.drawable.laugh_smile,
			R.drawable.bliss_smile, R.drawable.intro_smile, R.drawable.bigeye_smile, R.drawable.cool_smile,
			R.drawable.clawn_smile, R.drawable.stareye_smile, R.drawable.angree_smile, R.drawable.ninja_smile,
			R.drawable.puke_smile, R.drawable.angre_sik_smile, R.drawable.devil_smile, R.drawable.boom_smile,
			R.drawable.angree_blue_smile, R.drawable.frozen_smile, R.drawable.ghost_smile, R.drawable.hand_like_smile,
			R.drawable.hand_dislike_smile, R.drawable.hand_deal_smile, R.drawable.hand_ok_smile,
			R.drawable.hand_stop_smile, R.drawable.hand_victory_smile, R.drawable.hand_power_smile,
			R.drawable.heart_smile, R.drawable.broken_heart_smile, R.drawable.wow_smile, R.drawable.question_smile,
			R.drawable.kiss2_smile, R.drawable.mobile_smile, R.drawable.cup_smile, R.drawable.mail_smile,
			R.drawable.lamp_smile, R.drawable.rain_smile, R.drawable.stop_smile, R.drawable.hamburger_smile,
			R.drawable.snail_smile, R.drawable.music_smile, R.drawable.bear_smile, R.drawable.famely_smile,
			R.drawable.togeder_smile, R.drawable.monkey3_smile, R.drawable.monkey2_smile, R.drawable.monkey_smile,
			R.drawable.cat_smile, R.drawable.dog_smile, R.drawable.ball_smile, R.drawable.alien_smile,
			R.drawable.apple_smile, R.drawable.chery_smile, R.drawable.pizza_smile, R.drawable.rouse_smile,
			R.drawable.flower_smile, R.drawable.plant2_smile, R.drawable.plant_smile, R.drawable.beach_smile,
			R.drawable.cactus_smile, R.drawable.sun_smile, R.drawable.sun_cloud_smile, R.drawable.eart_smile,
			R.drawable.rainbow_smile, R.drawable.wine_smile, R.drawable.martini_smile, R.drawable.ice_cream_smile,
			R.drawable.car2_smile, R.drawable.car_smile, R.drawable.bike_smile, R.drawable.card_smile, R.drawable.alien2_smile,
			R.drawable.bug_smile, R.drawable.shit_smile };

	/**
	 * codes must hold at least as many entries as resIds, or the constructor throws
	 * ArrayIndexOutOfBoundsException. Any extra codes past that length are never read. Codes mix
	 * bare punctuation such as ":)" with bracketed words such as "(SMILE)".
	 */
	private String[] codes = { ":)", ";|)", ";)", ":$", "|D", "(ROFI)", "(SMILE)", ":P", ";P", "(DP)", ":(", ";(",
			"(SAD)", ":S", "(TOOSAD)", ";|(", "(HMM)", ":'(", "(EVIL)", ":O", "(YAWN)", "(SCREAM)", ":|", "(ZZZ)",
			"(KISS)", "<3", ":X", "(SING)", "O)", "$)", "(CHRP)", "(SWEAT)", "(NERD)", "(HYPNOS)", ":D", "(KISSED)",
			"(HEADSET)", "(WOW)", "B|", "(CLOWN)", "(STAREYE)", "(ANGRY)", "(NINJA)", "(PUKE)", "(ANGRY_SIK)",
			"(DEVIL)", "(BOOM)", "(ANGRY_BLUE)", "(COLD)", "(GHOST)", "(LIKE)", "(DISLIKE)", "(HANDSHAKE)", "(OK)",
			"(STOP)", "(V)", "(POWER)", "(HEART)", "(BHEART)", "(!)", "<?", "(LIPS)", "(PHONE)", "(COFFEE)",
			"(LETER)", "(LAMP)", "(REIN)", "(OX)", "(HAM)", "(SNAIL)", "(MUSIC)", "(BEER)", "(FAMILY)", "(TOGETHER)",
			"(NOSEE)", "(NOTELL)", "(NOLISTEN)", "(CAT)", "(DOG)", "(BALL)", "(GRALIEN)", "(APPLE)", "(CHERRY)",
			"(PIZZA)", "(ROSE)", "(FLOWER)", "(LEAF)", "(GRLEAF)", "(PALMA)", "(CACTUS)", "(SUNNY)", "(CLOUDY)",
			"(EARTH)", "(RAINBOW)", "(WINE)", "(COCKTAIL)", "(ICE_CREAM)", "(VAN)", "(CAR)", "(BIKE)", "(CARDS)", "(ALIEN)",
			"(BUG)", "(SHIT)" };
	private ArrayList<CountLabel> smiles;

	/**
	 * The loop length comes from resIds alone, so codes is read only up to that length.
	 */
	public SmileList() {
		smiles = new ArrayList<>();
		for (int i = 0; i < resIds.length; i++) {
			CountLabel smile = new CountLabel();
			smile.setCount(resIds[i]);
			smile.setLabel(codes[i]);
			smiles.add(smile);
		}
	}

	/**
	 * Index i matches position i in both arrays. An index out of range throws
	 * IndexOutOfBoundsException.
	 */
	public CountLabel getSmile(int i) {
		return smiles.get(i);
	}

	public ArrayList<CountLabel> getSmiles() {
		return smiles;
	}

}
