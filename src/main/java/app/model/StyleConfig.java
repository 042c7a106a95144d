/*
 * Mutable, serializable holder for one stock item as it appears in lists, the basket and factor
 * detail lines. It carries catalog data (code, store, name, units, stock quantity), the seven
 * current prices with their reference snapshots, and per-line selection state such as quantity,
 * unit index and ratio, line index, description and reward. Being Serializable lets
 * AppUtils.putExtra send it as an intent extra. The copy constructor assigns every field, so edits
 * to a copy's primitive fields never reach the source, while String fields share their immutable
 * values.
 */
package app.model;

import java.io.Serializable;

/**
 * One stock item, basket line or factor detail line. The seven reference prices (refSellPrice to
 * refPrice5) hold sellPrice, altSellPrice and price1 to price5 as they were when the line was
 * made, so a later refresh can be compared against them.
 */
public class StyleConfig implements Serializable {

    /**
     * Matches the ID column of the stock table; AppUtils.showValueDialog looks up this item's
     * units by it.
     */
    public int stockId;
    public int listIndex;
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
    public int refSellPrice;
    public int refAltSellPrice;
    public int refPrice1;
    public int refPrice2;
    public int refPrice3;
    public int refPrice4;
    public int refPrice5;
    public boolean exempt;
    public String extraField;
    public long updateTime;
    public String searchText;
    public float selectedQuantity;
    /**
     * Starts at 1, the base unit's ratio, so a line whose unit was never picked in showValueDialog
     * counts in base units.
     */
    public float selectedUnitRatio = 1f;
    /**
     * Position in the unit list that showValueDialog builds: 0 is the base unit, then only the
     * side units with a non-empty name, in column order.
     */
    public int selectedUnitIndex;
    public int lineIndex;
    public String description;
    public boolean reward;
    public boolean priceChanged;
    public boolean stockShort;
    public String conflictSortKey;
    public boolean hasImage;

    public StyleConfig() {
    }

    /**
     * Field-by-field copy; a field added to this class must also be copied here, or copies
     * silently keep its default value (selectedUnitRatio would fall back to 1).
     */
    public StyleConfig(StyleConfig other) {
        stockId = other.stockId;
        listIndex = other.listIndex;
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
        refSellPrice = other.refSellPrice;
        refAltSellPrice = other.refAltSellPrice;
        refPrice1 = other.refPrice1;
        refPrice2 = other.refPrice2;
        refPrice3 = other.refPrice3;
        refPrice4 = other.refPrice4;
        refPrice5 = other.refPrice5;
        exempt = other.exempt;
        extraField = other.extraField;
        updateTime = other.updateTime;
        searchText = other.searchText;
        selectedQuantity = other.selectedQuantity;
        // Overrides the 1f initializer with the source's ratio, so a copy keeps the unit the
        // source had picked.
        selectedUnitRatio = other.selectedUnitRatio;
        selectedUnitIndex = other.selectedUnitIndex;
        lineIndex = other.lineIndex;
        description = other.description;
        reward = other.reward;
        priceChanged = other.priceChanged;
        stockShort = other.stockShort;
        conflictSortKey = other.conflictSortKey;
        hasImage = other.hasImage;
    }
}
