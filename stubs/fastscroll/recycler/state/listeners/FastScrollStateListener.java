/* Stand-in for the fast-scroll RecyclerView library's state listener (not served by Maven
 * Central), under the name the app imports: told when the user starts and stops dragging the
 * FastScrollRecyclerView's thumb. */
package fastscroll.recycler.state.listeners;

public interface FastScrollStateListener {
    void onFastScrollStart();

    void onFastScrollStop();
}
