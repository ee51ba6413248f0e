package com.renneza.cglibrary.screen.start;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.renneza.cameraguardproject.Language;
import com.renneza.cameraguardproject.TinyDB;
import com.renneza.cglibrary.R;
import com.renneza.cglibrary.screen.InAppActivity;
import com.renneza.cglibrary.screen.ProtectionConsoleActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PermissionCheck extends AppCompatActivity implements PurchasesUpdatedListener {

    public static String FREE_PACKAGE_NAME = "com.renneza.microguardfree";
    public static String PROFESSIONAL_PACKAGE_NAME = "com.renneza.microguardprofessional";

    public enum Version {
        STD,
        PRO
    }

    public enum Subscription {
        None,
        Month,
        Year
    }

    public TinyDB tinyDB;
    public SideBar.SidebarRecyclerView adapter;

    /*
     * Billing
     */
    public static final String BILLING_PURCHASE_TYPE_INAPP = BillingClient.SkuType.INAPP;
    public static final String BILLING_PURCHASE_TYPE_SUBS = BillingClient.SkuType.SUBS;
    public static final int BILLING_REQUEST_CODE = 1001;
    public static final int BILLING_RESPONSE_RESULT_OK = BillingClient.BillingResponse.OK;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = BillingClient.BillingResponse.USER_CANCELED;
    public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = BillingClient.BillingResponse.SERVICE_UNAVAILABLE;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = BillingClient.BillingResponse.BILLING_UNAVAILABLE;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = BillingClient.BillingResponse.ITEM_UNAVAILABLE;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = BillingClient.BillingResponse.DEVELOPER_ERROR;
    public static final int BILLING_RESPONSE_RESULT_ERROR = BillingClient.BillingResponse.ERROR;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = BillingClient.BillingResponse.ITEM_ALREADY_OWNED;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = BillingClient.BillingResponse.ITEM_NOT_OWNED;
    private BillingClient mBillingClient;

    public static String ITEM_SKU_UPGRADE2PRO = "com.renneza.microguardfree.app.free2pro";
    public static String ITEM_SKU_PACK1 = "com.renneza.microguardfree.app.pack1";
    public static String ITEM_SKU_PACK2 = "com.renneza.microguardfree.app.pack2";

    public static String ITEM_SKU_DDLIVE_MONTH = "com.renneza.microguardfree.sub.month";
    public static String ITEM_SKU_DDLIVE_YEAR = "com.renneza.microguardfree.sub.year";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tinyDB = new TinyDB(this);

        Language.load(this, tinyDB.getString("language", "en"));

        setContentView(R.layout.activity_start_drawer);

        mBillingClient = BillingClient.newBuilder(this).setListener(this).build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (responseCode == BILLING_RESPONSE_RESULT_OK) {
                    checkInApp();
                    checkSubs();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    private void checkInApp() {
        List<String> owned_skus = new ArrayList<>();

        Purchase.PurchasesResult iap = mBillingClient.queryPurchases(BILLING_PURCHASE_TYPE_INAPP);
        if (iap.getResponseCode() == BillingClient.BillingResponse.OK && iap.getPurchasesList() != null) {
            for (Purchase purchase : iap.getPurchasesList()) {
                try {
                    JSONObject jsonObject = new JSONObject(purchase.getOriginalJson());
                    String product_id = jsonObject.getString("productId");
                    String purchase_state = jsonObject.getString("purchaseState");

                    if (purchase_state.equals("0"))
                        owned_skus.add(product_id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (owned_skus.contains(ITEM_SKU_UPGRADE2PRO) || owned_skus.contains(ITEM_SKU_PACK1) ||
                owned_skus.contains(ITEM_SKU_PACK2)) {
            tinyDB.putObject("mg_current_appversion", Version.PRO);
            tinyDB.putString("mg_current_appname", "Micro Guard Pro");
        } else {
            tinyDB.putObject("mg_current_appversion", Version.STD);
            tinyDB.putString("mg_current_appname", "Micro Guard Free");
        }

        if (getPackageName().equals(PROFESSIONAL_PACKAGE_NAME)) {
            tinyDB.putObject("mg_current_appversion", Version.PRO);
            tinyDB.putString("mg_current_appname", "Micro Guard Pro");
        }

        updatePro();
        adapter.notifyDataSetChanged();
    }

    private void checkSubs() {
        List<String> owned_subs = new ArrayList<>();

        Purchase.PurchasesResult subs = mBillingClient.queryPurchases(BILLING_PURCHASE_TYPE_SUBS);
        if (subs.getResponseCode() == BillingClient.BillingResponse.OK && subs.getPurchasesList() != null) {
            for (Purchase purchase : subs.getPurchasesList()) {
                try {
                    JSONObject jsonObject = new JSONObject(purchase.getOriginalJson());
                    String product_id = jsonObject.getString("productId");
                    String purchase_state = jsonObject.getString("purchaseState");

                    if (purchase_state.equals("0"))
                        owned_subs.add(product_id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (owned_subs.contains(ITEM_SKU_DDLIVE_MONTH) || owned_subs.contains(ITEM_SKU_DDLIVE_YEAR)) {
            tinyDB.putObject("dd_live_subscription", owned_subs.contains(ITEM_SKU_DDLIVE_MONTH) ? Subscription.Month : Subscription.Year);
        } else {
            tinyDB.putObject("dd_live_subscription", Subscription.None);
        }
    }

    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {

    }

    public void updatePro() {
        findViewById(R.id.mPro).setVisibility(hasPro(this) ? View.GONE : View.VISIBLE);
        findViewById(R.id.details).setVisibility(!hasPro(this) ? View.GONE : View.VISIBLE);

        findViewById(R.id.details).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(PermissionCheck.this, ProtectionConsoleActivity.class));
            }
        });

        findViewById(R.id.mPro).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(PermissionCheck.this, InAppActivity.class));
            }
        });
    }

    public static boolean hasDDLiveSubscription(Context context) {
        try {
            Subscription subscription = (Subscription) new TinyDB(context).getObject("dd_live_subscription", Subscription.class);

            return subscription == Subscription.Month || subscription == Subscription.Year;
        } catch (Exception ex) {
            return false;
        }
    }

    public static boolean hasPro(Context context) {
        if (context.getPackageName().equals(PROFESSIONAL_PACKAGE_NAME))
            return true;

        try {
            return new TinyDB(context).getObject("mg_current_appversion", Version.class) == Version.PRO;
        } catch (Exception ex) {
            return false;
        }
    }
}
