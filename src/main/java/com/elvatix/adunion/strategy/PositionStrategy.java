/*
 * Holds the ordered platform entries of one ad position and the index of the entry being tried. A
 * subclass loads entries one at a time through loadPlatform and advances with moveToNext. It also
 * keeps the loading flag that callers read through isLoading.
 */
package com.elvatix.adunion.strategy;

import android.util.Log;

import com.elvatix.adunion.core.model.AdPosition;
import com.elvatix.adunion.core.model.AdPositionMeta;

import java.util.List;

public abstract class PositionStrategy {

    protected AdPositionMeta positionMeta;
    protected List<AdPosition> positions;
    protected int currentIndex = 0;
    protected int attemptCount = 0;
    protected int positionCount = 0;

    /**
     * whether an ad has been loaded and not yet failed or closed
     */
    protected boolean loading = false;

    /**
     * A null meta leaves positions null and positionCount 0, so hasPositions is false and no entry
     * is ever loaded.
     */
    public PositionStrategy(AdPositionMeta adPositionMeta) {
        positionMeta = adPositionMeta;
        if (positionMeta!=null) {
            positions = adPositionMeta.adPositionList;
            // positionCount is read once here, so a later change to the list's size is not
            // reflected in it.
            positionCount = positions.size();
        }
    }

    protected boolean hasPositions() {
        return positions != null && !positions.isEmpty();
    }

    protected void loadPosition(int index) {
        if (hasPositions()) {
            AdPosition position = positions.get(index);
            String className = "index className =" + position + ", index =" + index;
            Log.i("strategy", className);
            loadPlatform(position);
        }
    }

    protected void moveToNext() {
        // Wraps past the end: with three entries, index 2 becomes 3 and then 0.
        currentIndex++;
        if (currentIndex >= positionCount) {
            currentIndex = 0;
        }
        loadPosition(currentIndex);
    }

    /**
     * whether an ad is loaded and ready
     */
    public boolean isLoading() {
        return loading;
    }

    protected void finishLoading() {
        loading = false;
    }

    protected void startLoading() {
        loading = true;
    }

    protected abstract void loadPlatform(AdPosition position);

    protected void release() {

    }

}
