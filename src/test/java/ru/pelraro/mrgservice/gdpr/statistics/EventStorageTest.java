/*
 * Checks EventStorage's round trip through SharedPreferences using the Robolectric application
 * context. Events written with write() come back from read() with their GET, POST and header
 * parameters. Three writes across two actions give two events, and the later accepted event's
 * values win. A stored entry that is not JSON is read back as an event with an empty action and no
 * POST parameters.
 */
package ru.pelraro.mrgservice.gdpr.statistics;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

import ru.pelraro.mrgservice.gdpr.statistics.events.AcceptedAgreementEvent;
import ru.pelraro.mrgservice.gdpr.statistics.events.Event;
import ru.pelraro.mrgservice.gdpr.statistics.events.OpenAgreementEvent;

@RunWith(RobolectricTestRunner.class)
public class EventStorageTest {

    @Test
    public void storedEventsComeBackWithTheirParamsAndOnePerAction() {
        Context context = RuntimeEnvironment.getApplication();
        EventStorage storage = new EventStorage(context);
        // This first accepted event, with appId "old", is superseded by the next one, as the
        // checks on "app" show.
        storage.write(AcceptedAgreementEvent.builder().withAppId("old").build());
        storage.write(AcceptedAgreementEvent.builder().withAppId("app").withTime(123)
                .withOpenUdid("udid").withUserAgent("agent").build());
        storage.write(OpenAgreementEvent.builder().withAppId("app").build());

        List<Event> events = storage.read();
        assertEquals(2, events.size());
        // The test does not rely on the order read() returns; it picks the accepted event by its
        // action.
        Event accepted = AcceptedAgreementEvent.ACTION.equals(events.get(0).getAction()) ? events.get(0) : events.get(1);
        assertEquals("app", accepted.getGetParams().get("appId"));
        // withTime(123) comes back as the GET parameter "time", while the udid and agent go to
        // POST and header params.
        assertEquals(123, accepted.getGetParams().get("time"));
        assertEquals("udid", accepted.getPostParams().get("openUDID"));
        assertEquals("agent", accepted.getHeaderParams().get("User-Agent"));
    }

    @Test
    public void unreadableStoredEventBecomesEmptyEvent() {
        Context context = RuntimeEnvironment.getApplication();
        // Writes directly to the preferences under EventStorage's own file name and key, bypassing
        // write(), so read() meets raw unparsable text.
        context.getSharedPreferences(EventStorage.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putStringSet(EventStorage.KEY_UNSENT_EVENTS, Collections.singleton("not json")).apply();

        List<Event> events = new EventStorage(context).read();
        assertEquals(1, events.size());
        assertEquals("", events.get(0).getAction());
        assertEquals(0, events.get(0).getPostParams().size());
    }
}
