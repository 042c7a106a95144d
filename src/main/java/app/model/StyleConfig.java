package app.model;

import java.io.Serializable;

/**
 * One stock item, basket line or factor detail line. The seven reference prices (borderWidth to
 * strokeWidth) hold sellPrice, altSellPrice and price1 to price5 as they were when the line was
 * made, so a later refresh can be compared against them.
 */
public class StyleConfig implements Serializable {

    public int height;
    public int width;
    public String code;
    public String storeName;
    public String name;
    public double stockQuantity;
    public String unitName;
    public String secondUnitName;
    public double unitRatio;
    public int sellPrice;
    public int altSellPrice;
    public int price1;
    public int price2;
    public int price3;
    public int price4;
    public int price5;
    public int borderWidth;
    public int maxLines;
    public int borderRadius;
    public int cornerSize;
    public int shadowSize;
    public int elevation;
    public int strokeWidth;
    public boolean exempt;
    public String extraField;
    public long updateTime;
    public String searchText;
    public float alpha;
    public float lineSpacing = 1f;
    public int gravity;
    public int lineCount;
    public String fontStyle;
    public boolean shadowEnabled;
    public boolean boldEnabled;
    public boolean italicEnabled;
    public String fontFile;
    public boolean detailsAvailable;

    public StyleConfig() {
    }

    public StyleConfig(StyleConfig other) {
        height = other.height;
        width = other.width;
        code = other.code;
        storeName = other.storeName;
        name = other.name;
        stockQuantity = other.stockQuantity;
        unitName = other.unitName;
        secondUnitName = other.secondUnitName;
        unitRatio = other.unitRatio;
        sellPrice = other.sellPrice;
        altSellPrice = other.altSellPrice;
        price1 = other.price1;
        price2 = other.price2;
        price3 = other.price3;
        price4 = other.price4;
        price5 = other.price5;
        borderWidth = other.borderWidth;
        maxLines = other.maxLines;
        borderRadius = other.borderRadius;
        cornerSize = other.cornerSize;
        shadowSize = other.shadowSize;
        elevation = other.elevation;
        strokeWidth = other.strokeWidth;
        exempt = other.exempt;
        extraField = other.extraField;
        updateTime = other.updateTime;
        searchText = other.searchText;
        alpha = other.alpha;
        lineSpacing = other.lineSpacing;
        gravity = other.gravity;
        lineCount = other.lineCount;
        fontStyle = other.fontStyle;
        shadowEnabled = other.shadowEnabled;
        boldEnabled = other.boldEnabled;
        italicEnabled = other.italicEnabled;
        fontFile = other.fontFile;
        detailsAvailable = other.detailsAvailable;
    }
}
