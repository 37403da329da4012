/*
 * Subscription lengths named in ISO 8601 duration form, each numbered 1 to 6 from shortest to
 * longest.
 */
package com.welnebex.digitalpublishingguide.model.enums;

public enum SubscriptionPeriod {
    P1W(1),
    P1M(2),
    P2M(3),
    P3M(4),
    P6M(5),
    P1Y(6);

    private int number;

    SubscriptionPeriod(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }

    /**
     * Unlike the other enum lookups, this returns null for an unknown number, for example 0 or 7,
     * so callers must check the result.
     */
    public static SubscriptionPeriod getSubscriptionPeriod(int searchValue) {
        for (SubscriptionPeriod period : SubscriptionPeriod.values()) {
            if(searchValue == period.number) {
                return period;
            }
        }
        return null;
    }

    /**
     * The name must match exactly and is case-sensitive: "P3M" gives 4, while "p3m" or null gives
     * 0, which no period uses.
     */
    public static int returnPeriodNumber(String name) {
        for (SubscriptionPeriod sp : SubscriptionPeriod.values()) {
            if(sp.name().equals(name)) {
                return sp.getNumber();
            }
        }
        return 0;
    }
}
