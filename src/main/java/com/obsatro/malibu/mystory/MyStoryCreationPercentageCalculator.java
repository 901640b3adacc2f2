package com.obsatro.malibu.mystory;

/**
 * Calculates percentage for our custom getProgress interval
 */
public class MyStoryCreationPercentageCalculator {
    private int mTotalItemsNumber;
    private int mCurrentItemNumber;
    private float mItemMaxPercentage;

    /**
     * Calculate total percentage for given number of current progress
     *
     * @param itemsNumber
     */
    public MyStoryCreationPercentageCalculator(final int itemsNumber) {
        // Each item owns an equal share of the 0..1 range. With 4 items each share is 0.25.
        mTotalItemsNumber = itemsNumber;

        // Percentage interval for each item
        mItemMaxPercentage = 1f / mTotalItemsNumber;
    }


    /**
     * @return total items number
     */
    public int getTotalItemsNumber() {
        return mTotalItemsNumber;
    }

    /**
     * @param totalItemsNumber
     */
    public void setTotalItemsNumber(int totalItemsNumber) {
        this.mTotalItemsNumber = totalItemsNumber;
        // The share is recomputed so it always matches the new total.
        mItemMaxPercentage = 1f / mTotalItemsNumber;
    }

    /**
     * @return current item number
     */
    public int getCurrentItemNumber() {
        return mCurrentItemNumber;
    }

    /**
     * @param currentItemNumber
     */
    public void setCurrentItemNumber(int currentItemNumber) {
        this.mCurrentItemNumber = currentItemNumber;
    }

    /**
     * @return start getProgress for current item
     */
    public int getBeginPercentageForItem() {
        // Item numbers start at 0. With 4 items, item 2 begins at (int)(2 * 0.25 * 100) = 50. The
        // result is truncated, not rounded.
        return (int) (mCurrentItemNumber * mItemMaxPercentage * 100f);
    }

    /**
     * @param currentPercentage current percentage of progress for current item
     * @return current percentage for total operation
     */
    public int getCurrentPercentageInTotal(int currentPercentage) {
        // currentPercentage runs 0..100 within the item and is scaled down to the item's share.
        // With 4 items, item 2 at 40% gives (int)(40 * 0.25 + 50) = 60.
        return (int) (currentPercentage * mItemMaxPercentage + getBeginPercentageForItem());
    }
}
