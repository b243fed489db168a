package com.taltezo.songs.famsdev;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio482896Test {
    @Test
    public void listsTracksExpandedByItsManager() throws Exception {
        AudioHost host = new AudioHost();
        Audio482896 screen = host.start(Audio482896.class).get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
    }
}
