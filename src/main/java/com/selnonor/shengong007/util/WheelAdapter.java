package com.selnonor.shengong007.util;

/**
 * Wheel adapter interface. It exposes methods for days showing list for wheel view.
 */
public interface WheelAdapter {
    /**
     * Returns items count
     * @return the items count
     */
    public int getItemsCount();
    
    /**
     * Returns a wheel item by its index
     * @param index the item index
     * @return the wheel item text or null
     */
    public String getItem(int index);
    
    /**
     * Returns maximum length of text item
     * @return the maximum length of text item
     */
    public int getMaximumLength();
}
