/*
 * Checks the station list for a direction. Each test serves the timetable at a fixed instant,
 * opens the activity with a direction extra, waits until the header leaves processing, and reads
 * rows by building them from the list's adapter. The rows give each station's order number, name,
 * next train time and a marker for a time on the next day. The StandInService rule stops the
 * service after each test.
 */
package com.talnoro.metrodelima.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ixnolio.android.browser.R;

@RunWith(RobolectricTestRunner.class)
public class MetroHorariosTest {

    @Rule
    public final StandInService service = new StandInService();

    /**
     * The direction goes in as the string "0" or "1", matching what the start screen's buttons put
     * on their intents.
     */
    private static MetroHorarios open(String direccion) throws InterruptedException {
        Intent intent = new Intent().putExtra("direccion", direccion);
        MetroHorarios activity = Robolectric.buildActivity(MetroHorarios.class, intent).setup().get();
        StandInService.await(activity, R.id.tv_txtDireccion);
        return activity;
    }

    /** The texts of a row as the list shows it: number, station, next time and day marker. */
    private static String row(MetroHorarios activity, int position) {
        ListView list = activity.findViewById(R.id.custom_list);
        View item = list.getAdapter().getView(position, null, list);
        return ((TextView) item.findViewById(R.id.item_txtOrden)).getText() + "|"
                + ((TextView) item.findViewById(R.id.item_txtExtacion)).getText() + "|"
                + ((TextView) item.findViewById(R.id.item_txtHoraProx)).getText() + "|"
                + ((TextView) item.findViewById(R.id.item_txtDia)).getText();
    }

    private static String header(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tv_txtDireccion)).getText().toString();
    }

    @Test
    public void eachDirectionListsTheStationsInItsOrderWithTheNextTrain() throws Exception {
        service.serve("2026-12-17T12:01:00Z"); // 07:01 in Lima

        MetroHorarios outbound = open("0");
        // Both directions list 16 stations, numbered from 1. The inbound list runs in reverse, so
        // Grau comes first and Villa El Salvador last.
        assertEquals(16, ((ListView) outbound.findViewById(R.id.custom_list)).getAdapter().getCount());
        assertEquals("1.|Villa El Salvador| 07:06 |", row(outbound, 0));
        assertEquals("16.|Grau| 07:02 |", row(outbound, 15));
        assertEquals("Próximos trenes...\nSentido: Villa El Salvador → Grau", header(outbound));

        MetroHorarios inbound = open("1");
        assertEquals(16, ((ListView) inbound.findViewById(R.id.custom_list)).getAdapter().getCount());
        assertEquals("1.|Grau| 07:10 |", row(inbound, 0));
        assertEquals("16.|Villa El Salvador| 07:02 |", row(inbound, 15));
        assertEquals("Próximos trenes...\nSentido: Grau → Villa El Salvador", header(inbound));
    }

    @Test
    public void afterTheLastTrainEachStationShowsTomorrowsFirst() throws Exception {
        service.serve("2026-12-18T04:30:00Z"); // 23:30 in Lima
        MetroHorarios activity = open("0");
        // After the last train the time shown is the first one of the next day, and the marker
        // reads "(mañana)".
        assertEquals("1.|Villa El Salvador| 06:00 |(mañana)", row(activity, 0));
    }

    @Test
    public void tappingAStationOpensItsTimetable() throws Exception {
        service.serve("2026-12-17T12:01:00Z");
        MetroHorarios activity = open("1");
        ListView list = activity.findViewById(R.id.custom_list);
        // Position 2 of the inbound list is the third station; its intent carries station id 14
        // and its name under keys that differ from the "direccion" key this screen reads.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MetroHorariosDetalle.class.getName(), started.getComponent().getClassName());
        assertEquals("1", started.getStringExtra("idireccion"));
        assertEquals("14", started.getStringExtra("idestacion"));
        assertEquals("Arriola", started.getStringExtra("nombestacion"));
    }

    @Test
    public void aFailedCallOrAnEmptyReplyShowsNetworkOff() throws Exception {
        service.serveNothing();
        MetroHorarios unreachable = open("0");
        String networkOff = unreachable.getString(R.string.network_off);
        assertEquals(networkOff, header(unreachable));
        assertEquals(networkOff, ShadowToast.getTextOfLatestToast());

        service.serve("2026-12-17T12:01:00Z");
        ShadowToast.reset();
        // Direction "2" gets a reply with no stations, and that is handled like a failed call.
        MetroHorarios empty = open("2");
        assertEquals(networkOff, header(empty));
        assertEquals(networkOff, ShadowToast.getTextOfLatestToast());
    }
}
