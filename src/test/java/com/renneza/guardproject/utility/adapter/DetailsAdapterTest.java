package com.renneza.guardproject.utility.adapter;

import static org.junit.Assert.assertEquals;

import com.renneza.deepdetective.scan.signature.Spyware;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * deleteAll hands the threats to the listener one after another.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailsAdapterTest {
    private final List<DetailsAdapter.Items> items = new ArrayList<>();
    private final List<String> calls = new ArrayList<>();
    /** packages that are gone already: the listener removes their rows at once */
    private final List<String> gone = new ArrayList<>();
    private DetailsAdapter adapter;

    @Before
    public void setUp() {
        for (String pkg : Arrays.asList("a", "b", "c"))
            items.add(DetailsAdapter.Items.createThreat(new Spyware(pkg)));
        adapter = new DetailsAdapter(RuntimeEnvironment.getApplication(), items, (pkg, position, last) -> {
            calls.add(pkg + position + last);
            if (gone.contains(pkg)) adapter.removeItem(position);
        });
    }

    @Test
    public void removesOneAfterAnother() {
        adapter.deleteAll();
        assertEquals(Arrays.asList("a0false"), calls);

        // "a" uninstalled; "b" fails and the run goes on with "c", the last one.
        adapter.removeItem(0);
        adapter.deleteAll();
        adapter.deleteAll();
        assertEquals(Arrays.asList("a0false", "b0false", "c1true"), calls);
    }

    @Test
    public void goneAppIsFollowedStraightAwayAndResetDropsTheRun() {
        gone.add("a");
        adapter.deleteAll();
        assertEquals(Arrays.asList("a0false", "b0false"), calls);
        assertEquals(2, adapter.getItemCount());

        adapter.resetUninstall();
        adapter.deleteAll();
        assertEquals(Arrays.asList("a0false", "b0false", "b0false"), calls);
    }
}
