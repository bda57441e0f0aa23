/*
 * Wraps a scrolling view in a SwipeRefreshLayout styled with the brand colors. It also offers a
 * shared reload that fetches remote data again through AppRepo and reports whether anything
 * changed.
 */
package asia.jigong.jiying.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import asia.jigong.jiying.R;
import asia.jigong.jiying.data.AppRepo;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

/**
 * 下拉刷新工具：给任一可滚动视图套 SwipeRefreshLayout。
 * 下拉 = 重新拉取远程数据。
 */
public final class Pull {

    private Pull() {}

    /** 给 contentView 套下拉刷新，返回刷新容器（替代 contentView 加入 root） */
    public static SwipeRefreshLayout attach(Context ctx, View contentView) {
        SwipeRefreshLayout s = new SwipeRefreshLayout(ctx);
        s.addView(contentView, new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        s.setColorSchemeColors(ctx.getColor(R.color.brand));
        s.setProgressBackgroundColorSchemeColor(ctx.getColor(R.color.surface));
        s.setDistanceToTriggerSync(Ui.dp(ctx, 60));
        return s;
    }

    /** 统一的下拉刷新：拉远程数据，回调 done(changed)（changed=有新数据）；失败 Toast */
    public interface OnReload { void onDone(boolean changed); }

    public static void reload(Context ctx, OnReload done) {
        AppRepo.get(ctx).loadRemote(ctx, (ok, changedCount) -> {
            // done gets true only when the load succeeded and changedCount is positive; on failure
            // it gets false, and the toast follows after it.
            if (done != null) done.onDone(ok && changedCount > 0);
            if (!ok) Toast.makeText(ctx, "刷新失败，请检查网络", Toast.LENGTH_SHORT).show();
        });
    }
}
