// Stand-in for ZBar's net.sourceforge.zbar.Config (native library, not served): the config keys callers pass to ImageScanner.setConfig.
package net.sourceforge.zbar;

public class Config {
    public static final int X_DENSITY = 0x100;
    public static final int Y_DENSITY = 0x101;
}
