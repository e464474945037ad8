// Stand-in for android-Ultra-Pull-To-Refresh's PtrIndicator: turns finger moves into the pull offset.
package in.srain.cube.views.ptr.indicator;

public class PtrIndicator {

    private static final float RESISTANCE = 1.7f;

    private float lastY;
    private int currentPos;
    private int offsetToRefresh = 1;

    public void onPressDown(float y) {
        lastY = y;
        // The library keeps the offset on press and only records the touch point; here each press
        // restarts the pull from 0.
        currentPos = 0;
    }

    public void onMove(float y) {
        currentPos += (int) ((y - lastY) / RESISTANCE);
        lastY = y;
    }

    public int getCurrentPosY() {
        return currentPos;
    }

    public void setCurrentPos(int pos) {
        currentPos = pos;
    }

    public void setOffsetToRefresh(int offset) {
        offsetToRefresh = Math.max(1, offset);
    }

    public float getCurrentPercent() {
        return Math.abs(currentPos) / (float) offsetToRefresh;
    }

    public boolean isOverOffsetToRefresh() {
        return Math.abs(currentPos) >= offsetToRefresh;
    }

    public void onUIRefreshComplete() {
        currentPos = 0;
    }
}
