// Stand-in for android-Ultra-Pull-To-Refresh's PtrUIHandlerHook: work run when a refresh completes.
package in.srain.cube.views.ptr;

public abstract class PtrUIHandlerHook implements Runnable {
}
