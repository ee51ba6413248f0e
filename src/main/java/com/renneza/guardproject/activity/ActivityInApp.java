/*
 * Runs the purchase screen through the in-app billing service's AIDL interface at API version 3.
 * onCreate binds the service unless the hasLuckyPatcher check trips. Once connected,
 * AvailablePurchaseAsyncTask fetches product details off the main thread and then labels and wires
 * the four buy buttons. A click calls purchaseItem, which stores a fresh random payload per
 * product in currentRequest and launches the billing flow. onActivityResult checks the returned
 * JSON against that payload in validate and records the upgrade or subscription tier in tinyDB.
 * mService is shared by all these steps and is null before connection and after a disconnect.
 */
package com.renneza.guardproject.activity;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.renneza.deepdetective.scan.signature.Signature;
import com.renneza.guardproject.R;
import com.renneza.guardproject.utility.CustomDialog;
import com.renneza.guardproject.utility.ThisAppCompatActivity;
import com.renneza.guardproject.utility.Utility;
import com.renneza.guardproject.utility.object.AvailablePurchase;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityInApp extends ThisAppCompatActivity {
    /**
     * mBuyInApp sells the one-time upgrade; mBuySubM, mBuySubY and mBuySubL sell the month, year
     * and lifetime offers.
     */
    private Button mBuyInApp, mBuySubM, mBuySubY, mBuySubL;

    /**
     * Billing API response codes and product type strings: 0 is success, 7 means the item is
     * already owned, and "inapp" and "subs" select one-time products or subscriptions.
     */
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_REQUEST_CODE = 1001;
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    private static final String BILLING_PURCHASE_TYPE_INAPP = "inapp";
    private static final String BILLING_PURCHASE_TYPE_SUBS = "subs";
    /**
     * Maps a product ID to the payload last generated for it by getPayLoad. A new attempt on the
     * same product overwrites the entry, so only the latest payload validates. The map lives only
     * as long as this activity instance.
     */
    private HashMap<String, String> currentRequest = new HashMap<>();

    private IInAppBillingService mService;
    protected ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The product query starts only here because it needs a live mService.
            mService = IInAppBillingService.Stub.asInterface(service);
            new AvailablePurchaseAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inapp);
        Utility.ToolbarHelper.setup(this, getString(R.string.inApp_title));
        Utility.ScrollHelper.setup(this, false);

        mBuyInApp = findViewById(R.id.mBuy);
        mBuySubM = findViewById(R.id.mBuySubM);
        mBuySubY = findViewById(R.id.mBuySubY);
        mBuySubL = findViewById(R.id.mBuySubL);

        // When the check trips, the service is never bound, so the two remaining buttons show
        // error text and the other two are hidden.
        if (Utility.hasLuckyPatcher(this)) {
            mBuyInApp.setText(R.string.error_occurred);
            mBuySubM.setText(R.string.error_occurred);
            mBuySubY.setVisibility(View.GONE);
            mBuySubL.setVisibility(View.GONE);
        } else {
            checkProfessional(this, null);

            // Binds by action, limited to package com.android.vending; the connection arrives
            // asynchronously in mServiceConn.
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            bindService(serviceIntent, mServiceConn, BIND_AUTO_CREATE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mService is non-null only between onServiceConnected and onServiceDisconnected, so
        // unbinding is skipped if no connection ever arrived.
        if (mService != null) {
            unbindService(mServiceConn);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == BILLING_REQUEST_CODE) {
            if (data != null) {
                // A missing RESPONSE_CODE extra reads as 0 and counts as success; any other code
                // ends handling with no message.
                int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                if (responseCode != BILLING_RESPONSE_RESULT_OK)
                    return;

                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                // Purchase data is parsed only when the billing flow itself returned RESULT_OK.
                if (resultCode == RESULT_OK) {
                    try {
                        JSONObject jo = new JSONObject(purchaseData);
                        String productId = jo.getString("productId");

                        // Only a purchase whose payload matches changes stored state; a mismatch
                        // leaves everything untouched and shows no dialog.
                        if (validate(jo)) {
                            if (productId.equals(getSkuUpgrade(this))) {
                                // The upgrade stores the PRO version and appends " Pro" to the
                                // stored app name.
                                tinyDB.putObject(Settings.getCurrentAppVersion(this), Version.PRO);
                                tinyDB.putString(Settings.getCurrentAppName(this), getAppName(this) + " Pro");
                            } else if (productId.equals(getSkuMonth(this))) {
                                // Each subscription tier stores its enum under
                                // "dd_live_subscription" and then calls Signature.update.
                                tinyDB.putObject("dd_live_subscription", Subscription.Month);
                                Signature.update(this, null);
                            } else if (productId.equals(getSkuYear(this))) {
                                tinyDB.putObject("dd_live_subscription", Subscription.Year);
                                Signature.update(this, null);
                            } else if (productId.equals(getSkuLifetime(this))) {
                                tinyDB.putObject("dd_live_subscription", Subscription.Lifetime);
                                Signature.update(this, null);
                            }
                            new CustomDialog(this)
                                    .setTitle(R.string.dialog_inapp_title)
                                    .setMessage(R.string.dialog_inapp_desc)
                                    .setPositiveButton(R.string.close, null)
                                    .show();
                            // The product query runs again so the buttons reflect the new
                            // ownership.
                            new AvailablePurchaseAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    } catch (JSONException e) {
                        // Malformed purchase JSON skips the dialog and falls back to
                        // checkProfessional.
                        checkProfessional(this, null);
                    }
                }
            }
        }
    }

    // Checks the returned payload against the one generated for this product
    private boolean validate(JSONObject jo) throws JSONException {
        // The lookup uses the productId echoed in the response, so a product never requested in
        // this activity instance gives null and fails.
        String payload = currentRequest.get(jo.getString("productId"));
        if (payload == null)
            return false;

        // Both rules must hold: the payload matches exactly and the purchase token is longer than
        // 30 characters, so a 30-character token is rejected.
        return payload.equals(jo.getString("developerPayload")) &&
                jo.getString("purchaseToken").length() > 30;
    }

    public void purchaseItem(String productId, String type) {
        // Nothing happens, and no message is shown, when the service is unbound, either product
        // type is unsupported, or the check trips.
        if (mService != null && isBillingSupported() && !Utility.hasLuckyPatcher(this)) {
            try {
                // getPayLoad registers a new payload before the request is sent, so validate can
                // later compare the echoed developerPayload.
                Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(),
                        productId, type, getPayLoad(productId));

                // Response codes other than 0 and 7 match no case and do nothing.
                switch (buyIntentBundle.getInt("RESPONSE_CODE")) {
                    case BILLING_RESPONSE_RESULT_OK:
                        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                        if (pendingIntent != null) {
                            // The outcome comes back to onActivityResult under
                            // BILLING_REQUEST_CODE 1001.
                            startIntentSenderForResult(pendingIntent.getIntentSender(),
                                    BILLING_REQUEST_CODE, new Intent(), 0,
                                    0, 0);
                        } else {
                            checkProfessional(this, null);
                            Toast.makeText(this, getString(R.string.error_in_app), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
                        checkProfessional(this, null);
                        break;
                }
            } catch (Exception e) {
                // Failures of the remote call are printed and swallowed.
                e.printStackTrace();
            }
        }
    }

    /**
     * Both "inapp" and "subs" must be supported. Any exception, including a null mService, counts
     * as unsupported.
     */
    private boolean isBillingSupported() {
        try {
            return mService.isBillingSupported(3, getPackageName(),
                    BILLING_PURCHASE_TYPE_INAPP) == BILLING_RESPONSE_RESULT_OK &&
                    mService.isBillingSupported(3, getPackageName(),
                            BILLING_PURCHASE_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Started on connection and again after each validated purchase. It fetches prices in the
     * background and rebuilds the button states on the UI thread.
     */
    public class AvailablePurchaseAsyncTask extends AsyncTask<Void, Void, List<Bundle>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // All buttons fall back to placeholder price text with no listener and no
            // clickability, so no purchase can start until results arrive.
            disableButton(mBuyInApp);
            disableButton(mBuySubM);
            disableButton(mBuySubY);
            disableButton(mBuySubL);
            // Lifetime is hidden until its details arrive; the year button is left visible here.
            mBuySubL.setVisibility(View.GONE);
        }

        @Override
        protected List<Bundle> doInBackground(Void... params) {
            // The list may hold zero, one or two bundles, because a failed query is skipped rather
            // than added.
            List<Bundle> list = new ArrayList<>();
            Bundle requestInApp = new Bundle();
            // The upgrade and lifetime IDs are queried as "inapp" and the month and year IDs as
            // "subs", matching the types purchaseItem uses later.
            requestInApp.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(Arrays.asList(
                    getSkuUpgrade(getContext()), getSkuLifetime(getContext())
            )));

            Bundle requestSubs = new Bundle();
            requestSubs.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(Arrays.asList(
                    getSkuMonth(getContext()), getSkuYear(getContext())
            )));

            try {
                // mService is read on a background thread. If it is null here, the call throws,
                // the catch skips the bundle, and the other query still runs.
                list.add(mService.getSkuDetails(3, getPackageName(), BILLING_PURCHASE_TYPE_INAPP, requestInApp));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                list.add(mService.getSkuDetails(3, getPackageName(), BILLING_PURCHASE_TYPE_SUBS, requestSubs));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<Bundle> bundles) {
            List<AvailablePurchase> list = new ArrayList<>();
            if (bundles != null) {
                for (Bundle bundle : bundles) {
                    int responseCode = bundle.getInt("RESPONSE_CODE");
                    if (responseCode == BILLING_RESPONSE_RESULT_OK) {
                        ArrayList<String> responseList = bundle.getStringArrayList("DETAILS_LIST");
                        if (responseList != null) {
                            for (String response : responseList) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    String productId = jsonObject.getString("productId");
                                    String price = jsonObject.getString("price");

                                    // The upgrade is dropped when Pro is already owned; every
                                    // other product is kept. The display name is "Professional"
                                    // for the upgrade and the live name for the rest.
                                    if (!productId.equals(getSkuUpgrade(getContext())) || !hasPro(getContext())) {
                                        list.add(new AvailablePurchase((productId.equals(getSkuUpgrade(getContext())) ? "Professional" : "Deep Detective™ Live"), "", productId, price));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
            // The list is empty when every query failed, no details came back, or only an
            // already-owned upgrade was returned.
            if (!list.isEmpty()) {
                // This default label stands only when the upgrade is missing from the list, which
                // happens when it is owned or its details failed to load.
                mBuyInApp.setText(hasPro(ActivityInApp.this) ? R.string.inApp_alreadyOwned : R.string.error_occurred);
                Subscription subscription;
                try {
                    // Any failure reading the stored tier is treated as Subscription.None.
                    subscription = (Subscription) tinyDB.getObject("dd_live_subscription", Subscription.class);
                } catch (Exception e) {
                    subscription = Subscription.None;
                }
                // Each matching product overwrites its button's clickability, text, background and
                // listener. Each listener captures its own loop element.
                for (AvailablePurchase each : list) {
                    if (each.getSku().equals(getSkuUpgrade(getContext()))) {
                        mBuyInApp.setClickable(!hasPro(getContext()));
                        mBuyInApp.setText(hasPro(getContext()) ? getString(R.string.inApp_alreadyOwned) : each.getPrice());
                        mBuyInApp.setBackgroundResource(hasPro(getContext()) ? R.drawable.button_buy_disabled : R.drawable.button_buy);
                        mBuyInApp.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                purchaseItem(each.getSku(), BILLING_PURCHASE_TYPE_INAPP);
                            }
                        });
                    } else if (each.getSku().equals(getSkuMonth(getContext()))) {
                        mBuySubM.setClickable(subscription != Subscription.None);
                        // Builds a label such as "$1.99/" plus the month string. The owned tier
                        // shows inApp_alreadyOwned on the disabled background instead.
                        mBuySubM.setText(subscription == Subscription.Month ? getString(R.string.inApp_alreadyOwned) : each.getPrice() + "/" + getString(R.string.inApp_sub_month));
                        mBuySubM.setBackgroundResource(subscription == Subscription.Month ? R.drawable.button_buy_disabled : R.drawable.button_buy);
                        mBuySubM.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                purchaseItem(each.getSku(), BILLING_PURCHASE_TYPE_SUBS);
                            }
                        });
                    } else if (each.getSku().equals(getSkuYear(getContext()))) {
                        // Year and lifetime become visible only here, so each stays hidden unless
                        // its details arrived.
                        mBuySubY.setVisibility(View.VISIBLE);
                        mBuySubY.setClickable(subscription != Subscription.None);
                        mBuySubY.setText(subscription == Subscription.Year ? getString(R.string.inApp_alreadyOwned) : each.getPrice() + "/" + getString(R.string.inApp_sub_year));
                        mBuySubY.setBackgroundResource(subscription == Subscription.Year ? R.drawable.button_buy_disabled : R.drawable.button_buy);
                        mBuySubY.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                purchaseItem(each.getSku(), BILLING_PURCHASE_TYPE_SUBS);
                            }
                        });
                    } else if (each.getSku().equals(getSkuLifetime(getContext()))) {
                        mBuySubL.setVisibility(View.VISIBLE);
                        mBuySubL.setClickable(subscription != Subscription.None);
                        mBuySubL.setText(subscription == Subscription.Lifetime ? getString(R.string.inApp_alreadyOwned) : each.getPrice() + "/" + getString(R.string.inApp_subs_unlimited));
                        mBuySubL.setBackgroundResource(subscription == Subscription.Lifetime ? R.drawable.button_buy_disabled : R.drawable.button_buy);
                        mBuySubL.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Lifetime is bought as "inapp", the same type it was queried
                                // with.
                                purchaseItem(each.getSku(), BILLING_PURCHASE_TYPE_INAPP);
                            }
                        });
                    }
                }
            } else {
                // With no product data, labels come only from stored ownership, no listeners are
                // attached, and year and lifetime are hidden.
                mBuyInApp.setText(hasPro(ActivityInApp.this) ? R.string.inApp_alreadyOwned : R.string.error_occurred);
                mBuySubM.setText(hasDDLiveSubscription(ActivityInApp.this) ? R.string.inApp_alreadyOwned : R.string.error_occurred);
                mBuySubY.setVisibility(View.GONE);
                mBuySubL.setVisibility(View.GONE);
            }
        }

        /**
         * Resets a button to the placeholder state and removes its listener.
         */
        private void disableButton(Button button) {
            button.setClickable(false);
            button.setFocusable(false);
            button.setText(getString(R.string.receive_price));
            button.setBackgroundResource(R.drawable.button_buy_disabled);
            button.setOnClickListener(null);
        }
    }

    /**
     * Gives the outer activity as the Context from inside the inner task.
     */
    private Context getContext() {
        return this;
    }

    /**
     * Builds a 36-character token from the 36-symbol alphabet. It is stored before being returned,
     * so validate can find it when the result arrives.
     */
    private String getPayLoad(String sku) {
        String token = new RandomString(36).nextString();
        currentRequest.put(sku, token);
        return token;
    }

    /**
     * The buffer length is fixed at construction and must be at least 1. nextString refills the
     * same buffer on each call.
     */
    private class RandomString {
        private final char[] buf;
        private final SecureRandom random = new SecureRandom();

        private RandomString(int length) {
            if (length < 1) {
                throw new IllegalArgumentException("Length < 1: " + length);
            }
            buf = new char[length];
        }

        private String nextString() {
            for (int idx = 0; idx < buf.length; ++idx) {
                // nextInt(36) picks each position from all 36 symbols.
                buf[idx] = symbols[random.nextInt(symbols.length)];
            }
            return new String(buf);
        }
    }

    /**
     * Filled once by the static block below before any payload is generated.
     */
    private static final char[] symbols = new char[36];

    // Payload alphabet: digits followed by lowercase letters
    static {
        for (int idx = 0; idx < 10; ++idx) {
            symbols[idx] = (char) ('0' + idx);
        }
        // Indices 10 to 35 map to 'a' to 'z'; for example, index 10 gives 'a' and index 35 gives
        // 'z'.
        for (int idx = 10; idx < 36; ++idx) {
            symbols[idx] = (char) ('a' + idx - 10);
        }
    }
}
