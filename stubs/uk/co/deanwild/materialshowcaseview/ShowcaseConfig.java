// Stand-in for the uk.co.deanwild.materialshowcaseview library's ShowcaseConfig class,
// written for this app: holds the delay before a sequence shows its first item.
package uk.co.deanwild.materialshowcaseview;

public class ShowcaseConfig {
    private int delay;

    public void setDelay(int delayMillis) {
        this.delay = delayMillis;
    }

    int getDelay() {
        return delay;
    }
}
