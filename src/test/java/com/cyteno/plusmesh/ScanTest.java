/*
 * Checks the scan and the list of ports: rows by name and id, which advertisements are listed, the
 * not-found panel, and the scan and back buttons. rows reads each row's text in list order.
 */
package com.cyteno.plusmesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.cyteno.plusmesh.stubs.MeshPortStandIn;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The scan and the list of mesh ports. */
public class ScanTest extends AppTestBase {

    List<String> rows() {
        ListView list = main.findViewById(R.id.smp_lv_select_meshport_meshports);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.smp_row_tv_meshport)).getText().toString());
        }
        return rows;
    }

    @Test
    public void theScanListsEachPortByNameAndId() {
        startMain();
        // The progress layer is up while the first scan runs.
        assertTrue(shown(R.id.smp_main_rl_progress));

        scan(plusMesh, headset);

        // Name plus the last four hex digits of each address.
        assertEquals(Arrays.asList("MeshPort A15E", "MeshPort B742"), rows());
        assertTrue(shown(R.id.smp_lv_select_meshport_meshports));
        assertFalse(shown(R.id.smp_ll_select_meshport_not_found));
        assertFalse(shown(R.id.smp_main_rl_progress));
    }

    @Test
    public void onlyPortsWithTheMarkerAListedProductAndTheFullRecordAreListedOnce() {
        startMain();
        byte[] otherMarker = headset.scanRecord();
        // Changes the byte that, per the test's name, holds the marker.
        otherMarker[6] = 0x2C;
        // The first 31 bytes only, short of the full record.
        byte[] shortRecord = new byte[31];
        System.arraycopy(headset.scanRecord(), 0, shortRecord, 0, 31);

        headset.advertise(adapter, otherMarker);
        headset.advertise(adapter, shortRecord);
        // Product 7777 is in neither of the bundled list's entries.
        new MeshPortStandIn("C4:7C:8D:33:C0:01", "MeshPort", "7777", new byte[] {1, 0, 0, 0, 0}, 1, 10).advertise(adapter);
        // plusMesh answers twice, before and during scan, yet is listed once.
        plusMesh.advertise(adapter);
        scan(plusMesh);

        assertEquals(Arrays.asList("MeshPort A15E"), rows());
        assertEquals(1, data().getSMPMeshPorts().size());
    }

    @Test
    public void withNoPortTheNotFoundPanelOffersTheQuickGuide() {
        startMain();
        scan();

        assertTrue(shown(R.id.smp_ll_select_meshport_not_found));
        assertTrue(shown(R.id.smp_tv_select_meshport_quick_guide));
        assertFalse(shown(R.id.smp_lv_select_meshport_meshports));
    }

    @Test
    public void theScanButtonScansAgainAndTheBackButtonCloses() {
        startMain();
        scan(plusMesh);
        // After the scan ends, no callbacks remain.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        main.findViewById(R.id.smp_iv_select_meshport_scan).performClick();
        // The old rows are cleared and a new scan runs.
        assertTrue(shown(R.id.smp_ll_select_meshport_not_found));
        assertFalse(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        scan(headset);
        // Only the port that answered this scan is listed.
        assertEquals(Arrays.asList("MeshPort B742"), rows());

        main.findViewById(R.id.smp_iv_select_meshport_back).performClick();
        // Back on the list finishes the activity.
        assertTrue(main.isFinishing());
    }
}
