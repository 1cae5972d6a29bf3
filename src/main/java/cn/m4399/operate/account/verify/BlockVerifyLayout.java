/*
 * Pairs a BlockContainer picture area with a BlockSeekBar so that dragging the bar slides a block
 * piece across the picture, then reports the final position to a VerifyListener. The seek bar's
 * max is the container width less one block, so its progress values go straight to moveBlock. On
 * release, the block offset is rescaled to a 544-wide reference and passed on through onSeekEnd.
 * Callers drive the phases: showLoading disables the bar, showBlocks installs the images and
 * enables it, finishVerify slides or snaps the bar back, and the countdown methods swap the
 * countdown text with the refresh control.
 */
package cn.m4399.operate.account.verify;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.ResultCallback;

public class BlockVerifyLayout extends RelativeLayout
        implements View.OnClickListener, BlockSeekBar.SeekListener {
    /**
     * Counts down 3 seconds in whole seconds, truncated, e.g. 1999 ms shows "1"; when it finishes,
     * the refresh control replaces the countdown text.
     */
    private final CountDownTimer countDownTimer = new CountDownTimer(3000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            String time = String.valueOf(millisUntilFinished / 1000);
            countdownText.setText(time);
        }

        @Override
        public void onFinish() {
            countdownText.setVisibility(GONE);
            refreshView.setVisibility(VISIBLE);
        }
    };
    private final BlockContainer container; // custom view for put blocks in.
    private final BlockSeekBar seekBar;// Seek progress view
    private final View loadingView;
    private final LoadingView refreshView;
    private final TextView countdownText;
    private final int initialProgress;
    private VerifyListener listener;


    public BlockVerifyLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BlockVerifyLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        View root = LayoutInflater.from(getContext())
                .inflate(ResUtils.getLayoutId("m4399_ope_verify_block_layout"), this);
        seekBar = root.findViewById(ResUtils.getIdRes("m4399_seek_captcha_bar"));
        container = root.findViewById(ResUtils.getIdRes("m4399_seek_captcha_view"));
        loadingView = root.findViewById(ResUtils.getIdRes("m4399_seek_captcha_loading_view"));
        refreshView = root.findViewById(ResUtils.getIdRes("m4399_seek_captcha_refresh_progress"));
        countdownText = root.findViewById(ResUtils.getIdRes("m4399_seek_captcha_refresh_countdown"));

        refreshView.setOnClickListener(this);

        {
            // Writes the loaded label into the title view when the result arrives.
            LabelIndexLoader.loadLabel("sdk_captcha_captcha", new ResultCallback<String>() {
                @Override
                public void onResult(Result<String> result) {
                    ((TextView) root.findViewById(ResUtils.getIdRes("m4399_seek_captcha_title")))
                            .setText(result.getData());
                }
            });
        }

        // Adjust seek progress to fit the block size.
        int wOfBlock = container.getW() / 12;
        container.setBlockSize(wOfBlock);
        // Adjust the start position.
        initialProgress = wOfBlock - ResUtils.dipToPx(19);
        // Max equals the block's travel in container pixels, so onProgress values need no further
        // conversion before moveBlock.
        seekBar.setMax(container.getW() - wOfBlock);
        seekBar.setProgress(initialProgress);
        seekBar.setListener(this);
    }

    @Override
    public void onStopTouch() {
        // Multiplying before dividing keeps integer precision, e.g. offset 300 in a 1088 px
        // container gives 300*544/1088 = 150.
        int percent = container.getOffset() * 544 / container.getW();
        if (null != listener) {
            listener.onSeekEnd(percent);
        }
    }

    @Override
    public void onProgress(int progress) {
        container.moveBlock(progress);
    }

    @Override
    public void onStartTouch() {
    }

    public void showBlocks(CaptchaData blocks) {
        loadingView.setVisibility(INVISIBLE);
        container.setVisibility(VISIBLE);

        // Replaces the given CaptchaData's bitmaps: both images are scaled to the container
        // height, and only the background gets 6 dp rounded corners.
        blocks.background = BitmapUtils.scaleToHeight(blocks.background, container.getH());
        blocks.background = BitmapUtils.roundCorners(blocks.background, ResUtils.dipToPx(6));
        blocks.piece = BitmapUtils.scaleToHeight(blocks.piece, container.getH());

        container.setBlocks(blocks);
        // The thumb returns to its start and touch is enabled again for a fresh attempt.
        seekBar.setProgress(initialProgress);
        seekBar.setTouchable(true);
    }

    public void finishVerify(boolean animated) {
        // When animated, the thumb slides back in the seek bar's failure style, otherwise it snaps
        // back; either way the block resets, and when that finishes onRefresh(false) marks the
        // refresh as automatic rather than clicked.
        if (!animated) {
            seekBar.resetProgress(initialProgress);
        } else {
            seekBar.animateTo(initialProgress);
        }
        container.resetBlock(new BlockContainer.FinishListener() {
            @Override
            public void onFinish() {
                if (null != listener) {
                    listener.onRefresh(false);
                }
            }
        });
    }

    public void showLoading() {
        loadingView.setVisibility(VISIBLE);
        container.setVisibility(INVISIBLE);
        // The thumb drops to 0, and touch stays blocked until showBlocks enables it again.
        seekBar.resetProgress(0);
        seekBar.setTouchable(false);
    }

    public void startCountdown() {
        countdownText.setVisibility(VISIBLE);
        refreshView.setVisibility(GONE);
        countDownTimer.start();
    }

    public void stopCountdown() {
        countDownTimer.cancel();
        countdownText.setVisibility(GONE);
        refreshView.setVisibility(VISIBLE);
    }

    public void startRefreshing() {
        refreshView.startLoading();
    }

    public void stopRefreshing() {
        refreshView.stopLoading();
    }

    public void showSeekSuccess() {
        seekBar.showSuccess();
    }

    @Override
    public void onClick(View v) {
        // onRefresh(true) signals a refresh the user asked for.
        if (v.getId() == ResUtils.getIdRes("m4399_seek_captcha_refresh_progress")) {
            if (null != listener) {
                listener.onRefresh(true);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling stops pending ticks from updating the views of a detached layout.
        countDownTimer.cancel();
        super.onDetachedFromWindow();
    }

    public void setListener(VerifyListener seekCallback) {
        this.listener = seekCallback;
    }

    public interface VerifyListener {
        void onSeekEnd(int percent);

        void onRefresh(boolean clicked);
    }
}
