/*
 * Shows a subscription offer dialog where the user picks a weekly, monthly or yearly plan and buys
 * it, with or without a free trial, through the Play Billing client. onCreate binds the views,
 * connects the billing client and loads product details asynchronously into six SkuDetails fields;
 * the no-trial products also fill the price labels. Tapping a plan tile records the choice in
 * selectedPlan, and the two purchase buttons launch a billing flow for the matching product.
 * Finished purchases reach onPurchasesUpdated and are acknowledged; on success a paid flag is
 * saved to shared preferences, a static flag on Home_Screen is set and the dialog closes.
 */
package com.velvotor.matrixvpn.Change_Server_Feature.Premium_Feature;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.tbuonomo.viewpagerdotsindicator.SpringDotsIndicator;
import com.velvotor.matrixvpn.R;
import com.velvotor.matrixvpn.Vpn_Fragments.Home_Screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Needs a non-null Activity: the billing client, the pager adapter, the toasts and the drawable
 * lookups all use it, and onCreate and onClick skip their work when it is null.
 */
public class PremiumDialog extends Dialog implements View.OnClickListener {
    ViewPager viewPager;
    SpringDotsIndicator dotsIndicator;
    LinearLayout lowLayout;
    LinearLayout midLayout;
    LinearLayout highLayout;
    ImageView closeButton;
    TextView termsText;
    TextView restoreText;
    Button premiumButton;
    Button freeTrialButton;
    TextView weekPriceText;
    TextView monthPriceText;
    TextView yearPriceText;
    TextView yearPerMonthText;
    TextView monthPerMonthText;
    TextView weekPerWeekText;
    Activity activity;
    /**
     * Holds "" until a tile is tapped, then one of "premium_low", "premium_mid" or "premium_high";
     * the purchase buttons map these to the week, month and year products, and "" falls through to
     * the year product.
     */
    String selectedPlan = "";
    /**
     * Evaluates to "PremiumDialog:SUBS", so the product queries log under one filterable tag.
     */
    private static String logTag = PremiumDialog.class.getSimpleName().concat(":SUBS");
    /**
     * Trial products, filled only by onAllProductsLoaded and bought through the free-trial button;
     * each stays null until its SKU comes back from the store.
     */
    private SkuDetails weekProduct;
    private SkuDetails monthProduct;
    private SkuDetails yearProduct;
    /**
     * No-trial products, bought through the premium button; both product callbacks can assign
     * these, so whichever returns last wins.
     */
    private SkuDetails weekNoTrialProduct;
    private SkuDetails monthNoTrialProduct;
    private SkuDetails yearNoTrialProduct;
    /**
     * Created in onCreate with the purchase listener; checkSubscription builds one without a
     * listener only if this is still null.
     */
    private BillingClient billingClient;
    /**
     * Set true only after an acknowledgement succeeds and mirrored into the "is_payment_status"
     * preference.
     */
    boolean paymentStatus;
    SharedPreferences prefs;

    static String getLogTag() {
        return logTag;
    }

    /**
     * Keeps the activity for later billing and UI calls; the theme id goes straight to the Dialog
     * constructor.
     */
    public PremiumDialog(Activity activity, int premiumTheme) {
        super(activity, premiumTheme);

        this.activity = activity;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);
        // Same private "DATA" preference file that onAcknowledged writes the payment flag into, so
        // prefs must be set before any purchase can complete.
        prefs = activity.getSharedPreferences("DATA", Context.MODE_PRIVATE);

        viewPager = findViewById(R.id.viewPager);
        dotsIndicator = findViewById(R.id.spring_dots_indicator);
        lowLayout = findViewById(R.id.premium_low);
        midLayout = findViewById(R.id.premium_mid);
        highLayout = findViewById(R.id.premium_high);
        closeButton = findViewById(R.id.premium_close_btn);
        restoreText = findViewById(R.id.restore);
        premiumButton = findViewById(R.id.premium);
        termsText = findViewById(R.id.terms_page);
        freeTrialButton = findViewById(R.id.freetrial);
        weekPriceText = findViewById(R.id.third);
        monthPriceText = findViewById(R.id.thirdmonth);
        yearPriceText = findViewById(R.id.twelveemonth);
        yearPerMonthText = findViewById(R.id.twelveeemonth);
        monthPerMonthText = findViewById(R.id.fourthmonth);
        weekPerWeekText = findViewById(R.id.fourth);


        // Terms and restore use their own handlers; the tiles, close button and both purchase
        // buttons share onClick, which tells them apart by view id.
        termsText.setOnClickListener(this::openTerms);
        restoreText.setOnClickListener(this::onRestoreClick);
        lowLayout.setOnClickListener(this);
        midLayout.setOnClickListener(this);
        highLayout.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        premiumButton.setOnClickListener(this);
        freeTrialButton.setOnClickListener(this);


        // Billing is only set up when an activity exists, so with a null activity billingClient
        // stays null until checkSubscription creates one.
        if (activity != null) {
            PremiumPagerAdapter viewPagerAdapter = new PremiumPagerAdapter(activity);
            viewPager.setAdapter(viewPagerAdapter);
            dotsIndicator.setViewPager(viewPager);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                }
            });


            // Every purchase result from launchBillingFlow comes back through onPurchasesUpdated;
            // enablePendingPurchases lets pending purchases be delivered, and acknowledgePurchase
            // skips them until their state is PURCHASED.
            billingClient = BillingClient.newBuilder(activity)
                    .setListener(this::onPurchasesUpdated)
                    .enablePendingPurchases()
                    .build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // The full query runs only on a successful connection.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // The billing client is ready; load every subscription product.
                        queryAllProducts();
                    }
                    // Runs on every setup callback whatever the response code, so the price labels
                    // can still be filled once the no-trial SKUs load.
                    queryNoTrialProducts();
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // Only logged; nothing reconnects here, and the next reconnect happens when
                    // the restore link calls checkSubscription.
                    Log.d(getLogTag(), "onBillingServiceDisconnected");
                }
            });
        }
    }

    /**
     * Opens the terms page in whatever app handles ACTION_VIEW; if none can, startActivity throws
     * ActivityNotFoundException and the app's store page is opened instead.
     */
    private void openTerms(View v) {
        if (activity != null) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appmaker.example/policy/termofusage.txt")));
            } catch (ActivityNotFoundException anfe) {
                // openUrl checks resolveActivity first, so this fallback does nothing if no app
                // can open the store page either.
                openUrl(activity, "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
            }
        }
    }

    /**
     * Gives no purchase restore flow; it only reconnects and shows a toast saying whether a
     * subscription is found.
     */
    private void onRestoreClick(View v) {
        checkSubscription();

    }

    /**
     * Called by the billing client after each launched purchase flow; on OK with a non-null list
     * every purchase is passed on for acknowledgement, and any other result changes nothing.
     */
    private void onPurchasesUpdated(
            BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                acknowledgePurchase(purchase);
            }

        } else {
            billingResult.getResponseCode();
        }
    }

    /**
     * Asks the store for the three no-trial subscription SKUs; the answer arrives asynchronously
     * in onNoTrialProductsLoaded.
     */
    private void queryNoTrialProducts() {
        Log.d(logTag, "getProducts");
        List<String> skuList = new ArrayList<>();
        skuList.add("1week_nofreetrial");

        skuList.add("1month_nofreetrial");

        skuList.add("1year_nofreetrial");

        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList).setType("subs")
                .build();
        billingClient.querySkuDetailsAsync(params, this::onNoTrialProductsLoaded);
    }

    /**
     * Maps each returned SKU id to its no-trial field and ignores unknown ids; a failed or null
     * answer shows an error toast.
     */
    private void onNoTrialProductsLoaded(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
            if (!skuDetailsList.isEmpty()) {
                for (SkuDetails skuDetails : skuDetailsList) {
                    switch (skuDetails.getSku()) {
                        case "1week_nofreetrial":
                            weekNoTrialProduct = skuDetails;
                            break;

                        case "1month_nofreetrial":
                            monthNoTrialProduct = skuDetails;
                            break;

                        case "1year_nofreetrial":
                            yearNoTrialProduct = skuDetails;
                            break;
                    }
                    // Checked inside the loop, so the labels are written as soon as all three
                    // fields are non-null, which also counts fields already set by
                    // onAllProductsLoaded; later iterations write them again with the same values.
                    if (monthNoTrialProduct != null && yearNoTrialProduct != null && weekNoTrialProduct != null) {

                        Log.d("All_Prices", "  " + monthNoTrialProduct.d() + "     " + yearNoTrialProduct.d() + "     " + weekNoTrialProduct.d());
                        yearPriceText.setText(yearNoTrialProduct.d() + "");
                        monthPriceText.setText(monthNoTrialProduct.d() + "");
                        weekPriceText.setText(weekNoTrialProduct.d() + "");
                        // Each tier gets a per-period label: year and month end in "/mo", week
                        // ends in "/wk".
                        yearPerMonthText.setText(" " + yearNoTrialProduct.d() + "/mo");
                        monthPerMonthText.setText(" " + monthNoTrialProduct.d() + "/mo");
                        weekPerWeekText.setText(" " + weekNoTrialProduct.d() + "/wk");

                    }
                }
            }
        } else {
            // Toasts need the activity context, so the error is silent when activity is null.
            if (activity != null) {
                Toast.makeText(activity, "Error in retrieving products from store", Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Starts a new connection each time it is called and reports the subscription state by toast
     * only; it neither acknowledges purchases nor changes the saved payment flag.
     */
    private void checkSubscription() {
        if (billingClient == null) {
            // Reached when onCreate skipped billing setup; this client has no purchase listener,
            // so it cannot deliver results from launched purchases.
            billingClient = BillingClient.newBuilder(activity).enablePendingPurchases().build();
        }
        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Synchronous cached query for owned subscriptions; its list decides the toast
                // below.
                Purchase.PurchasesResult subsPurchasesResult = billingClient.queryPurchases("subs");
                // The callback's own list is not used; the callback's result code and the earlier
                // query result go to onSubscriptionsChecked.
                billingClient.a("subs", (result, list) -> onSubscriptionsChecked(subsPurchasesResult, result, list));
            }

            private void onSubscriptionsChecked(Purchase.PurchasesResult subsPurchasesResult, BillingResult billingResult, List<?> list) {
                // Response code 0 is BillingResponseCode.OK; Objects.requireNonNull throws
                // NullPointerException if the cached query returned a null list instead of an
                // empty one.
                if (billingResult.getResponseCode() == 0
                        && !Objects.requireNonNull(subsPurchasesResult.getPurchasesList()).isEmpty()) {
                    Toast.makeText(activity, "Already Subscribed", Toast.LENGTH_SHORT).show();

                } else {
                    Toast.makeText(activity, "No Subscription", Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d("billingprocess", "onBillingServiceDisconnected");
            }
        });
    }

    /**
     * Starts the view intent only when the context is non-null and some activity resolves it, so a
     * missing handler is silently ignored instead of throwing.
     */
    public void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        if (context != null && intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }

    }

    /**
     * Asks for all six SKUs, trial and no-trial, in one subscription query; results arrive
     * asynchronously in onAllProductsLoaded.
     */
    private void queryAllProducts() {
        Log.d(logTag, "getProducts");
        List<String> skuList = new ArrayList<>();
        skuList.add("1week");
        skuList.add("1week_nofreetrial");

        skuList.add("1month");
        skuList.add("1month_nofreetrial");

        skuList.add("1year");
        skuList.add("1year_nofreetrial");


        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList).setType("subs")
                .build();
        billingClient.querySkuDetailsAsync(params, this::onAllProductsLoaded);
    }

    /**
     * Fills all six product fields from the answer without touching the labels; a SKU not returned
     * leaves its field null, and the matching purchase button then shows "Error".
     */
    private void onAllProductsLoaded(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
            if (!skuDetailsList.isEmpty()) {
                for (SkuDetails skuDetails : skuDetailsList) {
                    switch (skuDetails.getSku()) {
                        case "1week":
                            weekProduct = skuDetails;
                            break;
                        case "1week_nofreetrial":
                            weekNoTrialProduct = skuDetails;
                            break;
                        case "1month":
                            monthProduct = skuDetails;
                            break;
                        case "1month_nofreetrial":
                            monthNoTrialProduct = skuDetails;
                            break;
                        case "1year":
                            yearProduct = skuDetails;
                            break;
                        case "1year_nofreetrial":
                            yearNoTrialProduct = skuDetails;
                            break;

                    }
                }
            }
        } else {
            if (activity != null) {
                Toast.makeText(activity, "Error in retrieving products from store", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Only PURCHASED, not yet acknowledged purchases are acknowledged; pending or already
     * acknowledged ones are skipped, so onAcknowledged never runs for them and the payment flag is
     * left unchanged.
     */
    private void acknowledgePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = this::onAcknowledged;
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams
                                .newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
                Log.d("Heree22", "aa");

            }
        }
    }

    /**
     * Runs on the billing client's callback after the acknowledge request and records the outcome
     * in the "DATA" preferences.
     */
    private void onAcknowledged(BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // The purchase has been acknowledged
            paymentStatus = true;
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putBoolean("is_payment_status", paymentStatus).apply();
            }
            // Static flag on Home_Screen, so the paid state is visible to it without re-reading
            // preferences.
            Home_Screen.isVpnEnabled = true;
            Log.d("Heree", "aa");
            // The dialog closes only on success; on failure it stays open.
            dismiss();
        } else {
            // The purchase acknowledgement failed
            Log.d("No_Payment_Achieved", "no_subs");
            // On failure the stored flag and the Home_Screen flag are both forced to false, even
            // if an earlier purchase had set them true.
            if (prefs != null) {
                SharedPreferences.Editor prefsEdit = prefs.edit();
                if (prefsEdit != null) {
                    prefsEdit.putBoolean("is_payment_status", false).apply();
                    Home_Screen.isVpnEnabled = false;


                }
            }
        }
    }

    /**
     * Dispatches by view id; nothing happens when activity is null, because every branch needs it
     * for drawables, toasts or the billing flow.
     */
    @Override
    public void onClick(View v) {
        if (activity != null) {
            switch (v.getId()) {

                case R.id.premium_close_btn:
                    dismiss();
                    break;
                case R.id.premium_low:
                    // All three backgrounds are cleared before one is set, so only the tapped tile
                    // stays highlighted.
                    lowLayout.setBackground(null);
                    midLayout.setBackground(null);
                    highLayout.setBackground(null);
                    lowLayout.setBackground(ContextCompat.getDrawable(activity, R.drawable.shape_premium_left));
                    selectedPlan = "premium_low";
                    break;
                case R.id.premium_mid:
                    lowLayout.setBackground(null);
                    midLayout.setBackground(null);
                    highLayout.setBackground(null);
                    midLayout.setBackground(ContextCompat.getDrawable(activity, R.drawable.shape_premium_middle));
                    selectedPlan = "premium_mid";
                    break;
                case R.id.premium_high:
                    lowLayout.setBackground(null);
                    midLayout.setBackground(null);
                    highLayout.setBackground(null);
                    highLayout.setBackground(ContextCompat.getDrawable(activity, R.drawable.shape_premium_right));
                    selectedPlan = "premium_high";
                    break;
                // Launches the no-trial product for the chosen tier; a null product or a non-zero
                // launch code shows an "Error" toast, and the purchase outcome arrives later in
                // onPurchasesUpdated.
                case R.id.premium:
                    // Subscriptions without a free trial
                    if (selectedPlan.equals("premium_low")) {
                        if (weekNoTrialProduct != null) {
                            BillingFlowParams billingFlowParams =
                                    BillingFlowParams.newBuilder()
                                            .setSkuDetails(weekNoTrialProduct)
                                            .build();

                            BillingResult result = billingClient.launchBillingFlow(activity, billingFlowParams);
                            if (result.getResponseCode() != 0) {
                                Toast.makeText(activity, "Error", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(activity, "Error", Toast.LENGTH_SHORT).show();
                        }
                    } else if (selectedPlan.equals("premium_mid")) {
                        if (monthNoTrialProduct != null) {
                            BillingFlowParams billingFlowParams =
                                    BillingFlowParams.newBuilder()
                                            .setSkuDetails(monthNoTrialProduct)
                                            .build();

                            BillingResult result = billingClient.launchBillingFlow(activity, billingFlowParams);
                            if (result.getResponseCode() != 0) {
                                Toast.makeText(activity, "Error", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(activity, "Error", Toast.LENGTH_SHORT).show();
                        }
                    } else if (selectedPlan.equals("premium_high")) {
                        if (yearNoTrialProduct != null) {
                            BillingFlowParams billingFlowParams =
                                    BillingFlowParams.newBuilder()
                                            .setSkuDetails(yearNoTrialProduct)
                                            .build();

                            BillingResult result = billingClient.launchBillingFlow(activity, billingFlowParams);
                            if (result.getResponseCode() != 0) {
                                Toast.makeText(activity, "Error", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(activity, "Error", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // No tile tapped: selectedPlan is still "", so the yearly no-trial product
                        // is bought by default.
                        if (yearNoTrialProduct != null) {
                            BillingFlowParams billingFlowParams =
                                    BillingFlowParams.newBuilder()
                                            .setSkuDetails(yearNoTrialProduct)
                                            .build();

                            BillingResult result = billingClient.launchBillingFlow(activity, billingFlowParams);
                            if (result.getResponseCode() != 0) {
                                Toast.makeText(activity, "Error", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(activity, "Error", Toast.LENGTH_SHORT).show();
                        }

                    }
                    break;

                // Same mapping as the premium button but with the trial products: low to "1week",
                // mid to "1month", high to "1year".
                case R.id.freetrial:
                    if (selectedPlan.equals("premium_low")) {
                        if (weekProduct != null) {
                            BillingFlowParams billingFlowParams =
                                    BillingFlowParams.newBuilder()
                                            .setSkuDetails(weekProduct)
                                            .build();

                            BillingResult result = billingClient.launchBillingFlow(activity, billingFlowParams);
                            if (result.getResponseCode() != 0) {
                                Toast.makeText(activity, "Error", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(activity, "Error", Toast.LENGTH_SHORT).show();
                        }
                    } else if (selectedPlan.equals("premium_mid")) {
                        if (monthProduct != null) {
                            BillingFlowParams billingFlowParams =
                                    BillingFlowParams.newBuilder()
                                            .setSkuDetails(monthProduct)
                                            .build();

                            BillingResult result = billingClient.launchBillingFlow(activity, billingFlowParams);
                            if (result.getResponseCode() != 0) {
                                Toast.makeText(activity, "Error", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(activity, "Error", Toast.LENGTH_SHORT).show();
                        }
                    } else if (selectedPlan.equals("premium_high")) {
                        if (yearProduct != null) {
                            BillingFlowParams billingFlowParams =
                                    BillingFlowParams.newBuilder()
                                            .setSkuDetails(yearProduct)
                                            .build();

                            BillingResult result = billingClient.launchBillingFlow(activity, billingFlowParams);
                            if (result.getResponseCode() != 0) {
                                Toast.makeText(activity, "Error", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(activity, "Error", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // With selectedPlan still "", the yearly trial product is the default,
                        // matching the premium button's fallback.
                        if (yearProduct != null) {
                            BillingFlowParams billingFlowParams =
                                    BillingFlowParams.newBuilder()
                                            .setSkuDetails(yearProduct)
                                            .build();

                            BillingResult result = billingClient.launchBillingFlow(activity, billingFlowParams);
                            if (result.getResponseCode() != 0) {
                                Toast.makeText(activity, "Error", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(activity, "Error", Toast.LENGTH_SHORT).show();
                        }

                    }


                    break;
            }
        }
    }
}
