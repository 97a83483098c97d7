package com.brilevio.paperback.q;

import android.content.Context;

import com.brilevio.paperback.R;
import com.brilevio.paperback.model.Folder;
import com.brilevio.paperback.model.NoteData;

/**
 * Enumeration of the available colors. Class also provides methods for appropriate color resolving.
 */
public enum NotebookColor {

	MAGENTA(0),
	YELLOW(1),
	BLUE(2),
	RED(3),
	PINK(4),
	ORANGE(5),
	SEAGREEN(6),
	GREEN(7);

	private Integer value;

	NotebookColor(Integer value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Maps a given index to a color value; unmapped indices fall back to magenta.
	 *
	 * @param index index to map
	 * @return color constant
	 */
	public static int getColorValue(int index) {
		// The index is not a color value: 0 maps to BLUE (value 2), 4 also to BLUE, and 8 to
		// ORANGE (value 5). PINK is never produced, and any unlisted index, negative ones
		// included, yields MAGENTA (value 0).
		NotebookColor color;
		switch (index) {
			case 0:
			case 4:
				color = BLUE;
				break;
			case 1:
			case 6:
				color = GREEN;
				break;
			case 2:
			case 8:
				color = ORANGE;
				break;
			case 3:
				color = RED;
				break;
			case 5:
				color = SEAGREEN;
				break;
			case 7:
				color = YELLOW;
				break;
			default:
				color = MAGENTA;
		}

		return color.getValue();
	}

	/**
	 * Resolves the color of the folder with a given ID.
	 *
	 * @param context  activity's context
	 * @param folderId ID of the folder
	 *
	 * @return the folder's color.
	 */
	public static int resolveColor(Context context, int folderId) {
		// Builds a Folder from the ID on every call, so each lookup goes through Folder rather
		// than any cache here.
		Folder folder = new Folder(context, folderId);

		return folder.getColor();
	}

	/**
	 * Resolves the color of the folder that a given note belongs to.
	 *
	 * @param context current activity's context
	 * @param note    note to resolve color for
	 * @return the colour
	 */
	public static int resolveColor(Context context, NoteData note) {
		return resolveColor(context, note.getFolderId());
	}

	/**
	 * Keyed by the numeric color value, not by ordinal or by getColorValue's index; the cases must
	 * stay in step with the constructor values above. A null id throws NullPointerException on
	 * unboxing.
	 */
	public static String getDisplayName(Integer id) {
		switch (id) {
			case 0:
				return "MAGENTA";
			case 1:
				return "YELLOW";
			case 2:
				return "BLUE";
			case 3:
				return "RED";
			case 4:
				return "PINK";
			case 5:
				return "ORANGE";
			case 6:
				return "SEA GREEN";
			case 7:
				return "GREEN";
			default:
				throw new IllegalArgumentException("No color with such id (" + id + ").");
		}
	}

	/**
	 * Accepts the same values 0 to 7 as getDisplayName and throws for anything else, so a new
	 * color needs a case here, in getDisplayName and in getThemeResId.
	 */
	public static int getColorResId(Integer id) {
		switch (id) {
			case 0:
				return R.color.paperback_magenta;
			case 1:
				return R.color.paperback_yellow;
			case 2:
				return R.color.paperback_blue;
			case 3:
				return R.color.paperback_red;
			case 4:
				return R.color.paperback_pink;
			case 5:
				return R.color.paperback_orange;
			case 6:
				return R.color.paperback_sea_green;
			case 7:
				return R.color.paperback_green;
			default:
				throw new IllegalArgumentException("No color with such id (" + id + ").");
		}
	}

	/**
	 * Returns a style resource, not a color; each value must have a matching theme or the switch
	 * falls to the exception.
	 */
	public static int getThemeResId(Integer id) {
		switch (id) {
			case 0:
				return R.style.PaperbackTheme_NoActionBar_Magenta;
			case 1:
				return R.style.PaperbackTheme_NoActionBar_Yellow;
			case 2:
				return R.style.PaperbackTheme_NoActionBar_Blue;
			case 3:
				return R.style.PaperbackTheme_NoActionBar_Red;
			case 4:
				return R.style.PaperbackTheme_NoActionBar_Pink;
			case 5:
				return R.style.PaperbackTheme_NoActionBar_Orange;
			case 6:
				return R.style.PaperbackTheme_NoActionBar_SeaGreen;
			case 7:
				return R.style.PaperbackTheme_NoActionBar_Green;
			default:
				throw new IllegalArgumentException("No color with such id (" + id + ").");
		}
	}

}
