/*
 * Stickers are numbered 1 to 52 with one constant per number, and the static methods translate
 * between three keys: a position index, a sticker value, and that value's name or drawable.
 * getStickerId turns an index into a value through a sparse table. getDisplayName and
 * getDrawableResId then take that value and return a name string or an R.drawable id. For example,
 * index 14 gives CARD's value 19, which gives "CARD" and sticker_19.
 */
package com.brilevio.paperback.q;

import com.brilevio.paperback.R;

/**
 * Enumeration of the stickers. This class also provides resolving of a sticker's value to its drawable resource.
 */
public enum Sticker {

	/**
	 * Values run from 1 to 52 in declaration order, so each value is its ordinal plus one. The
	 * lookup methods switch on the value rather than the ordinal, so a new constant needs its own
	 * case in getDisplayName and getDrawableResId.
	 */
	STAR(1),
	FLAG(2),
	THUMB(3),
	ROCKET(4),
	SUN(5),
	POINTER(6),
	BELL(7),
	MICROPHONE(8),
	PLANE(9),
	LEAF(10),
	FIRE(11),
	KEY(12),
	NOTE(13),
	PIN(14),
	GLOBE(15),
	BOOK(16),
	SHOPPING(17),
	HOME(18),
	CARD(19),
	TROPHY(20),
	SUITCASE(21),
	BAN(22),
	DISPLAY(23),
	CLOUD(24),
	BULB(25),
	WARNING(26),
	FEATHER(27),
	GRADUATE(28),
	CAMERA(29),
	PILL(30),
	STORE(31),
	BASKETBALL(32),
	MUSTACHE(33),
	HEART(34),
	RUN(35),
	GAS(36),
	RUGBY(37),
	MOVIE(38),
	BIKE(39),
	ALIEN(40),
	COCKTAIL(41),
	CAKE(42),
	FOOTBALL(43),
	CHERRY(44),
	BURGER(45),
	PRAM(46),
	UMBRELLA(47),
	BRIEFCASE(48),
	CAMPFIRE(49),
	GYM(50),
	FOOD(51),
	TRASH(52);

	/**
	 * Set once by the constructor; this number is the key every switch table below uses.
	 */
	private Integer value;

	Sticker(Integer value) {
		this.value = value;
	}

	/**
	 * Maps a given index to a sticker value.
	 *
	 * @param index index to map.
	 *
	 * @return sticker value, or 0 if the index has no sticker.
	 */
	public static int getStickerId(int index) {

		// Only the indices listed below map to a sticker. Unlisted ones such as 6, 8, 9 and 15
		// fall through to the default and give 0. Two pairs of indices share a sticker: 14 and 30
		// both give CARD (19), and 17 and 19 both give NOTE (13).
		Sticker sticker;
		switch (index) {
			case 0:
				sticker = HEART;
				break;
			case 1:
				sticker = ROCKET;
				break;
			case 2:
				sticker = BAN;
				break;
			case 3:
				sticker = STAR;
				break;
			case 4:
				sticker = BELL;
				break;
			case 5:
				sticker = BULB;
				break;
			case 7:
				sticker = SUN;
				break;
			case 10:
				sticker = PILL;
				break;
			case 11:
				sticker = LEAF;
				break;
			case 12:
				sticker = PIN;
				break;
			case 13:
				sticker = THUMB;
				break;
			case 14:
			case 30:
				sticker = CARD;
				break;
			case 16:
				sticker = CAMERA;
				break;
			case 17:
			case 19:
				sticker = NOTE;
				break;
			case 23:
				sticker = PLANE;
				break;
			case 25:
				sticker = HOME;
				break;
			case 26:
				sticker = FEATHER;
				break;
			case 27:
				sticker = GAS;
				break;
			case 34:
				sticker = GYM;
				break;
			case 35:
				sticker = KEY;
				break;
			case 37:
				sticker = COCKTAIL;
				break;
			case 38:
				sticker = SHOPPING;
				break;
			case 40:
				sticker = FOOD;
				break;
			case 44:
				sticker = CLOUD;
				break;
			case 46:
				sticker = PRAM;
				break;
			case 48:
				sticker = DISPLAY;
				break;
			case 50:
				sticker = FIRE;
				break;
			// Returns before reaching getValue. No constant has the value 0, so passing this
			// result on to getDisplayName or getDrawableResId hits their default branch and throws
			// IllegalArgumentException.
			default:
				return 0;
		}

		// The result is the sticker's value, not the index, so it generally differs from the
		// input; for example, index 50 selects FIRE and yields 11, and index 0 selects HEART and
		// yields 34.
		return sticker.getValue();
	}

	/**
	 * Returns the name of the sticker with a given ID.
	 *
	 * @param stickerId sticker's ID.
	 *
	 * @return sticker's name.
	 */
	public static String getDisplayName(Integer stickerId) {
		// Switching on the Integer unboxes it, so a null stickerId throws NullPointerException
		// instead of reaching the default. Each returned name matches the constant whose value is
		// the case label, for example 34 gives "HEART" because HEART(34).
		switch (stickerId) {
			case 1:
				return "STAR";
			case 2:
				return "FLAG";
			case 3:
				return "THUMB";
			case 4:
				return "ROCKET";
			case 5:
				return "SUN";
			case 6:
				return "POINTER";
			case 7:
				return "BELL";
			case 8:
				return "MICROPHONE";
			case 9:
				return "PLANE";
			case 10:
				return "LEAF";
			case 11:
				return "FIRE";
			case 12:
				return "KEY";
			case 13:
				return "NOTE";
			case 14:
				return "PIN";
			case 15:
				return "GLOBE";
			case 16:
				return "BOOK";
			case 17:
				return "SHOPPING";
			case 18:
				return "HOME";
			case 19:
				return "CARD";
			case 20:
				return "TROPHY";
			case 21:
				return "SUITCASE";
			case 22:
				return "BAN";
			case 23:
				return "DISPLAY";
			case 24:
				return "CLOUD";
			case 25:
				return "BULB";
			case 26:
				return "WARNING";
			case 27:
				return "FEATHER";
			case 28:
				return "GRADUATE";
			case 29:
				return "CAMERA";
			case 30:
				return "PILL";
			case 31:
				return "STORE";
			case 32:
				return "BASKETBALL";
			case 33:
				return "MUSTACHE";
			case 34:
				return "HEART";
			case 35:
				return "RUN";
			case 36:
				return "GAS";
			case 37:
				return "RUGBY";
			case 38:
				return "MOVIE";
			case 39:
				return "BIKE";
			case 40:
				return "ALIEN";
			case 41:
				return "COCKTAIL";
			case 42:
				return "CAKE";
			case 43:
				return "FOOTBALL";
			case 44:
				return "CHERRY";
			case 45:
				return "BURGER";
			case 46:
				return "PRAM";
			case 47:
				return "UMBRELLA";
			case 48:
				return "BRIEFCASE";
			case 49:
				return "CAMPFIRE";
			case 50:
				return "GYM";
			case 51:
				return "FOOD";
			case 52:
				return "TRASH";
			// Any value outside 1 to 52 lands here, including the 0 that getStickerId returns for
			// an unmapped index.
			default:
				throw new IllegalArgumentException("No sticker with such id (" + stickerId + ").");
		}
	}

	public static int getDrawableResId(Integer stickerValue) {
		// The drawable suffix is the sticker value itself, so value 19 resolves to sticker_19. As
		// in getDisplayName, a null argument fails on unboxing before any case is tried.
		switch (stickerValue) {
			case 1:
				return R.drawable.sticker_1;
			case 2:
				return R.drawable.sticker_2;
			case 3:
				return R.drawable.sticker_3;
			case 4:
				return R.drawable.sticker_4;
			case 5:
				return R.drawable.sticker_5;
			case 6:
				return R.drawable.sticker_6;
			case 7:
				return R.drawable.sticker_7;
			case 8:
				return R.drawable.sticker_8;
			case 9:
				return R.drawable.sticker_9;
			case 10:
				return R.drawable.sticker_10;
			case 11:
				return R.drawable.sticker_11;
			case 12:
				return R.drawable.sticker_12;
			case 13:
				return R.drawable.sticker_13;
			case 14:
				return R.drawable.sticker_14;
			case 15:
				return R.drawable.sticker_15;
			case 16:
				return R.drawable.sticker_16;
			case 17:
				return R.drawable.sticker_17;
			case 18:
				return R.drawable.sticker_18;
			case 19:
				return R.drawable.sticker_19;
			case 20:
				return R.drawable.sticker_20;
			case 21:
				return R.drawable.sticker_21;
			case 22:
				return R.drawable.sticker_22;
			case 23:
				return R.drawable.sticker_23;
			case 24:
				return R.drawable.sticker_24;
			case 25:
				return R.drawable.sticker_25;
			case 26:
				return R.drawable.sticker_26;
			case 27:
				return R.drawable.sticker_27;
			case 28:
				return R.drawable.sticker_28;
			case 29:
				return R.drawable.sticker_29;
			case 30:
				return R.drawable.sticker_30;
			case 31:
				return R.drawable.sticker_31;
			case 32:
				return R.drawable.sticker_32;
			case 33:
				return R.drawable.sticker_33;
			case 34:
				return R.drawable.sticker_34;
			case 35:
				return R.drawable.sticker_35;
			case 36:
				return R.drawable.sticker_36;
			case 37:
				return R.drawable.sticker_37;
			case 38:
				return R.drawable.sticker_38;
			case 39:
				return R.drawable.sticker_39;
			case 40:
				return R.drawable.sticker_40;
			case 41:
				return R.drawable.sticker_41;
			case 42:
				return R.drawable.sticker_42;
			case 43:
				return R.drawable.sticker_43;
			case 44:
				return R.drawable.sticker_44;
			case 45:
				return R.drawable.sticker_45;
			case 46:
				return R.drawable.sticker_46;
			case 47:
				return R.drawable.sticker_47;
			case 48:
				return R.drawable.sticker_48;
			case 49:
				return R.drawable.sticker_49;
			case 50:
				return R.drawable.sticker_50;
			case 51:
				return R.drawable.sticker_51;
			case 52:
				return R.drawable.sticker_52;
			default:
				throw new IllegalArgumentException("No sticker with such id (" + stickerValue + ").");
		}
	}

	/**
	 * Unboxes the Integer field; the constructor always sets it from a literal, so it is never
	 * null here.
	 */
	public int getValue() {
		return value;
	}
}
