package ru.pelraro.mrgservice;

import static org.junit.Assert.assertSame;
import static ru.pelraro.mrgservice.BillingFacebookCloudTest.await;

import android.os.Bundle;
import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import ru.pelraro.standin.StandInServer;

/** useMyGamesBillingOnly chooses the MyGames store whatever "billing" says. */
@RunWith(RobolectricTestRunner.class)
public class BillingMyGamesOnlyTest {
    @Test
    public void loadsProductsFromMyGamesStore() throws Exception {
        StandInServer server = new StandInServer("mg-app", "mg-secret").start();
        server.myGames.addProduct("gold", "Gold", "100 gold", "0.99", "USD");
        Bundle options = new Bundle();
        options.putString("billing", "google");
        options.putBoolean("useMyGamesBillingOnly", true);
        MRGSBilling billing = BillingMyGamesTest.start(server, options);
        // assertSame, not assertEquals: getInstance must return the very object the MyGames
        // singleton holds.
        assertSame(MRGSMyGamesBilling.getInstance(), billing);
        billing.setDelegateEx(BillingFacebookCloudTest.DELEGATE);
        // "nope" is not in the catalogue, so it must come back in the invalid list alongside the
        // loaded "gold".
        billing.getProductsInfoWithTypes(new ArrayList<>(Arrays.asList(Pair.create("gold", "cons"), Pair.create("nope", "cons"))));
        await("products [gold] invalid [nope]");
    }
}
