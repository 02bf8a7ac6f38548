// Stand-in for Huidu's hardware bridge service cn.huidu.hwbridge.IHwService (not served by any registry).
package cn.huidu.hwbridge;

/** Screen size of a Huidu device; a test changes the fields to act as a resize. */
public class IHwService {
    public int screenWidth;
    public int screenHeight;

    public IHwService(int screenWidth, int screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }
}
