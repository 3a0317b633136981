/*
 * Tests the Google Play billing path that SDKManager.initGooglePay sets up, driven through
 * MainActivity's pay, getProductInfos, checkRecords and deleteRecords.
 * BillingClient.setNextPurchasePaid(true) makes the next purchase paid; without it, a purchase
 * ends as cancelled by the user. Paid orders are stored for each player in the files directory as
 * order_records.<uid>, grouped under the channel id as a string. The record checks go through
 * SDKManager.getOrderRecords.
 */
package com.bribenix.ngp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.bribenix.asdk.SDKManager;
import com.bribenix.asdk.UnityMsg;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GooglePayTest extends GameTestBase {

    /**
     * The channel id given to initGooglePay; records are found under its string form, "3".
     */
    private static final int CHANNEL = 3;

    private void buy(int commodity, long uid) {
        BillingClient.setNextPurchasePaid(true);
        activity.pay("{\"commodity_id\":" + commodity + ",\"uid\":" + uid + "}");
    }

    /**
     * Returns the commodity_id of each record that is stored for this player under CHANNEL, in the
     * order stored.
     */
    private List<Integer> recordedCommodities(long uid) throws JSONException {
        List<Integer> commodities = new ArrayList<>();
        for (String record : SDKManager.Instance().getOrderRecords(uid).get(String.valueOf(CHANNEL))) {
            commodities.add(new JSONObject(record).getInt("commodity_id"));
        }
        return commodities;
    }

    @Test
    public void initGooglePayConnectsBilling() {
        SDKManager.Instance().initGooglePay(CHANNEL, activity);
        assertTrue(SDKManager.Instance().HasSdk());
        assertTrue(SDKManager.Instance().PaySdk().inited());
    }

    @Test
    public void productInfosHoldTheStoresListedProductsOnly() throws Exception {
        SDKManager.Instance().initGooglePay(CHANNEL, activity);
        // 4242 is not listed by the store, so only 1002 comes back, keyed by its id.
        activity.getProductInfos("{\"products\":[1002,4242]}");
        JSONObject products = last("gotProducts").getJSONObject("products");
        assertEquals(1, products.length());
        JSONObject chest = products.getJSONObject("1002");
        assertEquals(Arrays.asList("1002", "$4.99", "USD", "Chest of Gems", "330 gems"), Arrays.asList(
                chest.getString("id"), chest.getString("price"), chest.getString("local_price"),
                chest.getString("title"), chest.getString("desc")));
    }

    @Test
    public void payFailsBeforeInitIsUnpaidByDefaultAndRecordsAPaidOrder() throws Exception {
        activity.pay("{\"commodity_id\":1001,\"uid\":7}");
        // Before initGooglePay, pay fails with code -1.
        assertEquals(-1, last("payFailed").getInt("code"));

        SDKManager.Instance().initGooglePay(CHANNEL, activity);
        // An unpaid purchase sends only the user-cancel text as an exception: no paySuccessed
        // message and no record file.
        activity.pay("{\"commodity_id\":1001,\"uid\":7}");
        assertEquals(Arrays.asList("User canceled the purchase."), received(UnityMsg.EXCEPTION));
        assertTrue(received("paySuccessed").isEmpty());
        assertFalse(new File(activity.getFilesDir(), "order_records.7").exists());

        buy(1001, 7);
        // Two purchases of the same commodity give two messages and two records, so duplicates are
        // kept.
        buy(1001, 7);
        assertEquals(2, received("paySuccessed").size());
        JSONObject paid = last("paySuccessed");
        assertEquals(1001, paid.getInt("commodity_id"));
        assertEquals(7, paid.getLong("uid"));
        // order_id is itself JSON, and its "data" field is JSON again that holds productId.
        assertEquals(1001, new JSONObject(new JSONObject(paid.getString("order_id")).getString("data"))
                .getInt("productId"));
        assertTrue(new File(activity.getFilesDir(), "order_records.7").exists());
        assertEquals(Arrays.asList(1001, 1001), recordedCommodities(7));
        // The paid purchases added no exception, so the count is still the one from the cancelled
        // purchase.
        assertEquals(1, received(UnityMsg.EXCEPTION).size());
    }

    @Test
    public void checkRecordsSendsThePlayersRecordsByChannel() throws Exception {
        SDKManager.Instance().initGooglePay(CHANNEL, activity);
        buy(1002, 8);
        activity.checkRecords("{\"uid\":8}");
        JSONArray records = last("checkedRecords").getJSONObject("records").getJSONArray(String.valueOf(CHANNEL));
        assertEquals(1, records.length());
        assertEquals(1002, new JSONObject(records.getString(0)).getInt("commodity_id"));

        activity.checkRecords("{\"uid\":9}");
        // A player with no records gets an empty records object.
        assertEquals(0, last("checkedRecords").getJSONObject("records").length());
    }

    @Test
    public void deleteRecordsRemovesTheOrderThatTheGameGot() throws Exception {
        SDKManager.Instance().initGooglePay(CHANNEL, activity);
        buy(1001, 10);
        buy(1002, 10);
        // The order_id from the first paySuccessed message picks the record to delete; only the
        // 1001 record goes, and the 1002 record stays.
        String order = new JSONObject(received("paySuccessed").get(0)).getString("order_id");
        activity.deleteRecords(new JSONObject().put("uid", 10).put("order_id", order).toString());
        assertEquals(Arrays.asList(1002), recordedCommodities(10));

        activity.deleteRecords("{\"order_id\":\"x\"}");
        // Without uid, deleteRecords sends only the JSONException text.
        assertEquals(Arrays.asList("org.json.JSONException: No value for uid"), received(UnityMsg.EXCEPTION));

        // A record file that can't be read whole is kept as it is.
        File records = new File(activity.getFilesDir(), "order_records.11");
        // Channel "4" holds a string where a list is expected, so the file as a whole is not valid
        // records.
        byte[] partlyMalformed = "{\"3\":[\"{}\"],\"4\":\"no list\"}".getBytes(StandardCharsets.UTF_8);
        Files.write(records.toPath(), partlyMalformed);
        // This paid purchase for uid 11 would otherwise add a record under channel "3"; since the
        // bytes stay the same, nothing is written to this file.
        buy(1001, 11);
        assertArrayEquals(partlyMalformed, Files.readAllBytes(records.toPath()));
    }
}
