/*
 * Connects the game to Google Play Billing. It loads in-app product details for Unity and runs
 * purchases. init stores the activity, builds a BillingClient with this object as its purchase
 * listener and connects it. getProductInfos and pay each query SKU details asynchronously. pay
 * also starts a billing flow, whose result comes back in onPurchasesUpdated. That callback reports
 * the purchase to SDKManager using the payInfo that pay saved, then consumes it. Most lifecycle,
 * account and sharing hooks from PaySdk are left empty here.
 */
package com.bribenix.asdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePay extends PaySdk implements PurchasesUpdatedListener{
    /**
     * Created in initGooglePay. getProductInfos, pay and onPurchasesUpdated all use it, so init
     * must run before any of them.
     */
    private BillingClient billingClient;
    static int PayRequestCode = 1001;

    @Override
    public void init(Activity main, int id) {
        super.init(main, id);
        // Runs after super.init because the client builder needs mainAct, which super.init stores.
        initGooglePay();
    }

    @Override
    public void onStart() {

    }



    @Override
    public void onRestart() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void userUpdate(final JSONObject object){
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onNewIntent(Intent intent) {
    }
    @Override
    public void openAiHelp(final JSONObject object){
    }
    @Override
    public void onBackPressed() {
    }
    @Override
    public void onStop() {
    }
    @Override
    public void onDestroy() {
    }
    @Override
    public void languageTranslation(JSONObject object){

    }
    @Override
    public void traceEvent(String gaId){

    }
    @Override
    public void openDownLoad(final JSONObject object){

    }
    @Override
    public void closeDownLoad(JSONObject object){

    }
    @Override
    public void share(JSONObject object){

    }

    @Override
    public void login(String type){
    }



    @Override
    public void logout(String type){
    }
    @Override
    public void showUserInfo(String type){
    }

    @Override
    public void openAccountCenter() {
    }

    @Override
    public void bindAccount(JSONObject bindData) {

    }

    @Override
    public void requestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    public void initGooglePay()
    {
        // Registers this object as the PurchasesUpdatedListener, so the result of every launched
        // billing flow comes back to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(mainAct).setListener(this)
                .build();
        //启动谷歌支付
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // inited becomes true whenever setup finishes, whatever response code
                // billingResult carries. A disconnect leaves it unchanged.
                inited = true;
            }
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }
    /**
     * Builds a float from only the digit and dot characters of str, dropping currency symbols and
     * separators: "US$1,234.50" keeps "1234.50" and returns 1234.5. Two dots, as in "1.2.3", make
     * Float.parseFloat throw NumberFormatException.
     */
    float parseNumber(String str)
    {
        String digits = "";
        for (int i = 0; i < str.length(); i++) {
            if ("0123456789.".contains(str.substring(i, i + 1))) {
                digits += str.charAt(i);
            }
        }
        return Float.parseFloat(digits);
    }
    @Override
    public void getProductInfos(JSONObject paras) {
        mainAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<String> skuList = new ArrayList<String>();
                    // paras must hold a "products" array of integers, and each is turned into its
                    // decimal string, so 1001 becomes the SKU "1001". A missing key or a
                    // non-integer entry throws JSONException, which is reported to Unity below.
                    JSONArray idsArray = paras.getJSONArray("products");
                    for (int i = 0; i < idsArray.length(); i++)
                    {
                        skuList.add(String.valueOf(idsArray.getInt(i)));
                    }
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                    // The listener runs later, and the Unity message is sent from it rather than
                    // from this method.
                    billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            // The result map is keyed by SKU, so a SKU returned twice keeps only
                            // its last entry. Each item carries the formatted price twice, as
                            // price and raw_price, and the currency code under local_price.
                            Hashtable<String, Object> products = new Hashtable<String, Object>();
                            for (SkuDetails details : skuDetailsList) {
                                Hashtable<String, Object> item = new Hashtable<String, Object>();
                                item.put("id", details.getSku());
                                item.put("price", details.getPrice());
                                item.put("local_price", details.getPriceCurrencyCode());
                                item.put("title", details.getTitle());
                                item.put("desc", details.getDescription());
                                item.put("raw_price", details.getPrice());
                                products.put(details.getSku(), item);
                                Log.d("unity", details.toString());
                            }
                            Map<String, Object> data = new Hashtable<>();
                            data.put("products", products);
                            // Sends {"products": {sku: item}} to Unity under the "gotProducts"
                            // event.
                            UnityMsg.Instance().sendMsg(data, "gotProducts");
                        }
                    });
                }
                catch (JSONException e)
                {
                    UnityMsg.Instance().sendException(e.toString());
                }
            }
        });
    }
    @Override
    public void pay(JSONObject paras) {
        // super.pay keeps paras as payInfo. onPurchasesUpdated later reads commodity_id and uid
        // from it, so the request must hold both.
        super.pay(paras);
        mainAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<String> skuList = new ArrayList<String>();
                    // commodity_id is read as an integer and used as the only SKU string, e.g. 42
                    // becomes "42".
                    skuList.add(String.valueOf(paras.getInt("commodity_id")));
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                    billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            // Launches the purchase for the first returned detail, and the outcome
                            // arrives asynchronously in onPurchasesUpdated.
                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetailsList.get(0))
                                    .build();
                            billingClient.launchBillingFlow(mainAct, billingFlowParams);
                        }
                    });
                }
                catch (Exception e)
                {
                    UnityMsg.Instance().sendException(e.toString());
                }
            }
        });
    }

    @Override
    public void onResume() {

    }

    @Override
    public Boolean inited(){
        return inited;
    }

    /**
     * orderIdStr must be JSON whose "order_id" is a JSON string, whose "data" is in turn a JSON
     * string holding orderId. orderIdSdk has the shape onPurchasesUpdated sends, {"data":
     * purchaseJson}. If both nest down to orderId "GPA.1" the result is true. Any missing key or
     * malformed JSON returns false instead of throwing.
     */
    @Override
    public boolean compareOrderId(String orderIdStr, String orderIdSdk)
    {
        try {
            JSONObject order = new JSONObject(orderIdStr);
            JSONObject orderId = new JSONObject(order.getString("order_id"));
            JSONObject orderData = new JSONObject(orderId.getString("data"));
            JSONObject sdkOrderData = new JSONObject(new JSONObject(orderIdSdk).getString("data"));
            return orderData.getString("orderId").equals(sdkOrderData.getString("orderId"));
        }catch (Exception e)
        {
            return false;
        }
    }
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Only the first purchase in the list is reported and consumed.
            Purchase purchase = purchases.get(0);
            try {
                // Reports the purchase as {"data": originalJson} together with the commodity_id
                // and uid that pay saved in payInfo.
                SDKManager.Instance().paySuccessed(
                        new JSONObject().put("data", purchase.getOriginalJson()).toString(),
                        payInfo.getInt("commodity_id"),
                        payInfo.getLong("uid")
                        );
                // Consumes the purchase after reporting it, so the same in-app product can be
                // bought again. This is reached only if reporting threw no JSONException, and the
                // consume result is ignored.
                ConsumeParams consumeParams =
                                    ConsumeParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();
                billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult result, String purchaseToken) {
                    }
                });
            } catch (JSONException e) {
                UnityMsg.Instance().sendException(e.toString());
            }
        } else {
            // Any non-OK code, user cancellation included, reaches Unity as an exception carrying
            // the debug message.
            UnityMsg.Instance().sendException(billingResult.getDebugMessage());
        }
    }
}
