// Part of the billing stand-ins (billing is not rebuilt): the kinds of billing error.
package billingtypes;

public enum ErrorType {
    CLIENT_NOT_READY,
    CLIENT_DISCONNECTED,
    ITEM_NOT_EXIST,
    ITEM_ALREADY_OWNED,
    ACKNOWLEDGE_ERROR,
    CONSUME_ERROR,
    FETCH_PURCHASED_PRODUCTS_ERROR,
    BILLING_ERROR
}
