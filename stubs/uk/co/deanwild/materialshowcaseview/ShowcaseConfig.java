// Stand-in for the MaterialShowcaseView tutorial library's sequence config (not served by any registry): holds the delay before each item.
package uk.co.deanwild.materialshowcaseview;

public class ShowcaseConfig {

    private long delayMillis;

    public ShowcaseConfig() {
    }

    /** Sets the delay before each item is shown. */
    public void setDelay(long delayMillis) {
        this.delayMillis = Math.max(0L, delayMillis);
    }

    public long getDelay() {
        return delayMillis;
    }
}
