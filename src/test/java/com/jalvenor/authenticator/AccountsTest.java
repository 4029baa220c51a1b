/*
 * Robolectric tests that drive the account screens end to end: adding accounts by hand or from a
 * QR code, the OTP list and its 60-second refresh cycle, and selecting, deleting and reordering
 * accounts. They also cover AccountsDataHandler's selection and OTP-seed rules. Accounts persist
 * through AccountsDataHandler, with a plain Activity as the context. Most assertions read the
 * accounts back in the compact "uids" form, where "1* 2" means UIDs ending in 1 and 2 with the
 * first one selected. The main looper is idled after each click or dialog answer so posted work
 * has run before anything is checked.
 */
package com.jalvenor.authenticator;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.samples.vision.barcodereader.BarcodeCapture;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jalvenor.authenticator.models.JalvenorAccount;
import com.jalvenor.authenticator.pin.UID_QR_Fragment;
import com.jalvenor.authenticator.pin.UTCOTP;
import com.jalvenor.authenticator.utils.AccountsDataHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Date;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    private static final String UID = "1234567890123456";
    private Activity activity;

    /**
     * The Activity is only built, not created; it serves as the Context through which
     * AccountsDataHandler reads and writes the stored accounts.
     */
    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).get();
        // The OTP cycle count is static: each test starts a new cycle
        Field count = ManageAccountsFragment.class.getDeclaredField("PROGRESS_COUNT");
        // The field is private and static, so reflection is needed to reach it. Because it is
        // static it can outlive a single activity, and a leftover value would start the cycle
        // partway through and shift the progress values asserted below.
        count.setAccessible(true);
        count.setInt(null, 0);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Idling the main looper runs any work the click posted to the main thread before the caller
     * asserts anything.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static String startedClass(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Renders accounts in stored order as the last character of each UID, with "*" added when the
     * account is selected. For UIDs ending 1, 2 and 3 with the last one selected, it gives "1 2
     * 3*". UIDs must have at least 16 characters.
     */
    private static String uids(JalvenorAccount[] accounts) {
        StringBuilder sb = new StringBuilder();
        for (JalvenorAccount account : accounts)
            sb.append(account.getUid().substring(15)).append(account.isSelected() ? "*" : "").append(' ');
        return sb.toString().trim();
    }

    /**
     * Each digit completes the 15-digit prefix into a 16-digit UID labelled "Account <digit>". As
     * selectionRules shows, each new account becomes the selected one, and a UID that is already
     * stored is selected again instead of being added.
     */
    private void store(String... lastDigits) {
        for (String d : lastDigits)
            AccountsDataHandler.addNewAccount("123456789012345" + d, "Account " + d, activity);
    }

    private static void fillUidForm(Activity a, String uid, String label) {
        ((EditText) a.findViewById(R.id.editTxtUID)).setText(uid);
        ((EditText) a.findViewById(R.id.editTxtLabel)).setText(label);
    }

    /**
     * Draws a 200×200 black-and-white image of the text as a QR code, pixel by pixel from the
     * zxing matrix, so the scanner can decode it as if it came from the camera.
     */
    private static Bitmap qrFrame(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap frame = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++)
            for (int y = 0; y < 200; y++)
                frame.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
        return frame;
    }

    /**
     * A RecyclerView creates no row views until it is measured and laid out, so this forces a
     * 1080×1920 layout before callers use getChildAt. It must be called again after the data
     * changes.
     */
    private static RecyclerView list(Activity a, int id) {
        RecyclerView rv = a.findViewById(id);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    /**
     * Presses a button of the most recent AlertDialog and idles the looper so the button's
     * listener has run before the next assertion.
     */
    private static void answerLatestDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Job 5: the empty dashboard asks for a UID and label, stores them and lists the account. */
    @Test
    public void addAccountByHandOnEmptyDashboard() {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        fillUidForm(dashboard, UID, "Work");
        click(dashboard, R.id.proceedButton);

        assertEquals(DashboardActivity.class.getName(), startedClass(dashboard));
        JalvenorAccount[] accounts = AccountsDataHandler.getAccounts(dashboard);
        assertEquals(1, accounts.length);
        assertEquals("Work", accounts[0].getLabel());

        // A second dashboard stands in for reopening the app: it has to read the account back from
        // storage and show its label and the OTP cached for it.
        DashboardActivity reopened = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        RecyclerView rv = list(reopened, R.id.rv_frag_accounts);
        View row = rv.getChildAt(0);
        assertEquals("Work", ((TextView) row.findViewById(R.id.tv_account_label)).getText().toString());
        assertEquals(AccountsDataHandler.getAccounts(reopened)[0].getCachedOtp(),
                ((TextView) row.findViewById(R.id.tv_otp)).getText().toString());
    }

    /** The add-account form's rules: proceed only at 16 characters, digits only, a label. */
    @Test
    public void uidFormRejectsBadUidAndEmptyLabel() {
        ConfigUIDOuterActivity config = Robolectric.buildActivity(ConfigUIDOuterActivity.class).setup().get();
        assertEquals("Add Account", text(config, R.id.toolbar_title));
        View proceed = config.findViewById(R.id.proceedButton);

        // Fifteen characters keep the proceed button hidden. At sixteen it appears even though the
        // value holds a letter, because the digit check runs only on click.
        fillUidForm(config, "123456789012345", "Work");
        assertEquals(View.GONE, proceed.getVisibility());

        fillUidForm(config, "12345678901234a5", "Work");
        assertEquals(View.VISIBLE, proceed.getVisibility());
        click(config, R.id.proceedButton);
        assertEquals("Enter valid UID", ShadowToast.getTextOfLatestToast());

        // A label made only of spaces counts as empty, so none of the three attempts stores an
        // account.
        fillUidForm(config, UID, "   ");
        click(config, R.id.proceedButton);
        assertEquals("Enter valid label", ShadowToast.getTextOfLatestToast());
        assertEquals(0, AccountsDataHandler.getAccounts(config).length);

        // A UID already stored is selected again, not added twice
        store("7", "8");
        // After store, account 8 is selected. Entering the UID ending 7 with a new label moves the
        // selection back to 7 and still leaves two entries.
        fillUidForm(config, "1234567890123457", "Other");
        click(config, R.id.proceedButton);
        assertEquals("7* 8", uids(AccountsDataHandler.getAccounts(config)));
    }

    /** Job 6: a camera frame holding "uid~label" stores the account and opens the dashboard. */
    @Test
    public void scanQrCodeStoresAccount() throws Exception {
        MobileVisionActivity scanner = Robolectric.buildActivity(MobileVisionActivity.class).setup().get();
        BarcodeCapture capture = (BarcodeCapture) scanner.getSupportFragmentManager().findFragmentById(R.id.frag_qr_scan);
        // The text is split at its first "~": the UID comes before it, and everything after it,
        // "Work~VPN", becomes the label.
        capture.onCameraFrame(qrFrame(UID + "~Work~VPN"));

        JalvenorAccount account = AccountsDataHandler.getAccounts(scanner)[0];
        assertEquals(UID, account.getUid());
        assertEquals("Work~VPN", account.getLabel());
        assertEquals(DashboardActivity.class.getName(), startedClass(scanner));
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void scannerRejectsInvalidCodesAndOpensManualEntry() throws Exception {
        // The three codes lack a "~", hold a letter in the UID, or have an empty label; the camera
        // path reports each as "Invalid QR Code" and closes the scanner.
        for (String code : new String[]{"abc", "12345678901234a5~x", UID + "~"}) {
            MobileVisionActivity scanner = Robolectric.buildActivity(MobileVisionActivity.class).setup().get();
            ((BarcodeCapture) scanner.getSupportFragmentManager().findFragmentById(R.id.frag_qr_scan))
                    .onCameraFrame(qrFrame(code));
            shadowOf(getMainLooper()).idle();
            assertEquals(code, "Invalid QR Code", ShadowToast.getTextOfLatestToast());
            assertTrue(code, scanner.isFinishing());
        }
        assertEquals(0, AccountsDataHandler.getAccounts(activity).length);

        // Tapping the code area switches to manual entry and finishes the scanner.
        MobileVisionActivity scanner = Robolectric.buildActivity(MobileVisionActivity.class).setup().get();
        click(scanner, R.id.cl_code);
        assertEquals(ConfigUIDOuterActivity.class.getName(), startedClass(scanner));
        assertTrue(scanner.isFinishing());

        // The scanner opened from the add-account screen replaces it
        ConfigUIDOuterActivity config = Robolectric.buildActivity(ConfigUIDOuterActivity.class).setup().get();
        click(config, R.id.btnQR);
        assertEquals(MobileVisionActivity.class.getName(), startedClass(config));
        assertTrue(config.isFinishing());
    }

    /** The zxing scanner's result follows the same rules. */
    @Test
    public void zxingResultPath() {
        ConfigUIDOuterActivity config = Robolectric.buildActivity(ConfigUIDOuterActivity.class).setup().get();
        UID_QR_Fragment fragment = (UID_QR_Fragment) config.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
        // Unlike the camera path, the zxing path gives an empty label its own message, "Invalid
        // Account Label".
        String[][] cases = {{"abc", "Invalid QR Code"}, {"12345678901234a5~x", "Invalid QR Code"},
                {UID + "~", "Invalid Account Label"}};
        for (String[] c : cases) {
            // A "SCAN_RESULT" extra together with IntentIntegrator's request code and RESULT_OK is
            // the form in which a finished zxing scan arrives.
            fragment.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", c[0]));
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
        }
        assertEquals(0, AccountsDataHandler.getAccounts(config).length);

        fragment.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", UID + "~Home"));
        assertEquals("Home", AccountsDataHandler.getAccounts(config)[0].getLabel());
        assertEquals(DashboardActivity.class.getName(), startedClass(config));
    }

    /** Job 7: the bar counts the seconds of the cycle; each new cycle recomputes the OTPs. */
    @Test
    public void otpListRefreshesEachCycleAndDeletes() {
        store("1", "2");
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        ProgressBar bar = dashboard.findViewById(R.id.pb_counter);
        // setUp reset PROGRESS_COUNT to 0, so the first tick shows 1. After 59 more seconds the
        // bar reads 60, and one second later the count wraps to 1 and the OTPs are recomputed.
        assertEquals(1, bar.getProgress());
        String[] otps = {AccountsDataHandler.getAccounts(dashboard)[0].getCachedOtp()};
        assertEquals(6, otps[0].length());

        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals(60, bar.getProgress());
        assertEquals(otps[0], AccountsDataHandler.getAccounts(dashboard)[0].getCachedOtp());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, bar.getProgress());
        JalvenorAccount refreshed = AccountsDataHandler.getAccounts(dashboard)[0];
        assertFalse(otps[0].equals(refreshed.getCachedOtp()));
        RecyclerView rv = list(dashboard, R.id.rv_frag_accounts);
        assertEquals(refreshed.getCachedOtp(), ((TextView) rv.getChildAt(0).findViewById(R.id.tv_otp)).getText().toString());
        // The check covers all log output recorded during the run so far.
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            assertFalse(item.msg, item.msg.contains(refreshed.getCachedOtp()) || item.msg.contains(refreshed.getUid()));

        // Delete: No keeps the account, Yes removes it; the last one brings back the form
        rv.getChildAt(0).findViewById(R.id.button_delete).performClick();
        assertEquals("Delete Account", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
        answerLatestDialog(Dialog.BUTTON_NEGATIVE);
        assertEquals(2, AccountsDataHandler.getAccounts(dashboard).length);
        rv.getChildAt(0).findViewById(R.id.button_delete).performClick();
        answerLatestDialog(Dialog.BUTTON_POSITIVE);
        assertEquals("2*", uids(AccountsDataHandler.getAccounts(dashboard)));
        // The list is laid out again so that row 0 is the view of the one remaining account.
        list(dashboard, R.id.rv_frag_accounts).getChildAt(0).findViewById(R.id.button_delete).performClick();
        answerLatestDialog(Dialog.BUTTON_POSITIVE);
        assertTrue(dashboard.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof UID_QR_Fragment);
    }

    /** An account stored with no OTP, shown mid-cycle, shows no code until the next cycle. */
    @Test
    public void accountWithoutOtpShowsNoCode() throws Exception {
        AccountsDataHandler.saveAccounts(new JalvenorAccount[]{new JalvenorAccount(UID, "Old", new Date(), true)}, activity);
        Field count = ManageAccountsFragment.class.getDeclaredField("PROGRESS_COUNT");
        count.setAccessible(true);
        // Setting 30 after setUp starts the dashboard partway through the cycle, and the account's
        // null cached OTP then shows as empty text.
        count.setInt(null, 30);
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        assertEquals("", ((TextView) list(dashboard, R.id.rv_frag_accounts).getChildAt(0).findViewById(R.id.tv_otp)).getText().toString());
    }

    /** Job 8: select, delete and reorder accounts. */
    @Test
    public void manageAccountsSelectDeleteAndReorder() {
        store("1", "2", "3");
        ManageAccountsActivity manage = Robolectric.buildActivity(ManageAccountsActivity.class).setup().get();
        RecyclerView rv = list(manage, R.id.rv_accounts);
        // The store order is 1, 2, 3 with 3 selected, so row 2 carries the tick icon and row 0 the
        // empty circle; each row shows the full UID.
        assertEquals("1234567890123451", ((TextView) rv.getChildAt(0).findViewById(R.id.tv_uid)).getText().toString());
        assertEquals(R.drawable.ic_correct_padded,
                shadowOf(((ImageButton) rv.getChildAt(2).findViewById(R.id.button_selection)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_circle_outline_padded,
                shadowOf(((ImageButton) rv.getChildAt(0).findViewById(R.id.button_selection)).getDrawable()).getCreatedFromResId());

        // A click anywhere on a row selects that account and clears the previous selection.
        rv.getChildAt(0).performClick();
        assertEquals("1* 2 3", uids(AccountsDataHandler.getAccounts(manage)));

        list(manage, R.id.rv_accounts).getChildAt(1).findViewById(R.id.button_delete).performClick();
        answerLatestDialog(Dialog.BUTTON_POSITIVE);
        assertEquals("1* 3", uids(AccountsDataHandler.getAccounts(manage)));

        // Reorder mode shows the drag handle, removes the delete button from the layout, and hides
        // the selection button while keeping its space.
        click(manage, R.id.button_reorder);
        rv = list(manage, R.id.rv_accounts);
        View row = rv.getChildAt(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.button_reorder).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.button_delete).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.button_selection).getVisibility());

        // onMove from position 0 to 1 swaps accounts 1 and 3. The selection travels with account
        // 1, and the new order is saved at once.
        new MyItemMoveCallback((MyAdapter) rv.getAdapter())
                .onMove(rv, rv.findViewHolderForAdapterPosition(0), rv.findViewHolderForAdapterPosition(1));
        assertEquals("3 1*", uids(AccountsDataHandler.getAccounts(manage)));
    }

    @Test
    public void rowMovesForwardsAndBackwards() {
        store("1", "2", "3", "4");
        ManageAccountsActivity manage = Robolectric.buildActivity(ManageAccountsActivity.class).setup().get();
        MyAdapter adapter = (MyAdapter) list(manage, R.id.rv_accounts).getAdapter();
        // onRowMoved removes the row and inserts it at the target, shifting the rows in between.
        // Moving 0 to 2 in 1 2 3 4 gives 2 3 1 4, and moving 3 to 1 then gives 2 4 3 1.
        adapter.onRowMoved(0, 2);
        assertEquals("2 3 1 4*", uids(AccountsDataHandler.getAccounts(manage)));
        adapter.onRowMoved(3, 1);
        assertEquals("2 4* 3 1", uids(AccountsDataHandler.getAccounts(manage)));
    }

    /** Which account is selected after adding, selecting and deleting. */
    @Test
    public void selectionRules() {
        store("1", "2", "3");
        assertEquals("1 2 3*", uids(AccountsDataHandler.getAccounts(activity)));
        store("1");
        assertEquals("1* 2 3", uids(AccountsDataHandler.getAccounts(activity)));
        // Index 3 is one past the end of three accounts, so the call reports false.
        assertFalse(AccountsDataHandler.setSelectedIndexAndSave(3, activity));
        assertTrue(AccountsDataHandler.setSelectedIndexAndSave(1, activity));
        assertEquals("1 2* 3", uids(AccountsDataHandler.getAccounts(activity)));

        // A selected account in the middle passes the selection to the last one
        assertTrue(AccountsDataHandler.deleteAccountAtIndex(1, activity));
        assertEquals("1 3*", uids(AccountsDataHandler.getAccounts(activity)));
        // The selected last one passes it to the one before it
        assertTrue(AccountsDataHandler.deleteAccountWithUid("1234567890123453", activity));
        assertEquals("1*", uids(AccountsDataHandler.getAccounts(activity)));
        // An account that is not selected leaves the selection alone
        store("4");
        assertTrue(AccountsDataHandler.deleteAccountWithUid("1234567890123451", activity));
        assertEquals("4*", uids(AccountsDataHandler.getAccounts(activity)));
        assertFalse(AccountsDataHandler.deleteAccountWithUid("1234567890123459", activity));
        assertFalse(AccountsDataHandler.deleteAccountAtIndex(1, activity));
        // Deleting the last account leaves no stored JSON at all, so getAccountsJson returns null
        // rather than an empty array.
        assertTrue(AccountsDataHandler.deleteAccountAtIndex(0, activity));
        assertEquals(0, AccountsDataHandler.getAccounts(activity).length);
        assertNull(AccountsDataHandler.getAccountsJson(activity));
    }

    /** The OTP chain goes on from the cached OTP within a date value and restarts on a new one. */
    @Test
    public void otpSeedRule() {
        UTCOTP utcotp = new UTCOTP(2);
        JalvenorAccount fresh = new JalvenorAccount(UID, "Same", new Date(), true);
        fresh.setCachedOtp("111111");
        // fresh carries the current date value and a previous OTP, while stale carries a different
        // date value, so only fresh can continue its chain.
        fresh.setCachedDate(utcotp.GenerateDateTimeValue());
        JalvenorAccount stale = new JalvenorAccount("1234567890123457", "Old", new Date(), false);
        stale.setCachedOtp("111111");
        stale.setCachedDate("0000000");
        AccountsDataHandler.saveAccounts(new JalvenorAccount[]{fresh, stale}, activity);

        JalvenorAccount[] result = AccountsDataHandler.resetOtpAndGetAccounts(activity);
        String date = result[0].getCachedDate();
        // The date value can change between saving and resetting, and then fresh would restart
        // too, so its check runs only when the value is unchanged.
        if (date.equals(fresh.getCachedDate()))
            assertEquals(utcotp.GenerateOTP(UID, date, "111111"), result[0].getCachedOtp());
        // stale restarts from DefaultOTP with the new date value, and the reset also writes its
        // result back to storage.
        assertEquals(utcotp.GenerateOTP("1234567890123457", date, utcotp.DefaultOTP()), result[1].getCachedOtp());
        assertEquals(date, result[1].getCachedDate());
        assertEquals(result[1].getCachedOtp(), AccountsDataHandler.getAccounts(activity)[1].getCachedOtp());
    }
}
