// Stand-in for ZBar's net.sourceforge.zbar.Symbol (native library, not served): one decoded barcode.
package net.sourceforge.zbar;

public class Symbol {
    private final String data;
    private final String type;

    public Symbol(String data, String type) {
        this.data = data;
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public String getType() {
        return type;
    }
}
