/*
 * Tests the species filter screen. Its list shows every species, ticked unless the species is in
 * the pokemon_filter preference, and ticking or unticking rewrites the comma-separated ids. The
 * search box narrows the list that disable-all and enable-all act on.
 */
package com.rennevex.pokealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FilterActivityTest extends AppTestBase {

    private FilterActivity open() {
        return Robolectric.buildActivity(FilterActivity.class).setup().get();
    }

    private static View item(FilterActivity activity, int position) {
        ListView list = activity.findViewById(R.id.listView);
        // Asks the adapter for a fresh row view at the position, so the row reflects current data
        // without scrolling the list.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void listsAllSpeciesWithTicksAndUntickingFilters() {
        // Species 4 is filtered before the screen opens, so its row starts unticked while the
        // others start ticked.
        prefs().edit().putString("pokemon_filter", "4").commit();
        FilterActivity activity = open();
        assertEquals(151, ((ListView) activity.findViewById(R.id.listView)).getAdapter().getCount());

        // Positions are 0-based and ids 1-based, so position 3 is species 4 and position 150 is
        // species 151.
        View charmander = item(activity, 3);
        assertEquals("charmander", ((TextView) charmander.findViewById(R.id.pokename)).getText().toString());
        assertFalse(((CheckBox) charmander.findViewById(R.id.checkBox1)).isChecked());
        assertTrue(((ImageView) charmander.findViewById(R.id.iconView)).getDrawable() != null);
        assertEquals("mew", ((TextView) item(activity, 150).findViewById(R.id.pokename)).getText().toString());

        CheckBox bulbasaur = item(activity, 0).findViewById(R.id.checkBox1);
        assertTrue(bulbasaur.isChecked());
        bulbasaur.performClick();
        // Unticking appends the id after those already filtered, giving "4,1". Ticking again
        // removes only that id and leaves "4".
        assertEquals("4,1", prefs().getString("pokemon_filter", ""));
        assertTrue(PokemonFilter.getInstance(app).isIDFiltered(1));
        bulbasaur.performClick();
        assertEquals("4", prefs().getString("pokemon_filter", ""));
    }

    @Test
    public void searchNarrowsListAndDisableEnableAllActOnIt() throws Exception {
        FilterActivity activity = open();
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.listView)).getAdapter();
        ((AutoCompleteTextView) activity.findViewById(R.id.autoCompleteTextView)).setText("pidg");
        // Filtering runs asynchronously, so the test waits for the three matching names.
        assertTrue(await(() -> adapter.getCount() == 3));
        assertEquals("pidgeotto", ((TextView) item(activity, 1).findViewById(R.id.pokename)).getText().toString());
        // The checkbox text holds the species id, so pidgeotto at position 1 shows 17.
        assertEquals(17, Integer.parseInt(((CheckBox) item(activity, 1).findViewById(R.id.checkBox1)).getText().toString()));

        activity.disableAll(null);
        // Disable-all filters only the three rows shown, in list order.
        assertEquals("16,17,18", prefs().getString("pokemon_filter", ""));
        assertFalse(((CheckBox) item(activity, 0).findViewById(R.id.checkBox1)).isChecked());

        ((AutoCompleteTextView) activity.findViewById(R.id.autoCompleteTextView)).setText("");
        assertTrue(await(() -> adapter.getCount() == 151));
        activity.disableAll(null);
        assertEquals(151, PokemonFilter.getInstance(app).getFilteredPokemonIDs().size());
        activity.enableAll(null);
        // With the full list shown, enable-all clears the preference to an empty string. The "x"
        // default shows the key still exists.
        assertEquals("", prefs().getString("pokemon_filter", "x"));
    }
}
