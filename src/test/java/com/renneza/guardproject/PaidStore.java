package com.renneza.guardproject;

import com.renneza.stubs.store.StoreBillingService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Test code only: the store stand-in for a user who has bought the products given to setPaid.
 */
public class PaidStore extends StoreBillingService {
    private final Map<String, String> tokens = new HashMap<>();

    public PaidStore(String... productIds) {
        for (String productId : productIds) setPaid(productId);
    }

    public synchronized void setPaid(String productId) {
        tokens.putIfAbsent(productId, UUID.randomUUID().toString());
    }

    @Override
    protected synchronized String purchaseToken(String productId) {
        return tokens.get(productId);
    }
}
