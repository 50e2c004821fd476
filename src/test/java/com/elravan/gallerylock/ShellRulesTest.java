/*
 * Checks the rules under the shell's screens: the calculator's arithmetic key by key, the
 * two-entry code setup with its restart and reset link, and the seven-day trial counters. It
 * builds calculators, presses keys and reads the stored code through ShellJobsTest's static
 * helpers. Before each test it resets the database handle, the helper singleton and the held code.
 */
package com.elravan.gallerylock;

import android.app.Application;
import android.widget.TextView;

import com.elravan.gallerylock.db.VaultDatabaseHelper;
import com.elravan.gallerylock.tool.PasswordHolder;
import com.elravan.gallerylock.util.AppUtils;
import com.elravan.tool.gallerylock.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the shell's jobs rest on: the calculator's evaluation, the code setup, the trial clocks. */
@RunWith(RobolectricTestRunner.class)
public class ShellRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshVault() {
        App.closeDatabase();
        VaultDatabaseHelper.instance = null;
        PasswordHolder.password = null;
    }

    /**
     * Builds a fresh calculator for each expression. It reads result_text when the keys end with
     * "=" and content_text otherwise, e.g. "50%" reads content_text as 0.5.
     */
    private String result(String keys) {
        Calculator calculator = ShellJobsTest.calculator(null);
        ShellJobsTest.type(calculator, keys);
        int id = keys.endsWith("=") ? R.id.result_text : R.id.content_text;
        return ((TextView) calculator.findViewById(id)).getText().toString();
    }

    @Test
    public void calculatorEvaluates() {
        // A stored code keeps the typed digits out of the code setup.
        ShellJobsTest.storeCode(app, "2580");
        assertEquals("-5", result("4-9="));
        assertEquals("-32", result("36±+4="));
        // After "=", the next operator continues from the result: 9 - 25 = -16, then + 4 gives
        // -12.
        assertEquals("-12", result("9-25=+4="));
        // A changed operator keeps the first operand's sign.
        assertEquals("-12", result("9-25=-+4="));
        assertEquals("-32", result("9-25=-×2="));
        assertEquals("-4", result("9-25=-÷4="));
        // Operators apply left to right with no precedence: 2 - 5 = -3, then × 3 gives -9.
        assertEquals("-5", result("5-8-2="));
        assertEquals("-9", result("2-5×3="));
        assertEquals("42", result("6×7="));
        assertEquals("2.5", result("5÷2="));
        assertEquals("error", result("8÷0="));
        assertEquals("2.5", result("1.5+1="));
        assertEquals("0.5", result("50%"));
        assertEquals("(-7)", result("7±"));
        assertEquals("12", result("123<"));
        assertEquals("9+", result("4+5+"));
    }

    @Test
    public void setupRestartsOnAMismatchAndTheResetLinkDropsTheFirstEntry() {
        Calculator calculator = ShellJobsTest.calculator(null);
        // Two different entries toast wrongPwdTwoTimes, drop the held first entry and store
        // nothing.
        ShellJobsTest.type(calculator, "1234");
        ShellJobsTest.type(calculator, "5678");
        assertEquals(app.getString(R.string.wrongPwdTwoTimes), ShadowToast.getTextOfLatestToast());
        assertNull(PasswordHolder.password);
        assertEquals("", ShellJobsTest.storedCode(app));
        ShellJobsTest.type(calculator, "11112");
        // After more digits are typed, the reset link drops whatever first entry is held, so the
        // two 2222 entries count as a fresh first and second.
        calculator.findViewById(R.id.reset).performClick();
        assertNull(PasswordHolder.password);
        ShellJobsTest.type(calculator, "2222");
        ShellJobsTest.type(calculator, "2222");
        assertTrue(calculator.isFinishing());
        ShellJobsTest.assertCodeOpens("2222");
    }

    @Test
    public void trialClocksRunSevenDaysFromTheirFirstCall() {
        // The first call of each counter starts its clock, so each one reads the full 7 days.
        assertEquals(7, AppUtils.getRemainingDays(app));
        assertFalse(AppUtils.isOutOfRange(AppUtils.getRemainingDays(app)));
        assertEquals(7, new InvaderActivity().getTryDays(app));
        assertEquals(7, new SimilarActivity().getTryDaysLeft(app));
        // 8 days is 691,200,000 ms, one day past the span, which puts every counter out of range.
        long eightDaysAgo = System.currentTimeMillis() - 8 * 24 * 3600 * 1000L;
        AppUtils.saveSetting(app, "countDown", eightDaysAgo);
        assertTrue(AppUtils.isOutOfRange(AppUtils.getRemainingDays(app)));
        AppUtils.saveSetting(app, "invaderTryTime", eightDaysAgo);
        InvaderActivity invaders = new InvaderActivity();
        assertTrue(invaders.isExpired(invaders.getTryDays(app)));
        assertEquals(-1, new SimilarActivity().getTryDaysLeft(app));
    }
}
