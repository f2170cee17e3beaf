package resources;

/**
 * The listed values are consecutive and ascending, matching the order the field comment states.
 */
public final class AttrIds {

	//region Public fields

	/**
	 * Attribute ids in order from smallest to largest.
	 */
	public static final int[] attrIds = new int[] {
		2130969274,
		2130969275,
		2130969276,
		2130969277,
		2130969278,
		2130969279,
		2130969280,
		2130969281
	};

	//endregion
}
