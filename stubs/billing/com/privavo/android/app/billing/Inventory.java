/* Stand-in for the in-app billing helper's Inventory: this stand-in never holds an owned
 * purchase. */
package com.privavo.android.app.billing;

public class Inventory {
    public Purchase getPurchase(String sku) {
        return null;
    }
}
