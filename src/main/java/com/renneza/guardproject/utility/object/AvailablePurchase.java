/*
 * Holds the title, description, sku and price of one store product, each set once in the
 * constructor and only read back through its getter.
 */
package com.renneza.guardproject.utility.object;

/**
 * One product offered by the store, as ActivityInApp lists it.
 */
public class AvailablePurchase {
    private final String title;
    private final String description;
    private final String sku;
    private final String price;

    /**
     * The values are not checked, so null or empty strings reach the getters as given.
     */
    public AvailablePurchase(String title, String description, String sku, String price) {
        this.title = title;
        this.description = description;
        this.sku = sku;
        this.price = price;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
