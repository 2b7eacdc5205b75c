/*
 * Each test runs MRGSBillingModule.init against a private MRGService and reads the MRGSBilling
 * singleton it leaves behind. setUp saves the current singleton and clears it, and tearDown puts
 * it back, so each test sees only what its own init created. One test checks that an unrecognised
 * "billing" value still returns true, with a store reporting itself unavailable. The other checks
 * that a bundle without "billing" returns false, creates no store and records an integration
 * problem that quotes the option name.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** MRGSBillingModule.init choosing the store by the "billing" option. */
@RunWith(RobolectricTestRunner.class)
public class BillingModuleTest {
    private MRGSBilling saved;
    private MRGService service;

    @Before
    public void setUp() throws Exception {
        // Kept so tearDown can restore whatever store other tests in the same process rely on.
        saved = MRGSBilling.getInstance();
        // Cleared so isInstantiated and getInstance reflect only this test's init.
        setInstance(null);
        // A service of its own, so the delegates this module registers reach no other test.
        Constructor<MRGService> constructor = MRGService.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        service = constructor.newInstance();
    }

    @After
    public void tearDown() throws Exception {
        setInstance(saved);
    }

    @Test
    public void unknownBillingGetsMockThatIsNotAvailable() {
        Bundle options = new Bundle();
        options.putString("billing", "unknown");
        assertTrue(new MRGSBillingModule().init(service, options, new Bundle()));
        final List<Boolean> answers = new ArrayList<>();
        // The assertion below expects the callback to have run by the time isBillingAvailable
        // returns, so the list holds exactly one answer.
        MRGSBilling.getInstance().isBillingAvailable(RuntimeEnvironment.getApplication(), answers::add);
        assertEquals("unknown", MRGSBilling.getInstance().getBillingName());
        assertEquals(List.of(false), answers);
    }

    @Test
    public void noBillingOptionRecordsProblemAndCreatesNoStore() {
        Bundle options = new Bundle();
        // A server address is the only option, so the missing "billing" key is the one thing under
        // test.
        options.putString("server", "http://127.0.0.1:1/");
        assertFalse(new MRGSBillingModule().init(service, options, new Bundle()));
        assertFalse(MRGSBilling.isInstantiated());
        assertTrue(MRGSIntegrationCheck.getInstance().getProblems().toString().contains("\"billing\""));
    }

    /**
     * Writes the private static "instance" field directly, because the public API offers no way to
     * clear the store or put a saved one back.
     */
    private static void setInstance(MRGSBilling billing) throws Exception {
        Field field = MRGSBilling.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, billing);
    }
}
