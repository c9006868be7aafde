// Stand-in for a showcase/tutorial library's sequence config (not served by any registry): holds the delay before each item.
package m.a.a.a;

public class k_2 {

    private long delayMillis;

    public k_2() {
    }

    /** Sets the delay before each item is shown. */
    public void j(long delayMillis) {
        this.delayMillis = Math.max(0L, delayMillis);
    }

    public long getDelay() {
        return delayMillis;
    }
}
