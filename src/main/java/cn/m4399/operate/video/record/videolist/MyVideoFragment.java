/*
 * When its views are built, fills a grid with every record from RecordManager's cache. A tap
 * passes that record's mp4 path to RecordManager.loadRecordInfo with the current activity.
 */
package cn.m4399.operate.video.record.videolist;

import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import cn.m4399.operate.adapter.ItemAdapter;
import cn.m4399.operate.support.app.AbsFragment;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;
import cn.m4399.operate.v7.share.VideoRecord;
import cn.m4399.operate.video.record.container.RecordManager;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The saved videos; a tap opens the publish dialog for that video.
 */
public class MyVideoFragment extends AbsFragment {

    @Override
    protected int getLayoutRes() {
        return ResUtils.getLayoutId("m4399_video_my_videos");
    }

    @Override
    protected void initViews() {
        GridView grid = findView(ResUtils.getIdRes("m4399_video_id_grid"));
        // A list of its own, built once here, because the adapter shows it and the click handler
        // indexes it by position. The two must keep sharing this same list.
        final ArrayList<VideoRecord> videos = new ArrayList<>(Arrays.asList(RecordManager.getInstance().cache.listAll()));
        grid.setAdapter(new ItemAdapter<>(grid, videos, VideoItemHolder.class,
                ResUtils.getLayoutId("m4399_video_item")));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The empty callback drops the result, so nothing in this fragment reacts to
                // success or failure.
                RecordManager.getInstance().loadRecordInfo(getActivity(), videos.get(position).getMp4Path(),
                        new ResultCallback<Void>() {
                            @Override
                            public void onResult(Result<Void> result) {
                            }
                        });
            }
        });
    }
}
