// Stand-in for the load-more variant of android-Ultra-Pull-To-Refresh's PtrFrameLayout: pull down to refresh, pull up at the end to load more.
package in.srain.cube.views.ptr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import in.srain.cube.views.ptr.header.MaterialHeader;
import in.srain.cube.views.ptr.indicator.PtrIndicator;
import in.srain.cube.views.ptr.util.PtrLocalDisplay;

public class PtrFrameLayout extends ViewGroup {

    public enum Mode {
        NONE, REFRESH, LOAD_MORE, BOTH
    }

    private static final String APP_NS = "http://schemas.android.com/apk/res-auto";
    private static final int IDLE = 0, PULLING_DOWN = 1, PULLING_UP = 2, REFRESHING = 3, LOADING_MORE = 4;

    private View header;
    private View content;
    private View footer;
    private final int headerId;
    private final int contentId;
    private PtrHandler handler;
    private PtrUIHandlerHook refreshCompleteHook;
    private final List<PtrUIHandler> uiHandlers = new ArrayList<>();
    private PtrIndicator indicator = new PtrIndicator();
    private Mode mode = Mode.BOTH;
    private boolean pinContent;
    private boolean forceBackWhenComplete;
    private int status = IDLE;
    private int offset;
    private float downY;
    private final int touchSlop;

    public PtrFrameLayout(Context context) {
        this(context, null);
    }

    public PtrFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        headerId = attrs != null ? attrs.getAttributeResourceValue(APP_NS, "ptr_header", 0) : 0;
        contentId = attrs != null ? attrs.getAttributeResourceValue(APP_NS, "ptr_content", 0) : 0;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * The header is the ptr_header child or the first MaterialHeader child (one is created when
     * there is none); the content is the ptr_content child or the first other child.
     */
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (header == null && child instanceof MaterialHeader)
            header = child;
        else if (content == null && child != header && child != footer)
            content = child;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (headerId != 0)
            header = findViewById(headerId);
        if (contentId != 0)
            content = findViewById(contentId);
        // When no header child is found, a MaterialHeader is created and added. The library's
        // frame never creates a header by itself; it uses only the children it is given.
        getHeaderView();
    }

    public View getHeaderView() {
        if (header == null) {
            header = new MaterialHeader(getContext());
            addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        // Drawn above the content, so a pinned content does not hide it.
        bringChildToFront(header);
        return header;
    }

    public View getContentView() {
        return content;
    }

    public void setFooterView(View view) {
        if (footer != null)
            removeView(footer);
        footer = view;
        if (view.getLayoutParams() == null)
            view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, PtrLocalDisplay.dp2px(40)));
        addView(view);
    }

    public void setPtrHandler(PtrHandler handler) {
        this.handler = handler;
    }

    public void setRefreshCompleteHook(PtrUIHandlerHook hook) {
        this.refreshCompleteHook = hook;
    }

    public void addPtrUIHandler(PtrUIHandler uiHandler) {
        if (uiHandler != null && !uiHandlers.contains(uiHandler))
            uiHandlers.add(uiHandler);
    }

    public void removePtrUIHandler(PtrUIHandler uiHandler) {
        uiHandlers.remove(uiHandler);
    }

    public void setPtrIndicator(PtrIndicator indicator) {
        this.indicator = indicator;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public Mode getMode() {
        return mode;
    }

    /**
     * A pinned content stays in place while the header slides over it.
     */
    public void setPinContent(boolean pinContent) {
        this.pinContent = pinContent;
        requestLayout();
    }

    /**
     * This frame always goes back at once on completion; the flag is only kept.
     */
    public void setForceBackWhenComplete(boolean force) {
        this.forceBackWhenComplete = force;
    }

    public boolean isForceBackWhenComplete() {
        return forceBackWhenComplete;
    }

    public boolean isRefreshing() {
        return status == REFRESHING || status == LOADING_MORE;
    }

    public void autoRefresh() {
        autoRefresh(true, true);
    }

    /**
     * header true starts a refresh, false a load-more; atOnce false waits for the next frame.
     */
    public void autoRefresh(boolean atOnce, final boolean header) {
        Runnable start = new Runnable() {
            @Override
            public void run() {
                if (status != IDLE && status != PULLING_DOWN && status != PULLING_UP)
                    return;
                if (header)
                    beginRefresh();
                else if (handler instanceof PtrHandler2)
                    beginLoadMore();
            }
        };
        if (atOnce)
            start.run();
        else
            post(start);
    }

    public void refreshComplete() {
        if (!isRefreshing())
            return;
        status = IDLE;
        // The offset jumps straight to 0. The library scrolls back with an animation and waits for
        // a minimum loading time before it completes.
        setOffset(0);
        if (refreshCompleteHook != null)
            refreshCompleteHook.run();
        indicator.onUIRefreshComplete();
        for (PtrUIHandler h : uiHandlers)
            h.onUIRefreshComplete(this);
    }

    private void beginRefresh() {
        if (handler == null)
            return;
        status = REFRESHING;
        setOffset(header.getMeasuredHeight());
        for (PtrUIHandler h : uiHandlers)
            h.onUIRefreshBegin(this);
        handler.onRefreshBegin(this);
    }

    private void beginLoadMore() {
        status = LOADING_MORE;
        setOffset(footer != null ? -footer.getMeasuredHeight() : 0);
        for (PtrUIHandler h : uiHandlers)
            h.onUIRefreshBegin(this);
        ((PtrHandler2) handler).onLoadMoreBegin(this);
    }

    private boolean canRefresh() {
        return (mode == Mode.REFRESH || mode == Mode.BOTH) && handler != null
                && handler.checkCanDoRefresh(this, content, header);
    }

    private boolean canLoadMore() {
        return (mode == Mode.LOAD_MORE || mode == Mode.BOTH) && handler instanceof PtrHandler2
                && ((PtrHandler2) handler).checkCanDoLoadMore(this, content, footer);
    }

    private void setOffset(int offset) {
        this.offset = offset;
        requestLayout();
    }

    /**
     * Starts a pull once the finger has moved past the touch slop in a direction that is allowed.
     */
    private boolean startPull(float y) {
        float dy = y - downY;
        if (dy > touchSlop && canRefresh()) {
            status = PULLING_DOWN;
            indicator.setOffsetToRefresh(header.getMeasuredHeight());
        } else if (dy < -touchSlop && canLoadMore()) {
            status = PULLING_UP;
            indicator.setOffsetToRefresh(footer != null ? footer.getMeasuredHeight() : PtrLocalDisplay.dp2px(40));
        } else {
            return false;
        }
        indicator.onPressDown(y);
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (content == null || mode == Mode.NONE || isRefreshing())
            return false;
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            return false;
        }
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && status == IDLE && startPull(ev.getY());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (content == null || mode == Mode.NONE || isRefreshing())
            return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (status == IDLE && !startPull(ev.getY()))
                    return true;
                indicator.onMove(ev.getY());
                int pos = indicator.getCurrentPosY();
                setOffset(status == PULLING_DOWN ? Math.max(0, pos) : Math.min(0, pos));
                for (PtrUIHandler h : uiHandlers)
                    h.onUIPositionChange(this, indicator.getCurrentPercent());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int pulled = status;
                status = IDLE;
                boolean over = indicator.isOverOffsetToRefresh() && ev.getActionMasked() == MotionEvent.ACTION_UP;
                // The pulled view snaps back at once; the library's frame scrolls it back with an
                // animation.
                setOffset(0);
                for (PtrUIHandler h : uiHandlers)
                    h.onUIPositionChange(this, 0f);
                if (over && pulled == PULLING_DOWN)
                    beginRefresh();
                else if (over && pulled == PULLING_UP)
                    beginLoadMore();
                return true;
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxW = 0, maxH = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            maxW = Math.max(maxW, child.getMeasuredWidth());
            if (child == content)
                maxH = child.getMeasuredHeight();
        }
        setMeasuredDimension(resolveSize(maxW + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(maxH + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int bottom = b - t - getPaddingBottom();
        if (content != null)
            place(content, left, top + (pinContent ? 0 : offset));
        if (header != null)
            place(header, left, top + Math.max(0, offset) - header.getMeasuredHeight());
        if (footer != null)
            place(footer, left, bottom + Math.min(0, offset));
    }

    private void place(View child, int left, int top) {
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        int x = left + lp.leftMargin;
        int y = top + lp.topMargin;
        child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    public static class LayoutParams extends MarginLayoutParams {

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
