/*
 * Binds the shared three-track playlist to a real RecyclerView and lays it out at a fixed 480 by
 * 800 so that every row is created. It then checks the row titles, the now-playing indicator and
 * how clicks are routed. Track 1 is marked as current and Playing, so only that row's indicator
 * may show.
 */
package net.mivorio.dev278432.app444400;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    /**
     * Position handed to the click listener; it stays -1 until a row is clicked.
     */
    private int clicked = -1;

    @Test
    public void bindsARowPerItemAndHandsAClickToItsListener() {
        // Wraps the application in the app theme so the row layout inflates with that theme.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        Playlist playlist = AudioServiceTest.buildPlaylist();
        playlist.setCurrentIndex(1);
        playlist.playbackState = AudioService.PlaybackState.Playing;
        RecyclerView recycler = new RecyclerView(context);
        recycler.setLayoutManager(new LinearLayoutManager(context));
        recycler.setAdapter(new PlaylistAdapter(context, new PlaylistAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                clicked = position;
            }
        }, new PlaylistAdapter.ContextMenuListener() {
            @Override
            public void onCreateTrackMenu(ContextMenu menu, int position) {
            }
        }, playlist, R.layout.audio_list_row));
        // A RecyclerView creates no child rows until it is measured and laid out; 800 px of height
        // is enough to hold all three rows.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);

        assertEquals(3, recycler.getChildCount());
        View row = recycler.getChildAt(2);
        assertEquals("Live", ((TextView) row.findViewById(R.id.audio_row_title)).getText().toString());
        assertEquals(View.VISIBLE, recycler.getChildAt(1).findViewById(R.id.audio_row_indicator).getVisibility());
        // A row that is not current keeps its indicator INVISIBLE rather than GONE, so it still
        // takes up its space.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.audio_row_indicator).getVisibility());
        row.performClick();
        assertEquals(2, clicked);
    }
}
