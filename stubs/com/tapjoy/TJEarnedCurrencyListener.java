// Stand-in for Tapjoy's earned-currency listener (ads are not rebuilt).
package com.tapjoy;

public interface TJEarnedCurrencyListener {
    void onEarnedCurrency(String currencyName, int amount);
}
