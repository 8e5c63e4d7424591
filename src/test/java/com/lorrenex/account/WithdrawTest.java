/*
 * Covers the account money screens against the test server. Withdrawal uses the seeded demo
 * account. Alipay binding and the payment password use a freshly signed-in user. The account data
 * screen is checked unbound and bound, and a Taobao bind is followed by a Taobao login. Each test
 * checks what the screen shows or toasts and also, through api or the "user" preferences, what
 * actually changed. money reads the balance through the mycash call, so a withdrawal can be
 * checked by its amount.
 */
package com.lorrenex.account;

import android.content.SharedPreferences;
import android.view.View;

import com.loopj.android.http.PersistentCookieStore;
import com.lorrenex.R;
import com.lorrenex.ShadowAsyncHttpResponseHandler;
import com.lorrenex.home.ChengGongActivity;
import com.lorrenex.home.LoginActivity;
import com.lorrenex.home.PersonDataActivity;
import com.lorrenex.home.TaoBaoActivity;
import com.lorrenex.home.TiMoneyActivity;
import com.lorrenex.home.ZhiFuPassWordActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;

/** J19 withdrawal, J20 account data, J21 Alipay binding, J22 payment password. */
public class WithdrawTest extends AccountCase {

    /** Only demo has money (and its Alipay account and payment password 123456 come with it). */
    @Test
    public void withdrawal() throws Exception {
        String cookie = loginAs("demo", "123456");
        // The balance is read before the screen opens and every later check is relative to it, so
        // the test holds whatever demo's balance is.
        int before = money(cookie);
        TiMoneyActivity screen = launch(TiMoneyActivity.class);
        waitUntil("balance", () -> text(screen, R.id.keyong_yue).equals("可用余额：¥" + before));
        assertEquals("请确认您的支付宝账号：demo@example.com", text(screen, R.id.edit_tixian_zhanghao));
        View apply = screen.findViewById(R.id.queren_btn);

        // One more than the balance, so the amount check refuses it.
        type(screen, R.id.edit_tixian_jin_e, String.valueOf(before + 1));
        type(screen, R.id.zhifu_ti_money, "123456");
        // Requests are counted around the click: the too-large amount must be refused on the
        // device, with no request sent.
        int sent = ShadowAsyncHttpResponseHandler.requests;
        clickForToast(apply, "您的余额不足！");
        assertEquals("not sent", sent, ShadowAsyncHttpResponseHandler.requests);
        // Empty and fractional amounts both get the whole-yuan message.
        type(screen, R.id.edit_tixian_jin_e, "");
        clickForToast(apply, "请输入正确的提现金额（整数元）");
        type(screen, R.id.edit_tixian_jin_e, "1.5");
        clickForToast(apply, "请输入正确的提现金额（整数元）");
        type(screen, R.id.edit_tixian_jin_e, "1");
        // A wrong payment password is refused without moving the balance or closing the screen.
        type(screen, R.id.zhifu_ti_money, "000000");
        clickForToast(apply, "支付密码错误");
        assertEquals(before, money(cookie));
        assertFalse(screen.isFinishing());

        type(screen, R.id.zhifu_ti_money, "123456");
        // A valid 1-yuan request finishes the screen, opens the success screen and lowers the
        // server balance by exactly 1.
        apply.performClick();
        waitUntil("applied", screen::isFinishing);
        assertEquals(ChengGongActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(before - 1, money(cookie));
    }

    @Test
    public void bindAlipay() throws Exception {
        String cookie = signInNewUser();
        TaoBaoActivity screen = launch(TaoBaoActivity.class);
        View ok = screen.findViewById(R.id.queren_btn);
        // Both fields empty: refused, and the screen stays open.
        clickForToast(ok, "请填写支付宝账号和真实姓名");
        assertFalse(screen.isFinishing());
        type(screen, R.id.edit_text_zhifubao_mingzi, "张三");
        // The account is typed with surrounding spaces; the bindlist check below expects it stored
        // without them.
        type(screen, R.id.edit_text_zhifubao, " zs@example.com ");
        clickForToast(ok, "支付宝绑定成功");
        assertTrue(screen.isFinishing());
        // Binding also sets the local flag that the data screen reads.
        assertTrue(app.getSharedPreferences("user", 0).getBoolean("is_login_zhifubao", false));
        assertEquals("zs@example.com", api("m=user&a=bindlist", null, cookie).getJSONObject("data").getString("alipay"));
    }

    @Test
    public void paymentPassword() throws Exception {
        String cookie = signInNewUser();
        ZhiFuPassWordActivity screen = launch(ZhiFuPassWordActivity.class);
        View ok = screen.findViewById(R.id.queren_btn);
        // Three digits are refused as shorter than six.
        type(screen, R.id.edit_text_tixian_mima, "123");
        clickForToast(ok, "支付密码至少6位");
        assertFalse(screen.isFinishing());
        type(screen, R.id.edit_text_tixian_mima, "654321");
        clickForToast(ok, "支付密码设置成功");
        assertTrue(screen.isFinishing());
        // the server now knows it: it is accepted as the old password
        assertEquals("1", api("m=user&a=password", "oldpassword=654321&password=654321", cookie).getString("status"));
    }

    @Test
    public void accountData() throws Exception {
        String cookie = signInNewUser();
        PersonDataActivity screen = launch(PersonDataActivity.class);
        SharedPreferences user = app.getSharedPreferences("user", 0);
        // The bind list answer counts as stored once the user preferences contain zhifubaozh.
        waitUntil("bindlist", () -> user.contains("zhifubaozh"));
        // Unbound state: the account name and the change link are hidden, and the bind prompt is
        // shown.
        assertEquals(View.GONE, screen.findViewById(R.id.zhifubao_name_tv).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.zhifubao_vis).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.change_zhifubao_tv).getVisibility());
        clickForToast(screen.findViewById(R.id.alipay_taobao), "您已登录淘宝账号，请勿重复操作~");
        screen.findViewById(R.id.alipay_zhifu).performClick();
        assertEquals(TaoBaoActivity.class.getName(), nextStarted().getComponent().getClassName());
        screen.findViewById(R.id.mima_zhifu).performClick();
        assertEquals(ZhiFuPassWordActivity.class.getName(), nextStarted().getComponent().getClassName());

        // bound, as TaoBaoActivity leaves it
        api("m=user&a=alipay&do=myalipay", "name=李四&alipay=ls@example.com", cookie);
        user.edit().putBoolean("is_login_zhifubao", true).putString("login_type", "zhanghao").commit();
        PersonDataActivity bound = launch(PersonDataActivity.class);
        // Waits until the bound account appears as the shown name.
        waitUntil("bindlist", () -> text(bound, R.id.zhifubao_name_tv).equals("ls@example.com"));
        assertEquals(View.VISIBLE, bound.findViewById(R.id.zhifubao_name_tv).getVisibility());
        assertEquals(View.GONE, bound.findViewById(R.id.zhifubao_vis).getVisibility());
        bound.findViewById(R.id.change_zhifubao_tv).performClick();
        assertEquals(TaoBaoActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /**
     * J20 Taobao bind, and J11's Taobao login after it. The only test that signs in the stand-in's one
     * Taobao account, so on the shared server nobody holds it before.
     */
    @Test
    public void taobaoBindThenLogin() {
        SharedPreferences user = app.getSharedPreferences("user", 0);
        loginAs("demo", "123456");
        PersonDataActivity demo = launch(PersonDataActivity.class);
        clickForToast(demo.findViewById(R.id.alipay_taobao), "淘宝账号绑定成功");
        // demo is user 1 and stays signed in after binding.
        assertEquals("1", user.getString("userid", ""));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // signed out, a Taobao login signs into the user who bound it
        user.edit().clear().commit();
        new PersistentCookieStore(app).clear();
        LoginActivity login = launch(LoginActivity.class);
        login.findViewById(R.id.login_taobao).performClick();
        // The OAuth flow ends when the login screen finishes.
        waitUntil("oauth", login::isFinishing);
        assertEquals("1", user.getString("userid", ""));
        assertEquals("taobao", user.getString("login_type", ""));

        // another account can't bind it: refused, the dialog closes and the user stays
        loginAs("scorer", "123456");
        PersonDataActivity scorer = launch(PersonDataActivity.class);
        clickForToast(scorer.findViewById(R.id.alipay_taobao), "该淘宝账号已绑定其他账号");
        // scorer, user 3, stays signed in after the refusal.
        assertEquals("3", user.getString("userid", ""));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ShadowAsyncHttpResponseHandler.offline = true;
        clickForToast(scorer.findViewById(R.id.alipay_taobao), "网络连接失败");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Posts an empty body to mycash and returns data.money; getInt throws if the field is missing
     * or not a number.
     */
    private static int money(String cookie) throws Exception {
        JSONObject cash = api("m=user&a=mycash", "", cookie);
        return cash.getJSONObject("data").getInt("money");
    }
}
