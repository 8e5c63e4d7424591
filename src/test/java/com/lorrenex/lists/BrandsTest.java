/*
 * Opens the Brands tab (index 3 of MainActivity's fragments), checks its list against the server's
 * brand titles, taps the second brand and follows the started intent into BrandCateItemActivity.
 * There the description and grid titles must match the brand's view call. A next page adds nothing
 * because the brand has one page, a refresh keeps the same items, and a tapped item opens its
 * detail. The test ends by making a next page fail twice, offline then unparsable. A first load
 * then fails on an unparsable answer before a pull-down recovers it.
 */
package com.lorrenex.lists;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrenex.R;
import com.lorrenex.ShadowAsyncHttpResponseHandler;
import com.lorrenex.home.BrandActivity;
import com.lorrenex.home.BrandCateItemActivity;
import com.lorrenex.home.MainActivity;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.*;

/** J9: the Brands tab and a brand's items (BrandCateItemActivity). */
public class BrandsTest extends ListScreens {

    @Test
    public void brandsAndTheirItems() throws Exception {
        MainActivity main = launch(MainActivity.class);
        View tab = tab(main, 3);
        assertTrue(main.fragments.get(3) instanceof BrandActivity);
        ListView list = (ListView) tab.findViewById(R.id.brand_list);
        waitUntil("brands", () -> list.getAdapter() != null && list.getChildCount() > 0);
        assertEquals(server("m=brand", "title"), rows(list, R.id.brand_title));

        // Position 1 is the second brand, matching the getJSONObject(1) read from the server
        // below.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent open = nextStarted();
        assertOpens(BrandCateItemActivity.class, open);
        // The same brand is read straight from the server, so each intent extra can be compared
        // key by key.
        JSONObject brand = new JSONObject(call("index.php?g=api&m=brand", null, null)).getJSONArray("data").getJSONObject(1);
        for (String key : new String[] {"title", "cid", "newpic", "logo", "desc"}) {
            assertEquals(key, brand.getString(key), open.getStringExtra(key));
        }

        BrandCateItemActivity screen = launch(BrandCateItemActivity.class, open);
        assertEquals(brand.getString("title"), ((TextView) screen.findViewById(R.id.title)).getText().toString());
        GridView g = grid(screen.getWindow().getDecorView());
        // The description is found inside the grid, not elsewhere in the layout.
        assertEquals(brand.getString("desc"), text(g, R.id.desc));
        List<String> items = serverTitles("m=brand&a=view&cid=" + brand.getString("cid"));
        assertFalse(items.isEmpty());
        assertEquals(items, titles(g));

        nextPage(g); // the brand has no second page
        assertEquals(items, titles(g));
        refresh(g);
        assertEquals(items, titles(g));
        // Scrolling back to the top and laying out again makes the tapped position a laid-out
        // child.
        g.setSelection(0);
        relayout(g);
        String tapped = tapItem(g, 1);
        assertOpensItem(nextStarted(), tapped);

        // A failed next page puts the footer back and lets the next be asked for; so does an unparsable one.
        ShadowAsyncHttpResponseHandler.offline = true;
        failedPage(g);
        ShadowAsyncHttpResponseHandler.garbled = "oops";
        failedPage(g);

        // An unparsable first answer: the overlay goes with a toast; a pull-down loads the items.
        ShadowAsyncHttpResponseHandler.garbled = "oops";
        // The screen is launched again with the same intent, so it asks for the same brand.
        GridView g2 = failedFirstLoad(launch(BrandCateItemActivity.class, open).getWindow().getDecorView());
        refresh(g2);
        assertEquals(items, titles(g2));
    }
}
