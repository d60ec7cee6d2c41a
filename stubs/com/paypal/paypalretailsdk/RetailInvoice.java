/*
 * Stand-in for the PayPal Retail SDK's RetailInvoice (the SDK core is not served): the items of one
 * sale and their currency.
 */
package com.paypal.paypalretailsdk;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RetailInvoice {

    /** One invoice line. */
    public static class Item {
        public final String name;
        public final BigDecimal quantity;
        public final BigDecimal unitPrice;
        public final int itemId;
        public final String detailId;

        Item(String name, BigDecimal quantity, BigDecimal unitPrice, int itemId, String detailId) {
            this.name = name;
            this.quantity = quantity;
            this.unitPrice = unitPrice;
            this.itemId = itemId;
            this.detailId = detailId;
        }
    }

    private final String currencyCode;
    private final List<Item> items = new ArrayList<>();

    public RetailInvoice(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void addItem(String name, BigDecimal quantity, BigDecimal unitPrice, int itemId, String detailId) {
        items.add(new Item(name, quantity, unitPrice, itemId, detailId));
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public List<Item> getItems() {
        return Collections.unmodifiableList(items);
    }

    /** The sum of quantity times unit price over all items. */
    public BigDecimal getTotal() {
        BigDecimal total = BigDecimal.ZERO;
        for (Item item : items) {
            total = total.add(item.quantity.multiply(item.unitPrice));
        }
        return total;
    }
}
