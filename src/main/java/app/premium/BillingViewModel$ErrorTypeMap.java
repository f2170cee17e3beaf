/*
 * Lookup table that gives each ErrorType constant a case number from 1 to 8, indexed by the
 * constant's ordinal. The static initializer fills one slot per constant, each in its own try
 * block, so a constant missing from ErrorType at runtime raises NoSuchFieldError only for that
 * slot, which stays 0, while the others still load.
 */
package app.premium;

import billingtypes.ErrorType;

class BillingViewModel$ErrorTypeMap {
	/**
	 * Sized by values().length so every ordinal has a slot; constants not listed below read 0.
	 */
	static final int[] $SwitchMap$billingtypes$ErrorType = new int[ErrorType.values().length];

	static {
		try {
			$SwitchMap$billingtypes$ErrorType[ErrorType.CLIENT_NOT_READY.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$billingtypes$ErrorType[ErrorType.CLIENT_DISCONNECTED.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$billingtypes$ErrorType[ErrorType.ITEM_NOT_EXIST.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$billingtypes$ErrorType[ErrorType.ITEM_ALREADY_OWNED.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$billingtypes$ErrorType[ErrorType.ACKNOWLEDGE_ERROR.ordinal()] = 5;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$billingtypes$ErrorType[ErrorType.CONSUME_ERROR.ordinal()] = 6;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$billingtypes$ErrorType[ErrorType.FETCH_PURCHASED_PRODUCTS_ERROR.ordinal()] = 7;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$billingtypes$ErrorType[ErrorType.BILLING_ERROR.ordinal()] = 8;
		} catch (NoSuchFieldError e) {}
	}
}
