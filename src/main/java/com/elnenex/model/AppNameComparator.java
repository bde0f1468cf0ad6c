/*
 * Orders AppDataModel objects by name with String.compareTo, which is case-sensitive and compares
 * UTF-16 units.
 */
package com.elnenex.model;

import com.elnenex.model.X8DataModel.AppDataModel;

import java.util.Comparator;

final class AppNameComparator implements Comparator {
    final X8DataModel model;

    AppNameComparator(final X8DataModel model) {
        this.model = model;
    }

    @Override
    public final int compare(final Object o, final Object o2) {
        final AppDataModel a1 = (AppDataModel) o;
        final AppDataModel a2 = (AppDataModel) o2;
        // A null name in either item throws NullPointerException.
        return a1.name.compareTo(a2.name);
    }
}
