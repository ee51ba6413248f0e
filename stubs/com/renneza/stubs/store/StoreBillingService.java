/*
 * A stand-in for the device's store: the in-app billing service (API 3) that the app binds with
 * the intent "com.android.vending.billing.InAppBillingService.BIND" for the package
 * "com.android.vending". It answers as the store does for a user who has paid nothing: billing is
 * supported, details give the price of each requested product of its catalogue (products.tsv next
 * to this class), nothing is owned, and a buy does not complete (the stand-in has no purchase
 * screen, so it ends as cancelled). Nothing here can mark a product as paid: only a subclass among
 * the tests does, by answering a purchase token for it (purchaseToken).
 *
 * Under Robolectric it is handed to bindService by registering it for the bind intent:
 *   shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
 *           new ComponentName("com.android.vending", StoreBillingService.class.getName()),
 *           new StoreBillingService());
 */
package com.renneza.stubs.store;

import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreBillingService extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    /** product id -> {type, price, title} */
    private final Map<String, String[]> catalogue = new LinkedHashMap<>();

    public StoreBillingService() {
        try (InputStream in = StoreBillingService.class.getResourceAsStream("products.tsv")) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] fields = line.split("\t");
                catalogue.put(fields[0], new String[]{fields[1], fields[2], fields[3]});
            }
        } catch (IOException e) {
            throw new IllegalStateException("products.tsv of the store stand-in cannot be read", e);
        }
    }

    /**
     * The purchase token of the product when the user owns it: none, as the user has paid nothing.
     */
    protected String purchaseToken(String productId) {
        return null;
    }

    private static boolean isType(String type) {
        return "inapp".equals(type) || "subs".equals(type);
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && isType(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return isBillingSupported(apiVersion, packageName, type);
    }

    /**
     * The details of the requested products of this type that the catalogue holds.
     */
    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        if (isBillingSupported(apiVersion, packageName, type) != RESULT_OK)
            return response(RESULT_BILLING_UNAVAILABLE);

        ArrayList<String> details = new ArrayList<>();
        ArrayList<String> requested = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (requested != null) {
            for (String productId : requested) {
                String[] product = catalogue.get(productId);
                if (product == null || !product[0].equals(type)) continue;
                try {
                    details.add(new JSONObject()
                            .put("productId", productId)
                            .put("type", type)
                            .put("price", product[1])
                            .put("title", product[2])
                            .put("description", "")
                            .toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        Bundle bundle = response(RESULT_OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    /**
     * Owned products are refused; any other buy ends as cancelled by the user.
     */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (isBillingSupported(apiVersion, packageName, type) != RESULT_OK)
            return response(RESULT_BILLING_UNAVAILABLE);
        String[] product = catalogue.get(sku);
        if (product == null || !product[0].equals(type))
            return response(RESULT_ITEM_UNAVAILABLE);
        if (purchaseToken(sku) != null)
            return response(RESULT_ITEM_ALREADY_OWNED);
        return response(RESULT_USER_CANCELED);
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
        return getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
        return getBuyIntent(apiVersion, packageName, newSku, type, developerPayload);
    }

    /**
     * The owned products of this type, all in one page.
     */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        if (isBillingSupported(apiVersion, packageName, type) != RESULT_OK)
            return response(RESULT_BILLING_UNAVAILABLE);

        ArrayList<String> items = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (Map.Entry<String, String[]> entry : catalogue.entrySet()) {
            String token = purchaseToken(entry.getKey());
            if (token == null || !entry.getValue()[0].equals(type)) continue;
            try {
                data.add(new JSONObject()
                        .put("packageName", packageName)
                        .put("productId", entry.getKey())
                        .put("purchaseState", 0)
                        .put("purchaseToken", token)
                        .toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            items.add(entry.getKey());
            signatures.add("");
        }
        Bundle bundle = response(RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        return getPurchases(apiVersion, packageName, type, continuationToken);
    }

    /**
     * The user owns nothing, so there is nothing to consume.
     */
    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return RESULT_ITEM_NOT_OWNED;
    }

    /**
     * An unused call of the interface, answered as unsupported.
     */
    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return RESULT_BILLING_UNAVAILABLE;
    }
}
