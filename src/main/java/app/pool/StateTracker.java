package app.pool;

/** Whether a pooled object is back in its pool; ObjectPools sets it on acquire and release. */
public class StateTracker {
    private volatile boolean recycled;

    public void setRecycled(boolean recycled) {
        this.recycled = recycled;
    }
}
