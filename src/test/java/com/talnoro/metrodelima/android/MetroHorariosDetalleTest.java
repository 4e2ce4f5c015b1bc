/*
 * Checks the timetable screen for one station. Each test serves the timetable at a fixed instant
 * through the StandInService rule, opens the activity with the direction, station id and station
 * name as string extras, and waits until the header leaves the processing text. The hour groups
 * and their times are then read back through the list's adapter, not from rows on the screen. The
 * rule stops the service after each test.
 */
package com.talnoro.metrodelima.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ixnolio.android.browser.R;

@RunWith(RobolectricTestRunner.class)
public class MetroHorariosDetalleTest {

    @Rule
    public final StandInService service = new StandInService();

    /**
     * The extra keys match the ones the station list puts on the intent it starts, and all values
     * are passed as strings.
     */
    private static MetroHorariosDetalle open(String direccion, String estacion, String nombre) throws Exception {
        Intent intent = new Intent().putExtra("idireccion", direccion).putExtra("idestacion", estacion)
                .putExtra("nombestacion", nombre);
        MetroHorariosDetalle activity = Robolectric.buildActivity(MetroHorariosDetalle.class, intent).setup().get();
        StandInService.await(activity, R.id.tv_txtEstacion);
        return activity;
    }

    private static String header(MetroHorariosDetalle activity) {
        return ((TextView) activity.findViewById(R.id.tv_txtEstacion)).getText().toString();
    }

    /** One hour group as the list shows it: its header, then its times. */
    private static List<String> group(MetroHorariosDetalle activity, int position) {
        ExpandableListView list = activity.findViewById(R.id.lvExp);
        android.widget.ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> shown = new ArrayList<String>();
        shown.add(((TextView) adapter.getGroupView(position, false, null, list)).getText().toString());
        for (int child = 0; child < adapter.getChildrenCount(position); child++) {
            shown.add(((TextView) adapter.getChildView(position, child, false, null, list)).getText().toString());
        }
        return shown;
    }

    private static int groups(MetroHorariosDetalle activity) {
        return ((ExpandableListView) activity.findViewById(R.id.lvExp)).getExpandableListAdapter().getGroupCount();
    }

    @Test
    public void eachDirectionShowsTheStationsTimesByHour() throws Exception {
        service.serve("2026-12-17T12:01:00Z");

        MetroHorariosDetalle outbound = open("0", "16", "Grau");
        assertEquals("Sentido: Villa El Salvador → Grau\nEstación: Grau", header(outbound));
        // Groups run hourly from 06 to 22, which is 17 groups. At station 16 outbound the times
        // are 6 minutes apart, and at station 14 inbound they are 10 minutes apart.
        assertEquals(17, groups(outbound));
        assertEquals(List.of("06", "06:32", "06:38", "06:44", "06:50", "06:56"), group(outbound, 0));
        assertEquals(List.of("22", "22:02", "22:08", "22:14", "22:20", "22:26", "22:32"), group(outbound, 16));

        MetroHorariosDetalle inbound = open("1", "14", "Arriola");
        assertEquals("Sentido: Grau → Villa El Salvador\nEstación: Arriola", header(inbound));
        assertEquals(17, groups(inbound));
        assertEquals(List.of("06", "06:15", "06:25", "06:35", "06:45", "06:55"), group(inbound, 0));
        assertEquals(List.of("22", "22:05", "22:15", "22:25", "22:35"), group(inbound, 16));
    }

    @Test
    public void tappingATimeShowsIt() throws Exception {
        service.serve("2026-12-17T12:01:00Z");
        MetroHorariosDetalle activity = open("0", "16", "Grau");
        ExpandableListView list = activity.findViewById(R.id.lvExp);
        // Group 1 is the 07 hour, and its children go on from 06:56 in steps of 6: 07:02, 07:08,
        // 07:14, so child 2 is 07:14. The group is expanded first, since only the children shown
        // have flat positions.
        list.expandGroup(1);
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 2));
        // A touch reaches the click only on an enabled row.
        assertTrue(list.getAdapter().isEnabled(position));
        list.performItemClick(null, position, 0);
        assertEquals("07:14", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedCallOrAnEmptyReplyShowsNetworkOff() throws Exception {
        // Nothing listens on the proxy port, so the call fails to connect.
        service.serveNothing();
        MetroHorariosDetalle unreachable = open("0", "16", "Grau");
        String networkOff = unreachable.getString(R.string.network_off);
        assertEquals(networkOff, header(unreachable));
        assertEquals(networkOff, ShadowToast.getTextOfLatestToast());

        service.serve("2026-12-17T12:01:00Z");
        ShadowToast.reset();
        // Station 99 gets a reply with no times, and that ends the same way a failed call does:
        // the network_off text in the header and in a toast.
        MetroHorariosDetalle unknown = open("0", "99", "?");
        assertEquals(networkOff, header(unknown));
        assertEquals(networkOff, ShadowToast.getTextOfLatestToast());
    }
}
