// Stand-in for android-Ultra-Pull-To-Refresh's PtrUIHandler: a view that follows the pull and the refresh.
package in.srain.cube.views.ptr;

public interface PtrUIHandler {

    /**
     * percent: how far the pull has gone towards the refresh point, 0 at rest.
     */
    void onUIPositionChange(PtrFrameLayout frame, float percent);

    void onUIRefreshBegin(PtrFrameLayout frame);

    void onUIRefreshComplete(PtrFrameLayout frame);
}
