package com.fenbera.safephotopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import backend.Store;

import com.fenbera.safephotopro.jactivity.AdvancedFunctionActivity;
import com.fenbera.safephotopro.jactivity.VIPCenterFragmentActivty;
import com.fenbera.safephotopro.japplication.AppConstants;
import com.fenbera.safephotopro.jdata.UserInfo;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.junit.Before;
import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class VipCenterTest extends AppTest {

    private Store.User user;

    /** A new user in the vault, on the account page (the Me tab). */
    @Before
    public void signIn() {
        user = server.store.users.get(signUp("1234"));
        prefs().edit().putBoolean("show_bind_phone_dialog", false).commit();
        host.tap("Me");
        host.waitFor(() -> host.texts().contains("Open VIP for more space"), 20000);
    }

    private void openVipCentre() {
        host.tap("ll_space_capacity");
        host.waitFor(() -> host.texts().contains("Open now"), 20000);
    }

    /** Ends unpaid: the VIP centre stays open, no success toast, the account is not VIP. */
    private void assertUnpaid() {
        host.pump();
        assertTrue(host.top() instanceof VIPCenterFragmentActivty);
        assertFalse(String.valueOf(ShadowToast.getTextOfLatestToast()).contains("done"));
        assertEquals(0, user.vip);
        assertEquals(0, prefs().getInt(AppConstants.userVip, 0));
    }

    @Test
    public void plansFromTheServerAndAnAlipayOrderEndUnpaid() {
        openVipCentre();
        host.tap("SVIP");
        host.pass(1000);
        assertTrue(host.texts().contains("SVIP 1 year | 1 TB of cloud space | Save 34% | ¥238.00"));
        host.tap("VIP");
        host.pass(1000);
        host.tap("VIP 1 year");
        host.tap("Open now");
        host.tap("Alipay");
        host.waitFor(() -> ShadowLog.getLogsForTag("AliPay").size() > 0, 20000);
        Store.Order order = server.store.orders.get(0);
        assertEquals("2", order.itemId);
        assertEquals(1, order.payType);
        // signed with the key the order gave, and the payment was not made
        assertEquals("resultStatus=6001", ShadowLog.getLogsForTag("AliPay").get(0).msg);
        assertUnpaid();
    }

    @Test
    public void weChatPayGetsAPrepayIdAndEndsUnpaid() throws Exception {
        openVipCentre();
        host.tap("Open now");
        host.tap("WeChat Pay");
        host.waitFor(() -> "WeChat is not installed".equals(ShadowToast.getTextOfLatestToast()), 20000);

        host.installWeChat();
        host.tap("Open now");
        host.tap("WeChat Pay");
        // the stand-in's unified order takes the signed order and answers a prepay id; WeChat answers cancelled
        host.waitFor(() -> server.store.orders.size() == 2 && !server.store.orders.get(1).prepayId.isEmpty(), 20000);
        host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 20000);
        assertEquals(2, server.store.orders.get(1).payType);
        host.waitFor(() -> ShadowLog.getLogsForTag("WXPayEntryActivity").size() > 0, 20000);
        assertEquals("type=5 errCode=-2", ShadowLog.getLogsForTag("WXPayEntryActivity").get(0).msg);
        assertUnpaid();

        // were WeChat to answer paid (test code alone), the app refreshes the VIP state from the server
        user.availableKb = 5 * 1024 * 1024;
        host.launch(null, host.weChatAnswer(BaseResp.ErrCode.ERR_OK));
        host.waitFor(() -> DataSupport.findFirst(UserInfo.class).getAvailable() == user.availableKb, 20000);
        assertEquals("WeChat payment done", ShadowToast.getTextOfLatestToast());
        assertEquals(0, user.vip);
    }

    @Test
    public void advancedFunctionsLeadANonVipToTheVipCentre() {
        host.tap("Advanced functions");
        assertTrue(host.top() instanceof AdvancedFunctionActivity);
        host.tap("Recycle bin");
        host.tap("Open VIP");
        assertTrue(host.top() instanceof VIPCenterFragmentActivty);
    }
}
