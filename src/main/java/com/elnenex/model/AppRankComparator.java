/*
 * Orders AppDataModel objects by their size field, largest first.
 */
package com.elnenex.model;

import com.elnenex.model.X8DataModel.AppDataModel;

import java.util.Comparator;

final class AppRankComparator implements Comparator {
    final X8DataModel model;

    AppRankComparator(final X8DataModel model) {
        this.model = model;
    }

    @Override
    public final int compare(final Object o, final Object o2) {
        final AppDataModel a1 = (AppDataModel) o;
        final AppDataModel a2 = (AppDataModel) o2;
        // The comparison is reversed: sizes 10 and 20 give 1, so 20 sorts before 10, and equal
        // sizes give 0.
        return (a1.size == a2.size? 0: (a1.size<a2.size? 1:-1));
    }
}
